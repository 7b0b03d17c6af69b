/*
 * The start: runs the app in Robolectric, the host here. It registers the contacts provider
 * stand-in, adds the accounts and contacts of stubs/contacts.txt (or of the file the system
 * property "contacts" names), launches the activity of the manifest's launcher intent and prints
 * what the screen shows. Run it with the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		seed(new File(System.getProperty("contacts", "stubs/contacts.txt")));
		System.out.println(screen(launch()));
	}

	/**
	 * Registers the provider stand-in and adds the file's contacts, a line a contact: account
	 * type, account name, given name, family name, phone, email.
	 */
	public static void seed(File contacts) throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		for (String line : Files.readAllLines(contacts.toPath())) {
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			String[] f = Arrays.copyOf(line.split(",", -1), 6);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i] == null ? "" : f[i].trim();
			addContact(f[0], f[1], f[2], f[3], f[4], f[5]);
		}
	}

	/**
	 * Adds the account, if new, and one raw contact in it; empty values are left out, and a
	 * contact with no account type is the phone's own. Returns the raw contact's id.
	 */
	public static long addContact(String accountType, String accountName, String given, String family,
			String phone, String email) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		if (accountType.length() == 0)
			accountType = accountName = null;
		else if (!Arrays.asList(accountManager.getAccounts()).contains(new Account(accountName, accountType)))
			shadowOf(accountManager).addAccount(new Account(accountName, accountType));

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, given)
				.withValue(StructuredName.FAMILY_NAME, family).build());
		if (phone.length() > 0)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
					.withValue(Phone.NUMBER, phone).build());
		if (email.length() > 0)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.TYPE, Email.TYPE_HOME)
					.withValue(Email.ADDRESS, email).build());
		return Long.parseLong(context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0]
				.uri.getLastPathSegment());
	}

	/**
	 * Starts the activity of the manifest's launcher intent, as Android does.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * What the screen shows: the activity's visible views, then each dialog over it, each view's
	 * text in tree order.
	 */
	public static String screen(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder text = new StringBuilder("=== " + activity.getClass().getSimpleName() + "\n");
		describe(activity.getWindow().getDecorView(), text);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				text.append("=== dialog\n");
				describe(dialog.getWindow().getDecorView(), text);
			}
		}
		return text.toString();
	}

	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String shown = ((TextView) view).getText().toString();
			if (view instanceof CompoundButton)
				shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
			else if (view instanceof Button)
				shown = "[" + shown + (view.isEnabled() ? "]" : "] (disabled)");
			text.append(shown).append('\n');
		}
		else if (view instanceof CompoundButton)
			text.append(((CompoundButton) view).isChecked() ? "[x]\n" : "[ ]\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), text);
	}
}
