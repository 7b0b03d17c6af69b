package com.norvitor.dcfd;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Collects the app's log with logcat and hands it to a mail app.
 */
public class LogSender {

	private Activity activity;
	private StringBuilder log = new StringBuilder();

	public LogSender(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Reads the log; false when logcat could not be run or failed.
	 */
	public boolean collect() {
		log.setLength(0);
		try {
			Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
				log.append(line).append('\n');
			reader.close();
			return process.waitFor() == 0;
		} catch (IOException e) {
			Log.e("DCFD", "Collecting the log failed", e);
		} catch (InterruptedException e) {
			Log.e("DCFD", "Collecting the log failed", e);
		}
		return false;
	}

	/**
	 * Opens a mail app with the preface followed by the collected log, if there is one.
	 */
	public void sendLog(String to, String subject, String preface) {
		Intent theIntent = new Intent(Intent.ACTION_SEND);
		theIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
		theIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		theIntent.putExtra(Intent.EXTRA_TEXT, preface + "\n" + log);
		theIntent.setType("message/rfc822");

		if (activity.getPackageManager().queryIntentActivities(theIntent, 0).size() > 0)
			activity.startActivity(theIntent);
	}
}
