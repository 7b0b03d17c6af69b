package com.norvitor.dcfd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Post Mortem Error reporting exception handler
 *
 */
public class PostMortemReportExceptionHandler implements Thread.UncaughtExceptionHandler, Runnable {

	/**
	 * The file survives restarts. run() sends it and deletes it only after a mail app is opened.
	 */
	public final static String ExceptionReportFilename = "postmortem.trace";
	private String MSG_SUBJECT_TAG = "Exception Report";
	private String MSG_SENDTO = "support@crashreports.example";
	private String MSG_BODY = "Please help by sending this email. No personal information is being sent (you can check by reading the rest of the email).";
	
	private Throwable lastException = null;

	private final int SPECIAL_MESSAGES_SIZE = 100;
	
	/**
	 * Ring buffer of the last 100 messages, appended to every report.
	 */
	private String[] specialMessages = new String[SPECIAL_MESSAGES_SIZE];
	private int specialMessagesIndex = 0;
	
	/**
	 * Current Activity instance
	 */
	private android.app.Activity mApp = null;

	/**
	 * Previous handler; the exception is forwarded to it after the report is made.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUEH = null;

	/**
	 * Constructor. Keeps the activity and the previous default handler, which
	 * gets called after the report is made.
	 */
	public PostMortemReportExceptionHandler(Activity aApp) {
		// Forwarding goes to whichever default handler was set when this object was built.
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		mApp = aApp;
		
		for (int i = 0; i < SPECIAL_MESSAGES_SIZE; i++)
			specialMessages[i] = null;
	}
	
	public void recordSpecialMessage(String msg) {
		// The index wraps after slot 99, so the 101st message overwrites the first. The report
		// prints slots in index order, not arrival order.
		specialMessages[specialMessagesIndex++] = msg;
		if (specialMessagesIndex > SPECIAL_MESSAGES_SIZE - 1)
			specialMessagesIndex = 0;
	}
	
	/**
	 * Handler, which is called if an uncaught exception occurs. It submits a
	 * generated report and then forwards the exception to the previous handler,
	 * skipping an exception that was already handled.
	 */
	public void uncaughtException(Thread aThread, Throwable aException) {
		// The same Throwable instance delivered again is neither reported nor forwarded.
		if (aException != lastException) {
			Log.d("ERROR", aException.toString(), aException);
			
			lastException = aException;
			
			submit(aException);
			
			// Forwarded only after the report is saved and sending is posted.
			mDefaultUEH.uncaughtException(
					aThread, 
					aException);
		}
	}

	/**
	 * Generates the stack trace
	 */
	public StringBuffer getDebugReport(Throwable aException) {
		
		// Numbers stack frames as "1.", "2." and so on.
		NumberFormat theFormatter = new DecimalFormat("#0.");

		StringBuffer theErrReport = new StringBuffer();
		theErrReport.append(mApp.getPackageName()).append(" generated the following exception:\n");
		theErrReport.append(aException.toString()).append("\n\n");
		StackTraceElement[] theStackTrace = aException.getStackTrace();
		if (theStackTrace.length > 0) {
			theErrReport.append("--------- Stack trace ---------\n");
			for (int i = 0; i < theStackTrace.length; i++) {
				theErrReport.append(theFormatter.format(i + 1)).append("\t").append(theStackTrace[i].toString()).append("\n");
			}
			theErrReport.append("-------------------------------\n\n");
		}

		// If the exception was thrown in a background thread inside
		// AsyncTask, then the actual exception can be found with getCause
		Throwable theCause = aException.getCause();
		// Only one level of cause is reported.
		if (theCause != null) {
			theErrReport.append("----------- Cause -----------\n");
			theErrReport.append(theCause.toString() + "\n\n");
			theStackTrace = theCause.getStackTrace();
			for (int i = 0; i < theStackTrace.length; i++) {
				theErrReport.append(theFormatter.format(i + 1)).append("\t").append(theStackTrace[i].toString()).append("\n");
			}
			theErrReport.append("-----------------------------\n\n");
		}

		PackageManager pm = mApp.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(mApp.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup still yields a report, with placeholder version fields.
			pi = new PackageInfo();
			pi.versionName = "unknown";
			pi.versionCode = 69;
		}
		Date theDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");
		theErrReport.append("-------- Environment --------\n");
		theErrReport.append("Time\t=").append(sdf.format(theDate)).append("\n");
		theErrReport.append("Device\t=").append(Build.FINGERPRINT).append("\n");

		try {
			// Read by reflection, so the report still builds where the field is missing. Any
			// failure just omits the Make line.
			Field theMfrField = Build.class.getField("MANUFACTURER");
			theErrReport.append("Make\t=").append(theMfrField.get(null)).append("\n");
		} catch (SecurityException e2) {
		} catch (NoSuchFieldException e2) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		theErrReport.append("Model\t=").append(Build.MODEL).append("\n");
		theErrReport.append("Product\t=").append(Build.PRODUCT).append("\n");

		theErrReport.append("App\t\t=").append(mApp.getPackageName()).append(", version ").append(pi.versionName).append(" (build ").append(pi.versionCode).append(")\n");
		theErrReport.append("Locale=").append(mApp.getResources().getConfiguration().locale.getDisplayName()).append("\n");

		theErrReport.append("Android SDK=").append(Build.VERSION.SDK).append("\n"); // Api Level
		theErrReport.append("Android Release=").append(Build.VERSION.RELEASE).append("\n"); // Version Seq

		// Each value is a byte count divided by 1024 * 1024. For example, 16777216 bytes prints as
		// 16. The three values are totalMemory, freeMemory and maxMemory.
		theErrReport.append("Application Memory=").append(
				MessageFormat.format(
						"Used={0,number, #.###} Free={1,number, #.###} Max={2,number, #.###}\n", 
						Runtime.getRuntime().totalMemory() / (1024 * 1024.0f),
						Runtime.getRuntime().freeMemory() / (1024 * 1024.0f),
						Runtime.getRuntime().maxMemory() / (1024 * 1024.0f)));
		
		theErrReport.append("-----------------------------\n\n");

		theErrReport.append("Additional Data:\n");
		
		// Empty slots are skipped, so an unused buffer adds nothing.
		for (int i = 0; i < SPECIAL_MESSAGES_SIZE; i++)
			if (specialMessages[i] != null)
				theErrReport.append(specialMessages[i]).append("\n");
				
		theErrReport.append("-----------------------------\n\n");
		theErrReport.append("END REPORT.");
				
		return theErrReport;
	}

