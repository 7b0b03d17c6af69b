/*
 * Exercises the app-wide features reached from DeleterActivity: the upgrade link, the options menu
 * and the help, about and settings screens it opens, settings changes that feed back into the
 * list, the wake lock held while deleting, mailing the app log, crash reporting, and the $create
 * search keyword. Most tests start through AppStart.launch, which starts the manifest's launcher
 * activity, and they reach dialogs through dialog(). The search helper at the end types into the
 * search dialog.
 */
package com.norvitor.dcfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppStart;

/** Jobs 6 to 11: upgrade, the options menu, settings, logs, crash reports and test contacts. */
public class MenuTest extends AppTest {

	@Test
	public void upgradeOpensThePaidEditionInTheMarket() throws Exception {
		// Launching through the launcher intent starts whichever activity the manifest names, as
		// Android would.
		DeleterActivity activity = AppStart.launch();
		click(activity, R.id.UpgradeButton);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The upgrade button is expected to open a market details view intent rather than a web
		// page.
		assertEquals(Uri.parse("market://details?id=com.holyhog.dcfdpro"), market.getData());
	}

	@Test
	public void optionsMenuOffersHelpSettingsAndAbout() throws Exception {
		DeleterActivity activity = AppStart.launch();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		// Exactly these five titles are expected, in this order, so adding or reordering menu
		// items changes this list.
		assertEquals(Arrays.asList("Help", "Settings", "About", "Facebook", "Send logs"), titles);

		shadowOf(activity).clickMenuItem(BaseActivity.MENU_HELP);
		// Help opens a dialog whose WebView is expected to load HELP_MAIN.
		assertEquals(BaseActivity.HELP_MAIN, shadowOf((WebView) dialog().findViewById(R.id.helpView)).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(BaseActivity.MENU_ABOUT);
		// The about dialog's message is expected to begin with the version text.
		assertTrue(ContactListTest.text(dialog().getWindow().getDecorView(), R.id.MessageArea).startsWith("Version 1.0"));
		shadowOf(activity).clickMenuItem(BaseActivity.MENU_SETTINGS);
		// Settings is started for a result, which is how the list learns that it should refresh.
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void settingsShowCountAndChangesRefreshTheList() throws Exception {
		DeleterActivity activity = AppStart.launch();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The MATCH_PREFS entry is expected not to be on the settings screen.
		assertNull(settings.findPreference(SettingsActivity.MATCH_PREFS));

		((CheckBoxPreference) settings.findPreference(SettingsActivity.SHOW_COUNT)).setChecked(false);
		// Unchecking SHOW_COUNT is expected to hide the list's count view at once, while the list
		// activity is still alive.
		assertEquals(View.GONE, activity.findViewById(R.id.CountTextView).getVisibility());

		// The result stays RESULT_CANCELED until a change is reported through onPreferenceChange,
		// which sets RESULT_OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		settings.onPreferenceChange(settings.findPreference(SettingsActivity.SHOW_COUNT), false);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// The old cursor is kept so the test can show that a RESULT_OK from settings puts a new
		// cursor in the adapter.
		Cursor before = ((DeleteContactsAdapter) activity.getExpandableListAdapter()).getCursor();
		shadowOf(activity).clickMenuItem(BaseActivity.MENU_SETTINGS);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertNotSame(before, ((DeleteContactsAdapter) activity.getExpandableListAdapter()).getCursor());
	}

	@Test
	public void keepScreenOnHoldsAWakeLockUntilTheTaskIsDone() throws Exception {
		// KEEP_SCREEN_ON is not set before this point, so its default is expected to hold a wake
		// lock during the delete until the progress dialog is cancelled.
		contact(GOOGLE, "Alice", "Archer", null, null);
		DeleterActivity activity = launch(GOOGLE);
		click(activity, R.id.SelectAll);
		click(activity, R.id.DeleteSelected);
		click(dialog(), R.id.DeleteButton);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		click(dialog(), R.id.ProgressCancelButton);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SettingsActivity.KEEP_SCREEN_ON, false).commit();
		// reset clears the last wake lock, so the null below proves that none was taken once the
		// setting is off.
		ShadowPowerManager.reset();
		contact(GOOGLE, "Bob", "Baker", null, null);
		click(activity, R.id.SelectAll);
		click(activity, R.id.DeleteSelected);
		click(dialog(), R.id.DeleteButton);
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void sendLogsHandsTheAppsLogToAMailApp() throws Exception {
		installMailApp();
		DeleterActivity activity = AppStart.launch();
		shadowOf(activity).clickMenuItem(BaseActivity.MENU_SEND_LOGS);
		idle();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("Contact Remover Logs", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body is expected to carry log lines in the tag format, such as D/DCFD: From
		// default.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("D/DCFD: From default\n"));

		// no log to collect: the failure dialog shows
		File log = new File(System.getenv("APP_LOG")), moved = new File(log.getPath() + ".moved");
		// The log path comes from the APP_LOG environment variable. Moving the file away makes
		// collection fail, and the finally block moves it back even if the click throws.
		assertTrue(log.renameTo(moved));
		try {
			shadowOf(activity).clickMenuItem(BaseActivity.MENU_SEND_LOGS);
			idle();
		} finally {
			moved.renameTo(log);
		}
		assertEquals("Failed to collect logs.", shadowOf((android.app.AlertDialog) dialog()).getMessage().toString());
		// No mail intent is started when collection fails.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void crashIsReportedAndALeftoverReportSentAtTheNextStart() throws Exception {
		installMailApp();
		final List<Throwable> forwarded = new ArrayList<Throwable>();
		// The default handler is swapped for one that records what the app's handler passes on,
		// and the finally block restores it for other tests.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwarded.add(e));
		try {
			DeleterActivity activity = AppStart.launch();
			RuntimeException crash = null;
			try {
				// The crash keyword makes the search throw. The exception is caught here and given
				// to the activity's handler by hand, because letting it escape would fail the test
				// thread.
				search(activity, "$crashme$");
			} catch (RuntimeException e) {
				crash = e;
			}
			activity.exceptionHandler.uncaughtException(Thread.currentThread(), crash);
			idle();
			// The handler is expected to pass the crash on to the earlier default handler exactly
			// once.
			assertEquals(Arrays.asList(crash), forwarded);
			String report = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(report.contains("Intentionally created error using search dialog with crash keyword"));
			// Once the report is mailed, the report file in the files directory is expected to be
			// gone.
			assertFalse(new File(activity.getFilesDir(), PostMortemReportExceptionHandler.ExceptionReportFilename).exists());

			// a report left from an earlier run goes at the next start of the app
			FileOutputStream leftover = context.openFileOutput(PostMortemReportExceptionHandler.ExceptionReportFilename, 0);
			leftover.write("earlier report".getBytes());
			leftover.close();
			// Clearing errorHandlerRegistered makes the next launch go through handler
			// registration again. That launch is expected to mail the leftover report and delete
			// its file.
			ReflectionHelpers.setStaticField(BaseActivity.class, "errorHandlerRegistered", false);
			activity = AppStart.launch();
			assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("earlier report"));
			assertFalse(new File(activity.getFilesDir(), PostMortemReportExceptionHandler.ExceptionReportFilename).exists());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void createKeywordAddsDummyContactsToTheChosenAccountOnly() throws Exception {
		DeleterActivity any = AppStart.launch();
		search(any, "$create 3");
		// With the all-accounts view, $create is refused with a toast, the search dialog stays
		// open and no contact is added.
		assertEquals("Choose an account first", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog().isShowing());
		assertEquals(0, listed(any).size());

		DeleterActivity activity = launch(GOOGLE);
		search(activity, "$create 3");
		// Three dummy contacts numbered from 0 are expected, and the list is then filtered on
		// dummy.
		assertEquals(Arrays.asList("Dummy Contact0", "Dummy Contact1", "Dummy Contact2"), listed(activity));
		assertEquals("Filter: dummy", ContactListTest.text(activity.getWindow().getDecorView(), R.id.CurrentSearch));
	}

	/**
	 * The activity's search button and the dialog's button share the id R.id.SearchButton. The
	 * first click opens the dialog, and the second click, on the dialog, submits the text.
	 */
	static void search(DeleterActivity activity, String text) {
		click(activity, R.id.SearchButton);
		Dialog search = dialog();
		((EditText) search.findViewById(R.id.SearchText)).setText(text);
		click(search, R.id.SearchButton);
	}
}
