/*
 * Provides the shared base for the app's expandable-list screens. It tracks the selected account
 * and search text, restores the list scroll position, and runs a ProcessContactsTask under an
 * optional wake lock. Account data flows from AccountManager into AccountDataFactory, which the
 * registered AccountAdapter reads, and picking a different account calls the subclass's
 * updateAdapterData. Across configuration changes the task and wake lock travel in RetainedData:
 * onRetainNonConfigurationInstance detaches the task and onCreate reattaches it. It also builds
 * the shared options menu, the about and help dialogs, and log collection and sending through
 * LogSender.
 */
package com.norvitor.dcfd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.MessageFormat;

public abstract class BaseActivity extends ExpandableListActivity implements  OnAccountsUpdateListener,
        AdapterView.OnItemSelectedListener, DialogInterface.OnClickListener {
    /**
     * First visible list position and that row's pixel offset from the top. onCreate reads them
     * back from saved state and onResume applies them through setSelectionFromTop. Both stay 0 on
     * a fresh start, which scrolls to the top.
     */
    private int lastListPos = 0;
    private int lastItemPos = 0;
    /**
     * Expansion state of the list, restored in onResume only when saved state supplied one.
     */
    private Parcelable lastListState = null;
    protected SharedPreferences prefs;
    /**
     * Menu item ids run from Menu.FIRST (1) to Menu.FIRST + 4 (5), so subclasses adding items can
     * start above MENU_LAST_IN_BASE without clashing.
     */
    protected static final int MENU_ABOUT = Menu.FIRST;
    protected static final int MENU_FACEBOOK = Menu.FIRST + 1;
    protected static final int MENU_HELP = Menu.FIRST + 2;
    protected static final int MENU_SETTINGS = Menu.FIRST + 3;
    protected static final int MENU_SEND_LOGS = Menu.FIRST + 4;
    protected static final int MENU_LAST_IN_BASE = MENU_SEND_LOGS;
    private static final int REQUEST_SETTINGS = 0;
    /**
     * Held only while a task started by startAsyncTask runs with the keep-screen-on setting
     * enabled; asyncTaskDone releases and clears it.
     */
    private PowerManager.WakeLock wakeLock;
    protected ProcessContactsTask backgroundTask;
    /**
     * Cleared in onPause and set by onAccountsUpdated, so onResume re-selects the spinner entry
     * only when accounts changed since the last pause.
     */
    private boolean accountsHaveChangedWhilePaused;
    protected AccountAdapter accountAdapter;
    protected AccountData currentAccount = null;
    protected String currentSearchText = null;
    public static final String EULA_URL = "file:///android_asset/assets/eula.html";
    public static final String HELP_MAIN = "file:///android_asset/assets/helpmain.html";
    public static final String HELP_FIND_DUPLICATES = "file:///android_asset/assets/help_find_duplicates.html";
    public static final String HELP_MERGE_DETAILS = "file:///android_asset/assets/help_merge_details.html";
    public static final String ACCOUNT_NAME_EXTRA = "com.norvitor.dcfd.ACCOUNT_NAME_EXTRA";
    public static final String ACCOUNT_TYPE_EXTRA = "com.norvitor.dcfd.ACCOUNT_TYPE_EXTRA";
    public static final String SEARCH_TEXT_EXTRA = "com.norvitor.dcfd.SEARCH_TEXT_EXTRA";
    public static final String LIST_POS_EXTRA = "com.norvitor.dcfd.LIST_POS_EXTRA";
    public static final String ITEM_POS_EXTRA = "com.norvitor.dcfd.ITEM_POS_EXTRA";
    public static final String LIST_STATE_EXTRA = "com.norvitor.dcfd.LIST_STATE_EXTRA";
    protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 3255;
    protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 3535122;
    public static final int DIALOG_SEND_LOG = 345350;
    private static final int DIALOG_REPORT_FORCE_CLOSE = 3535788;
    LogSender mLogCollector;
    /**
     * Guards the clearing of backgroundTask and wakeLock in asyncTaskDone.
     */
    protected Object taskLock = new Object();
    /**
     * Static, so the default uncaught-exception handler is installed once per process rather than
     * once per activity instance.
     */
    private static boolean errorHandlerRegistered = false;
    protected PostMortemReportExceptionHandler exceptionHandler = new PostMortemReportExceptionHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!errorHandlerRegistered) {
            errorHandlerRegistered = true;
            exceptionHandler.run();
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        accountAdapter = getAccountAdapter(this);
        AccountDataFactory.getInstance().registerAccountAdapter(accountAdapter);
        // Non-null only when the activity is recreated after a configuration change, and then it
        // holds what onRetainNonConfigurationInstance returned.
        rd = (RetainedData) getLastNonConfigurationInstance();
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, false);
        // Accounts are loaded into the factory only on a fresh create; a recreated activity skips
        // this reload, and later changes arrive through onAccountsUpdated.
        if (rd == null) {
            AccountDataFactory.getInstance().updateAccounts(this,
                    AccountManager.get(this).getAccounts());
        }
        // The current account comes from saved state first, then from intent extras, and otherwise
        // from whichever account the factory returns. Only the saved-state branch restores the
        // scroll values.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(ACCOUNT_NAME_EXTRA);
            String type = savedInstanceState.getString(ACCOUNT_TYPE_EXTRA);
            lastListPos = savedInstanceState.getInt(LIST_POS_EXTRA);
            lastItemPos = savedInstanceState.getInt(ITEM_POS_EXTRA);
            lastListState = savedInstanceState.getParcelable(LIST_STATE_EXTRA);
            Log.d("DCFD", "From saved instance: name = " + name + ", type = " + type);
            currentAccount = new AccountData(this, name, type);
            currentSearchText = savedInstanceState.getString(SEARCH_TEXT_EXTRA);
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            String name = getIntent().getStringExtra(ACCOUNT_NAME_EXTRA);
            String type = getIntent().getStringExtra(ACCOUNT_TYPE_EXTRA);
            Log.d("DCFD", "From intent: name = " + name + ", type = " + type);
            currentAccount = new AccountData(this, name, type);
            currentSearchText = getIntent().getStringExtra(SEARCH_TEXT_EXTRA);
        } else {
            Log.d("DCFD", "From default");
            currentAccount = AccountDataFactory.getInstance().getAnyAccount(this);
        }
        
        // Reattaches a task that survived the configuration change. It was detached with
        // setActivity(null) before the old instance went away, so it now refers to this instance
        // instead.
        if (rd != null && rd.task != null) {
            wakeLock = rd.wakeLock;
            backgroundTask = rd.task;
            backgroundTask.setActivity(this);            
        }
    }
    @Override
    protected void onStart() {        
        super.onStart();
        
        // show facebook routine
        boolean showFb = prefs.getBoolean("show_fb_message", true);
        if (showFb) {
            showFacebookMessage();    
        }
        
        // show eula routine
        boolean showEula = prefs.getBoolean("show_eula", true);
        if (showEula) {
            // The about dialog carries the EULA. The flag is cleared right after showing it, so it
            // appears on the first start only, even if the user dismisses it at once.
            new AboutDialog(this).show();
            prefs.edit().putBoolean("show_eula", false).commit();   
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        accountsHaveChangedWhilePaused = false;
    }
    
    @Override
    protected void onResume() {
        // Skipped while accountSpinner is null; otherwise the spinner moves to the position of
        // currentAccount in the refreshed adapter.
        if (accountsHaveChangedWhilePaused && accountSpinner != null) {
            int pos = accountAdapter.getPosition(currentAccount);
            accountSpinner.setSelection(pos);
        }
        super.onResume();
        // Expansion state is restored before the scroll position, so setSelectionFromTop works on
        // the restored group layout.
        if (lastListState != null)
            getExpandableListView().onRestoreInstanceState(lastListState);
        getExpandableListView().setSelectionFromTop(lastListPos, lastItemPos);        
    }
    
    /**
     * Asset URL opened by the Help menu item; the HELP_ constants below are the available pages.
     */
    public abstract String getHelpUrl();
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Requires currentAccount to be non-null. Example: if row 12 is first visible and its top
        // sits 30 pixels above the list, LIST_POS_EXTRA is 12 and ITEM_POS_EXTRA is -30, which
        // onResume passes to setSelectionFromTop to restore the same scroll.
        super.onSaveInstanceState(outState);
        String name = currentAccount.getName();
        String type = currentAccount.getType();
        Log.d("DCFD", "saving instance " + currentAccount.toString());
        outState.putString(ACCOUNT_NAME_EXTRA, name);
        outState.putString(ACCOUNT_TYPE_EXTRA, type);
        outState.putString(SEARCH_TEXT_EXTRA, currentSearchText);
        outState.putInt(LIST_POS_EXTRA, getExpandableListView().getFirstVisiblePosition());
        View itemView = getExpandableListView().getChildAt(0);
        // With no rows shown, getChildAt(0) returns null and the offset falls back to 0.
        outState.putInt(ITEM_POS_EXTRA, itemView != null ? itemView.getTop() : 0);
        outState.putParcelable(LIST_STATE_EXTRA, getExpandableListView().onSaveInstanceState());        
    }

    /**
     * Account picker. It is left null here, and onResume only touches it when it is non-null.
     */
    protected Spinner accountSpinner = null;
    
    /**
     * State kept across configuration changes: the running background task,
     * its wake lock and any extra data supplied by subclasses.
     */
    public class RetainedData {
        ProcessContactsTask task;
        Object[] otherData;
        PowerManager.WakeLock wakeLock;
    }

    /**
     * Set in onCreate from getLastNonConfigurationInstance; subclasses can read otherData from it.
     */
    protected RetainedData rd;

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The task is detached before it is handed over, so it keeps no reference to the instance
        // being destroyed.
        if (backgroundTask != null)
            backgroundTask.setActivity(null);
        RetainedData rd = new RetainedData();
        rd.task = backgroundTask;
        rd.wakeLock = wakeLock;
        rd.otherData = getOtherData();
        return rd;
    }

    /**
     * Derived classes can override and add any additional data that might
     * require reinstantiation.
     * 
     * @return A set of objects that require reinstantiation.
     */
    public Object[] getOtherData() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the listener and adapter registrations made in onCreate, so the destroyed
        // instance no longer receives account updates.
        AccountManager.get(this).removeOnAccountsUpdatedListener(this);
        AccountDataFactory.getInstance().unregisterAccountAdapter(accountAdapter);
    }

    /**
     * The wake lock is acquired before execute and released by asyncTaskDone, and any previous
     * backgroundTask reference is overwritten. The keep-screen-on setting counts as true when it
     * was never set.
     */
    public void startAsyncTask(ProcessContactsTask task, Void... params) {
        if (prefs.getBoolean(SettingsActivity.KEEP_SCREEN_ON, true)) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the task runs.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
                wakeLock.acquire();
            } else {
                throw new IllegalStateException(
                        "onPreExecute called while pm is null");
            }
        }
        backgroundTask = task;
        backgroundTask.execute(params);
    }
    public boolean excludeFacebook() {
        return false;
    }
    
    /**
     * Clears the task and releases the wake lock under taskLock. A second call does nothing,
     * because both fields are null afterwards.
     */
    public void asyncTaskDone() {
        synchronized (taskLock) {
            backgroundTask = null;
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }
    
    /**
     * Factory method that subclasses can override to supply a different adapter; onCreate
     * registers the result with AccountDataFactory.
     */
    public AccountAdapter getAccountAdapter(Context context) {
        return  new AccountAdapter(context, true);
    }    

    /**
     * Delivered on the main thread, since the listener was added with a null handler. Refreshes
     * the shared account list and the adapter, then flags the change for onResume.
     */
    public void onAccountsUpdated(Account[] accounts) {
        AccountDataFactory.getInstance().updateAccounts(this, accounts);
        accountAdapter.notifyDataSetChanged();
        accountsHaveChangedWhilePaused = true;
    }
    
    public abstract void updateAdapterData(String filter, AccountData accountData);

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        Log.d("DCFD", "account item selected: " + position);
        AccountData account = (AccountData) parent.getItemAtPosition(position);
        // Reloads data only when a different, non-null account is picked. Re-selecting the current
        // account, including the spinner's initial callback for it, does not call
        // updateAdapterData.
        if (account != null && !account.equals(currentAccount)) {
            currentAccount = account;
            updateAdapterData(currentSearchText, currentAccount);
        }

    }
    public void onNothingSelected(AdapterView<?> parent) {
    }    
    
    public boolean isPaid() {
        // Compares the package name with one fixed string and is true only for that package.
        return getPackageName().equals("com.holyhog.dcfdpro");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order arguments place the five base items at orders 5 to 9: help, settings, about,
        // the showFacebookMessage item, then send logs.
        menu.add(Menu.NONE, MENU_HELP, MENU_LAST_IN_BASE, R.string.menu_help).setIcon(
                android.R.drawable.ic_menu_help);
        menu.add(Menu.NONE, MENU_SETTINGS, MENU_LAST_IN_BASE + 1, R.string.settings).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(Menu.NONE, MENU_ABOUT, MENU_LAST_IN_BASE + 2, R.string.menu_about).setIcon(
                android.R.drawable.ic_menu_info_details);
        menu.add(Menu.NONE, MENU_FACEBOOK, MENU_LAST_IN_BASE + 3, R.string.menu_facebook).setIcon(
                R.drawable.fb_menu);
        menu.add(Menu.NONE, MENU_SEND_LOGS, MENU_LAST_IN_BASE + 4, R.string.menu_send_logs)
                .setIcon(android.R.drawable.ic_menu_send);
        
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Unknown ids return false, so other handlers can process them.
        boolean processed = true;
                
        switch (item.getItemId()) {
        case MENU_ABOUT:
            new AboutDialog(this).show();
            break;
        case MENU_FACEBOOK:
            showFacebookMessage();
            break;
        case MENU_HELP:
            new HelpDialog(this, getHelpUrl(), null).show();
            break;
        case MENU_SETTINGS:
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            // The result arrives in onActivityResult under REQUEST_SETTINGS.
            startActivityForResult(settingsIntent, REQUEST_SETTINGS);
            break;
        case MENU_SEND_LOGS:
            sendLogs();
            break;
        default:
            processed = false;
        }
        return processed;
    }

    private void sendLogs() {
        // Kept in a field because onClick reuses mLogCollector when the user confirms sending.
        mLogCollector = new LogSender(this);
        // Collection runs on a background thread while an indeterminate progress dialog is shown.
        // onPostExecute dismisses that dialog on the UI thread, then either sends the log or shows
        // the failure dialog.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return mLogCollector.collect();
            }

            @Override
            protected void onPreExecute() {
                showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);
                if (result) {
                    mLogCollector.sendLog("support@mail.example",
                            "Contact Remover Logs", "");
                } else {
                    showDialog(DIALOG_FAILED_TO_COLLECT_LOGS);
                }
            }
        }.execute();            
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity manages these dialogs: onCreateDialog runs once per id, and later
        // showDialog calls reuse the instance.
        Dialog ret = null;
        switch (id) {
        case DIALOG_PROGRESS_COLLECTING_LOG:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setTitle("Progress");
            pd.setMessage("Collecting logs...");
            pd.setIndeterminate(true);
            ret = pd;
            break;
        case DIALOG_FAILED_TO_COLLECT_LOGS:
            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
            errorBuilder.setTitle("Error").setMessage("Failed to collect logs.")
                    .setNegativeButton("OK", null);
            ret = errorBuilder.create();
            break;
        case DIALOG_SEND_LOG:
        // The two confirmation dialogs differ only in their message. Both use this activity as the
        // button listener, so the answer arrives in onClick.
        case DIALOG_REPORT_FORCE_CLOSE:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message;
            if (id == DIALOG_SEND_LOG) 
                message = "Do you want to send me your logs?";
            else 
                message = "It appears this app has been force-closed, do you want to report it to me?";
            
            builder.setTitle("Warning")
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                            message)
                    .setPositiveButton("Yes", this).setNegativeButton("No",
                            this);
            ret = builder.create();
            break;
        default:
            ret = null;
            break;
        }
        return ret;
    }

    /**
     * Handles the buttons of the two confirmation dialogs. Yes collects logs in the background and
     * sends them, and No does nothing more; either way the dialog is dismissed.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return mLogCollector.collect();
                }

                @Override
                protected void onPreExecute() {
                    showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);
                    if (result) {
                        mLogCollector.sendLog("developer@mail.example",
                                "Error Log", "Preface\nPreface line 2");
                    } else {
                        showDialog(DIALOG_FAILED_TO_COLLECT_LOGS);
                    }
                }
            }.execute();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            break;
        }
        dialog.dismiss();
    }     
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Data is reloaded only when settings report RESULT_OK, and updateAdapterData then
        // receives a null filter and a null account.
        if (requestCode == REQUEST_SETTINGS && Activity.RESULT_OK == resultCode) {
            updateAdapterData(null, null);
        } 
    }
    
    /**
     * Shows the about message and, when the layout has one, the EULA page; the close button only
     * cancels the dialog.
     */
    public class AboutDialog extends Dialog {
        public AboutDialog(Context context) {
            super(context);
            setTitle(R.string.app_name);
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.about_dialog);
            TextView tv = (TextView) findViewById(R.id.MessageArea);
            String app = getString(
                    R.string.about_message);
            // Fills the about_message pattern with the version name and the heap limit in
            // megabytes. For example, a maxMemory of 67108864 bytes gives 64.
            String about = MessageFormat.format(app,
                   getVersionName(),  Runtime.getRuntime().maxMemory() / 1048576F);    
            tv.setText(about);
            
            WebView wv = (WebView) findViewById(R.id.Eula);
            if (wv != null) {
                wv.loadUrl(EULA_URL);
                wv.setBackgroundColor(0);
            }
                
            // Assign buttons
            Button cancelButton = (Button) findViewById(R.id.CancelButton);
            cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    AboutDialog.this.cancel();
                }
            });
        }
        
        /**
         * Returns "?" when the package lookup fails.
         */
        private String getVersionName() {
            String version = "?";
            try {
                PackageInfo pi = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("DCFD", "Package name not found", e);
            }
            return version;            
        }
    }
    
    /**
     * Browses asset help pages with back, forward and contents buttons. When prefsKey is given, a
     * don't-show-again checkbox writes that preference through the outer prefs.
     */
    public class HelpDialog extends Dialog {
        public HelpDialog(Context context, String url, final String prefsKey) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.help_dialog);
            final ImageButton backButton = (ImageButton)findViewById(R.id.BackButton);
            final ImageButton forwardButton = (ImageButton)findViewById(R.id.ForwardButton);
            final Button contentsButton = (Button)findViewById(R.id.ContentsButton);
            final WebView wv = (WebView) findViewById(R.id.helpView);
            
            backButton.setOnClickListener(new View.OnClickListener() {                
                public void onClick(View v) {
                    wv.goBack();
                }
            });
            forwardButton.setOnClickListener(new View.OnClickListener() {                
                public void onClick(View v) {
                    wv.goForward();
                }
            });                            
                wv.loadUrl(url);
                wv.setBackgroundColor(0);
                wv.clearHistory();
                // After each page load, the contents button is disabled on HELP_MAIN, and back and
                // forward follow the WebView history.
                wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    contentsButton.setEnabled(!HELP_MAIN.equals(url));
                    backButton.setEnabled(view.canGoBack());
                    forwardButton.setEnabled(view.canGoForward());
                    backButton.invalidate();
                    forwardButton.invalidate();
                }
            });
            
            if (prefsKey != null) {
                findViewById(R.id.CheckBoxArea).setVisibility(View.VISIBLE);
                CheckBox cb = (CheckBox) findViewById(R.id.DontShowAgainCheckBox);
                // The checkbox is the inverse of the preference: a missing or true value leaves it
                // unchecked, and checking it stores false.
                cb.setChecked(!prefs.getBoolean(prefsKey, true));
                cb.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        prefs.edit().putBoolean(prefsKey, !((CheckBox)v).isChecked()).commit();
                    }
                });
            }
                
            // Assign buttons
            Button cancelButton = (Button) findViewById(R.id.CancelButton);
            cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    HelpDialog.this.cancel();
                }
            });
            contentsButton.setOnClickListener(new View.OnClickListener() {                
                public void onClick(View view) {
                    wv.loadUrl(HELP_MAIN);
                }
            });
        }
    }
    
    /**
     * The dialog is not cancelable, so the only way out is the button. That button stores
     * show_fb_message as false, so onStart stops showing the dialog.
     */
    private void showFacebookMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.facebook_warning).setCancelable(false)
                .setPositiveButton(R.string.facebook_ok_button,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
                                prefs.edit().putBoolean("show_fb_message",false).commit();
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }    
}