	/**
	 * Saves the current debug report to internal private storage.
	 */
	protected void saveDebugReport(StringBuffer aReport) {
		try {
			// MODE_PRIVATE overwrites the file, so only the latest report is kept.
			FileOutputStream theFile = mApp.openFileOutput(ExceptionReportFilename, Context.MODE_PRIVATE);
			theFile.write(aReport.toString().getBytes());
			theFile.close();
		} catch (FileNotFoundException e) {
			// Do nothing.
		} catch (IOException e) {
			// Do nothing.
		}
	}

	/**
	 * Tries to send the report and then delete the file.
	 */
	public void sendDebugReportToAuthor() {
		String theTrace = "";
		try {
			// With no saved report this throws FileNotFoundException, which is ignored, so nothing
			// is sent.
			BufferedReader theReader = new BufferedReader(new InputStreamReader(mApp.openFileInput(ExceptionReportFilename)));
			String theLine = "";
			while ((theLine = theReader.readLine()) != null) {
				theTrace += theLine + "\n";
			}	
			theReader.close();
			
			// remove the file now so we can't send it twice
			if (sendDebugReportToAuthor(theTrace))
				mApp.deleteFile(ExceptionReportFilename);
			
		} catch (FileNotFoundException e) {
			// Do nothing.
		} catch (IOException e) {
			// Do nothing.
		}
	}

	/**
	 * Opens a mail app with the given report. Returns false if no app can send it.
	 */
	public Boolean sendDebugReportToAuthor(String aReport) {
		
		Boolean b;

		// A null report counts as sent, so the caller deletes the file.
		if (aReport != null) {
			
			Intent theIntent = new Intent(android.content.Intent.ACTION_SEND);
			String theSubject = mApp.getTitle() + " " + MSG_SUBJECT_TAG;
			
			String theBody = "\n" + MSG_BODY + "\n\n" + aReport + "\n\n";
			theIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { MSG_SENDTO });
			theIntent.putExtra(android.content.Intent.EXTRA_TEXT, theBody);
			theIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, theSubject);
			// Restricts handlers to apps that accept email messages.
			theIntent.setType("message/rfc822");
			
			// Checked first because startActivity throws when no activity handles the intent.
			Boolean hasSendRecipients = mApp.getPackageManager().queryIntentActivities(theIntent, 0).size() > 0;
			if (hasSendRecipients) {
				mApp.startActivity(theIntent);	
				b = true;
			}
			else {
				// Could not open an app to send the email. Return false so the report
				// is not deleted.
				b = false;
			}
		}
		else {
			b = true;
		}
				
		return b;
	}

	/**
	 * Searches for a previous report and submits it.
	 */
	public void run() {
		// Also picks up a report left from an earlier run.
		sendDebugReportToAuthor();
	}

	/**
	 * Generates a debug report and saves it in private storage, then calls to
	 * open a mail app to send the debug info to support.
	 */
	public void submit(Throwable aException) {
		StringBuffer theErrReport = getDebugReport(aException);
		saveDebugReport(theErrReport);

		// The report is saved before sending is posted to the UI thread, so it survives if the
		// process ends before the mail app opens.
		mApp.runOnUiThread(this);
	}
}
