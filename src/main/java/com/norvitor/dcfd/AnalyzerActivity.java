package com.norvitor.dcfd;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Lists groups of contacts that look like duplicates so they can be selected and merged.
 */
public class AnalyzerActivity extends MergeActivity
{

	public static final String PREF_SHOW_PHONE_WARNING = "com.norvitor.dcfd.SHOW_PHONE_WARNING";
	public static final String PREF_SHOW_SELECT_ALL_WARNING = "com.norvitor.dcfc.SHOW_SELECT_ALL_WARNING";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((Button)findViewById(R.id.SelectAll)).setOnClickListener(this);
		((Button)findViewById(R.id.ClearAll)).setOnClickListener(this);

		// After a configuration change, the retained pools are reused instead of running the
		// analysis again.
		if (!restoreMergePools())
		{
			updateAdapterData(null, null);
		}
	}
	
	@Override
	protected int getLayoutResourceId() { return R.layout.analyze_list; }

	@Override
	public AccountAdapter getAccountAdapter(Context context) {
		return new AccountAdapter(context, true); 
	}

	@Override
	public void updateAdapterData(String query, AccountData account) {
		// A new analysis starts only when no task is running. The task fills mergePools in place,
		// so the list is cleared first.
		synchronized (taskLock) {
			if (null == backgroundTask)
			{
				setAllSelections(false);
				mergePools.clear();
				AnalyzeContactsTask analyzeContactsTask = new AnalyzeContactsTask(this, currentAccount, mergePools);
				startAsyncTask( analyzeContactsTask, null, null, null);
			}
		}		
	}

	@Override
	public String getHelpUrl() {
		return HELP_FIND_DUPLICATES;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		switch (view.getId())
		{
		case R.id.SelectAll:
			selectAllContacts();
			break;
		case R.id.ClearAll:
			clearAllSelections();
			break;
		}

	}

	private void selectAllContacts() {
		
		// The warning shows by default until the dialog checkbox stores false.
		if (super.prefs.getBoolean(PREF_SHOW_SELECT_ALL_WARNING, true))
		{
			SelectAllConfirmDialog sacd = new SelectAllConfirmDialog(this);
			sacd.show();
		}
		else
			selectAllDoWork();
	}
	
	private void selectAllDoWork()
	{
		// Collects the distinct accounts across all pools, locking each pool's contact list while
		// reading it.
		ArrayList<AccountData> accounts = new ArrayList<AccountData>();
		
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			MergePool pool = (MergePool) adapter.getGroup(i);
			synchronized (pool.getContactsInPool()) {
				for (MergedContact mc : pool.getContactsInPool()) {
					if (!accounts.contains(mc.getAccount()))
						accounts.add(mc.getAccount());
				}
			}
		}
		
		// With contacts from more than one account, the user picks which account supplies each
		// pool's primary.
		if (1 < accounts.size())
		{
			// Choose an account that you really like and I will select all contacts from that account
			new ChooseAccountDialog(this, new AccountAdapter(this, false, accounts)).show();
		}
		else 
		{
			// No more confirmation dialogs if there is only one account
			setAllSelections(true);
			adapter.notifyDataSetChanged();
			enableMergeButton(); // update all stats
		}
	}
	
	private void clearAllSelections()
	{
		setAllSelections(false);
		enableMergeButton();
	}
	
	private void setAllSelections(boolean newState)
	{
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			MergePool pool = (MergePool) adapter.getGroup(i);
			// Stays null when no contact in the pool is already primary, and that null is passed
			// to setPrimary.
			MergedContact currentPrimary=null;
			synchronized (pool.getContactsInPool()) {
				for (MergedContact mc : pool.getContactsInPool()) {
					mc.setSelected(newState);
					if (mc.isPrimary() && mc.isSelected())
						currentPrimary = mc;
				}
			}
			// The primary is set after the loop over the pool's contacts
			if (newState)
				pool.setPrimary(currentPrimary); // Pick one like we are supposed to
		}
		adapter.notifyDataSetChanged();
	}
	

	/**
	 * Sets the selection according to the given account.  If that account doesn't apply to a particular 
	 * MergePool, the whole thing is unselected.
	 */
	private void setAllSelectionsOnWithAccount(AccountData primaryAccount) {
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			MergePool pool = (MergePool) adapter.getGroup(i);
			MergedContact currentPrimary=null;
			synchronized (pool.getContactsInPool()) {
				for (MergedContact mc : pool.getContactsInPool()) {
					// The first contact from the chosen account becomes the primary
					mc.setSelected(true);
					// The first contact from the chosen account becomes primary. Pools with no
					// such contact are deselected entirely below.
					if (null == currentPrimary && primaryAccount.equals(mc.getAccount()))
						currentPrimary = mc;
				}
				if (null != currentPrimary)
					pool.setPrimary(currentPrimary);
				else // No contact from the chosen account in this pool, so leave it unselected
					for (MergedContact mc : pool.getContactsInPool()) {
						mc.setSelected(false);
					}
			}
		}
		adapter.notifyDataSetChanged();
	}


	private class SelectAllConfirmDialog extends Dialog
	{
		public SelectAllConfirmDialog(Context context)
		{
			super(context, android.R.style.Theme_Dialog);
			// requestFeature has to be called before setContentView, or Android throws.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE); 

			setContentView(R.layout.select_all_merge_warning_dialog);
			
			((Button) findViewById(R.id.ContinueButton)).setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					selectAllDoWork();
					
				}
			});
			
			((Button) findViewById(R.id.CancelButton)).setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					
				}
			});
			
			CheckBox cb = (CheckBox) findViewById(R.id.DontShowAgainCheckBox);
			cb.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // Stores the inverse of the checkbox, so checked means the warning is not
					 // shown again. commit writes the change synchronously.
					 prefs.edit().putBoolean(PREF_SHOW_SELECT_ALL_WARNING, !((CheckBox)v).isChecked()).commit();
				}
			});
		}
	}

	/**
	 * Presents a list of accounts as a spinner and invokes setAllSelectionsOnWithAccount with the chosen one
	 */
	private class ChooseAccountDialog extends Dialog 
	{
		public ChooseAccountDialog(Context context, AccountAdapter adapter)
		{
			super(context, android.R.style.Theme_Dialog);
			getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.account_select_dialog);
			
			final Spinner accountSpinner = (Spinner) findViewById(R.id.AccountSpinner);
			accountSpinner.setAdapter(adapter);
			
			((Button) findViewById(R.id.SetAccountButton)).setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The spinner's adapter holds the AccountData list built in selectAllDoWork,
					// so the selected item can be cast.
					setAllSelectionsOnWithAccount((AccountData) accountSpinner.getSelectedItem());
					enableMergeButton();
					dismiss();
				}
			});
		}
	}
}
