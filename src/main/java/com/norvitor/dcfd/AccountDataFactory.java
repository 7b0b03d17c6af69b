/*
 * Holds the single, process-wide, sorted list of AccountData that AccountAdapter instances
 * display, and rebuilds it from the system accounts plus the accounts found on raw contacts.
 * updateAccounts clears the list and starts a background UpdaterTask, which sends each account it
 * finds through publishProgress to be added on the main thread. The any account is published
 * first, and a loading placeholder stays in the list until onPostExecute removes it. Each addition
 * or removal notifies the registered adapters, and getAccountWithAdd builds a missing account
 * immediately but queues its insertion through updateHandler.
 */
package com.norvitor.dcfd;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class AccountDataFactory {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static AccountDataFactory ourInstance = new AccountDataFactory();
    /**
     * getAccounts hands out this same list object, and the adapters bind to it, so it is only
     * modified in place.
     */
    private ArrayList<AccountData> accounts = new ArrayList<AccountData>();
    /**
     * Non-null while a scan runs and guarded by taskSync, so an updateAccounts call made during a
     * scan does nothing.
     */
    private UpdaterTask updaterTask = null;
    private Object taskSync = new Object();
    private ArrayList<AccountAdapter> adapters = new ArrayList<AccountAdapter>();
    private AccountData anyAccount;

    public static synchronized AccountDataFactory getInstance() {
        return ourInstance;
    }

    private AccountDataFactory() {
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates this instance.
     * Messages from getAccountWithAdd add their account there if it is absent, then resort the
     * list and notify the adapters.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (accounts) {
                if (msg.obj instanceof AccountData) {
                    // contains relies on AccountData.equals, so an account with the same name and
                    // type is skipped.
                    if (!accounts.contains(msg.obj)) {
                        accounts.add((AccountData)msg.obj);
                        Collections.sort(accounts);
                        notifyAdapters();
                    }
                }
            }
        }
    };

    public void registerAccountAdapter(AccountAdapter adapter) {
        if (!adapters.contains(adapter)) {
            adapters.add(adapter);
        }
    }

    public void unregisterAccountAdapter(AccountAdapter adapter) {
        adapters.remove(adapter);
    }

    private void notifyAdapters() {
        for (AccountAdapter adapter: adapters) {
            adapter.notifyDataSetChanged();
        }
    }

    public ArrayList<AccountData> getAccounts() {
        synchronized (accounts) {
            // Returns the live list, not a copy, and the lock is released on return, so callers
            // read it without the lock.
            return accounts;
        }
    }

    public AccountData getAnyAccount(Context context) {
        if (anyAccount == null) {
            // Name and type are both the any marker, and the instance is built once and reused by
            // every scan.
            anyAccount = new AccountData(context, AccountData.COM_NORVITOR_ANY, AccountData.COM_NORVITOR_ANY);
        }
        return anyAccount;
    }

    public AccountData getAccount(String type, String name) {
        synchronized (accounts) {
            for (AccountData account: accounts) {
                // Matches when type and name are each equal or both null, so (null, null) finds an
                // account created with a null name and type.
                if ((type == account.getType() || type != null && type.equals(account.getType())) &&
                        (name == account.getName() || name != null && name.equals(account.getName()))) {
                    return account;
                }
            }
            return null;
        }
    }

    /**
     * Different accounts can share a hash, and then the one earlier in sorted order is returned.
     */
    public AccountData getAccountByHash(int hash) {
        synchronized (accounts) {
            for (AccountData account: accounts) {
                if (hash == account.hashCode()) {
                    return account;
                }
            }
            return null;
        }
    }

    public AccountData getAccountWithAdd(Context c, String type, String name) {
        synchronized (accounts) {
            // Java locks are reentrant, so the nested lock on accounts inside getAccount does not
            // block here.
            AccountData account = getAccount(type, name);
            if (account == null) {
                account = new AccountData(c, name, type);
                // The account is returned at once but enters the list only when updateHandler
                // handles the message. A second call before then builds another instance, and the
                // handler's contains check drops it.
                Message msg = updateHandler.obtainMessage(1, account);
                msg.sendToTarget();
            }
            return account;
        }
    }

    public void updateAccounts(BaseActivity context, Account[] a) {
        synchronized (taskSync) {
            if (updaterTask == null) {
                // The list is emptied right away, and the adapters see the change at the task's
                // first progress update.
                accounts.clear();
                updaterTask = new UpdaterTask(context, a);
                updaterTask.execute(null, null, null);
            }
        }
    }

    private class UpdaterTask extends AsyncTask<Void, AccountData, AccountData> {
        private BaseActivity context;

        private Account[] a;

        private UpdaterTask(BaseActivity context, Account[] a) {
            this.context = context;
            this.a = a;
        }

        @Override
        protected AccountData doInBackground(Void... params) {
            Log.d("DCFD", "scanning for accounts....");

            Cursor c = null;
            // Sets the anyAccount field, which is published next.
            getAnyAccount(context);
            HashSet<AccountData> foundAccounts = new HashSet<AccountData>();
            publishProgress(anyAccount);

            // make a fake account to indicate we are not done yet
            AccountData loadingPseudoAccount = new AccountData(context, AccountData.COM_NORVITOR_LOADING, AccountData.COM_NORVITOR_LOADING);
            // The placeholder is also the task's result, so onPostExecute can remove it by
            // equality after the scan, and until then it sorts last.
            publishProgress(loadingPseudoAccount);

            // Every system account is published, and foundAccounts records them so the
            // raw-contacts pass below skips them.
            if (a != null) {
                for (Account anA : a) {
                    AccountData data = new AccountData(context, anA.name, anA.type);
                    foundAccounts.add(data);
                    publishProgress(data);
                }

            }

            try {
                PerfLogger pf = new PerfLogger();
                pf.record("******************* starting account query ***************");
                // Reads only the account name and type of every raw contact not marked as deleted.
                c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID,
                            ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE},
                    ContactsContract.RawContacts.DELETED + " <> 1",
                    null,
                    null);
                if (c != null) {
                    c.moveToFirst();

                    String type, name;
                    while (!c.isAfterLast()) {
                        type = DbUtils.getString(c, ContactsContract.RawContacts.ACCOUNT_TYPE);
                        name = DbUtils.getString(c, ContactsContract.RawContacts.ACCOUNT_NAME);

                        AccountData data = new AccountData(context, name, type);
                        // Many raw contacts share one account, so the foundAccounts check
                        // publishes each name-and-type pair once per scan.
                        if (data != null && !foundAccounts.contains(data)) {
                            foundAccounts.add(data);
                            publishProgress(data);
                        }
                        c.moveToNext();
                    }
                }
                pf.record("******************* done with account query ***************");
            }
            catch (IllegalStateException e) {
                Log.e("DCFD", "In AccountDataFactory.doInBackground()", e);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }

            return loadingPseudoAccount;
        }

        @Override
        protected void onProgressUpdate(final AccountData... account) {
            synchronized (accounts) {
                // Runs on the main thread, adds the account if no equal one is present and resorts
                // the list, and notifies the adapters even when nothing was added.
                if (!accounts.contains(account[0])) {
                    accounts.add(account[0]);
                    Collections.sort(accounts);
                }
            }
            notifyAdapters();
        }

        @Override
        protected void onPostExecute(final AccountData loadingPseudoAccount) {
            synchronized (accounts) {
                // Removes the placeholder by equality with the marker name and type.
                accounts.remove(loadingPseudoAccount);
            }
            synchronized (taskSync) {
                // Clearing the task under taskSync lets the next updateAccounts call start a new
                // scan.
                updaterTask = null;
            }
            notifyAdapters();
        }
    }
}
