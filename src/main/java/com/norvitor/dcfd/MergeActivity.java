/*
 * Base for activities that list merge pools in an expandable list. Subclasses supply the layout
 * and help address and fill mergePools, which the adapter reads directly. The MergeSelected button
 * opens a confirmation dialog that counts the selected contacts and, on confirm, runs
 * MergeContactsTask over the pools. The adapter's click handlers call notifyDataSetChanged and
 * enableMergeButton after each selection change. getOtherData and restoreMergePools carry the pool
 * list across a configuration change.
 */
package com.norvitor.dcfd;

import android.accounts.OnAccountsUpdateListener;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Base class for any activity displaying merge-candidates for editing by the
 * user.
 * 
 * Provides an ExpandableList plus an action to merge the selected items.
 * 
 */
public abstract class MergeActivity extends BaseActivity implements View.OnClickListener, OnAccountsUpdateListener {

	/**
	 * Passed by reference to the adapter, so both see the same pools. Reassigning this field needs
	 * a new adapter, as restoreMergePools does.
	 */
	protected ArrayList<MergePool> mergePools = new ArrayList<MergePool>(500);
	protected MergeContactsAdapter adapter;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Window features must be requested before setContentView adds content.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutResourceId());
        super.onCreate(savedInstanceState);

        Button btn = (Button) findViewById(R.id.MergeSelected);
        btn.setOnClickListener(this);

        adapter = new MergeContactsAdapter(this, mergePools);
        getExpandableListView().setAdapter(adapter);
    }

    
    
    @Override
    protected void onResume()    {
        super.onResume();        
    }
    
    
    @Override
    public void updateAdapterData(String query, AccountData accountData) {     
        // needs only to be implemented in derived classes
    }


    
    protected abstract int getLayoutResourceId();


    @Override
    public abstract String getHelpUrl();

    
    public void onMergeFinished() {
        // intended to be overridden by derived classes
    }

    /**
     * After a configuration change, shows the retained pools again: otherData[0], as stored by
     * getOtherData. False when there are none.
     */
    protected boolean restoreMergePools() {
        if (null == rd || null == rd.otherData)
            return false;
        mergePools = (ArrayList<MergePool>) rd.otherData[0];
        // The old adapter still refers to the previous list, so a new adapter is built for the
        // restored one and attached.
        adapter = new MergeContactsAdapter(this, mergePools);
        getExpandableListView().setAdapter(adapter);
        return true;
    }

    @Override
    public Object[] getOtherData() {
        return new Object[] {mergePools};
    }
	
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.MergeSelected:
            mergeSelectedContacts();
            break;

        default:
            break;
        }
    }



    private void mergeSelectedContacts() {
        MergeConfirmDialog mcd = new MergeConfirmDialog(this);
        mcd.show();
    }

    

    private class MergeConfirmDialog extends Dialog
    {
        public MergeConfirmDialog(Context context) {
            super(context);

            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.merge_confirm_dialog);

            // Counts only pools with at least two selected members. For example, pools with 3, 1
            // and 2 selected give 5 source contacts merged into 2 results.
            int mergeResultCount = 0;
            int mergeSourceCount = 0;

            for (int i=0; i<adapter.getGroupCount(); i++) {
                int mergeCount=0;

                MergePool mp = (MergePool) adapter.getGroup(i);

                // The member list is locked while iterated, as the adapter's handlers lock it when
                // they change selection.
                synchronized(mp.getContactsInPool()) { 
                    for (MergedContact mc: mp.getContactsInPool())
                        if( mc.isSelected() )
                            mergeCount ++;

                    if (mergeCount > 1) {
                        mergeResultCount++;
                        mergeSourceCount += mergeCount;
                    }
                }
            }

            String msgFmt = MergeActivity.this.getResources().getString(R.string.merge_confirm_msg); 
            // The merge_confirm_msg pattern receives the source count, the result count and the
            // current account's name label as arguments 0, 1 and 2.
            String msg = MessageFormat.format(msgFmt,
                                              mergeSourceCount, mergeResultCount, 
                                              currentAccount.getNameLabel());

            TextView tv = (TextView) findViewById(R.id.ConfirmMessage); 
            tv.setText(msg);

            Button btn = (Button) findViewById(R.id.MergeButton);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // RESULT_OK is set before the task starts, so the caller learns that contacts
                    // may have changed.
                    MergeActivity.this.setResult(RESULT_OK);
                    MergeContactsTask mergeTask = new MergeContactsTask(MergeActivity.this, mergePools);
                    startAsyncTask(mergeTask, null, null, null);
                    MergeConfirmDialog.this.dismiss();
                }
            });

            btn = (Button) findViewById(R.id.CancelButton);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MergeConfirmDialog.this.cancel();
                }
            });
        }
    }

    
    /**
     * Called by the adapter's click handlers so rows are rebound after selection or primary
     * changes.
     */
    public void notifyDataSetChanged() {
    	adapter.notifyDataSetChanged();	
    }
    
    
    /**
     * Enables MergeButton when there is a pool with more than 1 element marked
     * and one of them as primary, disables it in all other cases.
     */
	public void enableMergeButton() {
        boolean canEnable = true;
        int selected=0;
        boolean primarySet=false;
		for (int i=0; i<adapter.getGroupCount(); i++) {
			primarySet=false;
			selected = 0;
			MergePool mp = (MergePool) adapter.getGroup(i);
			synchronized(mp.getContactsInPool()) {
				for (MergedContact mc: mp.getContactsInPool())
					if (mc.isSelected()) {
						selected++;
						if (mc.isPrimary())
							primarySet = true;
					}
			}
			// Stops at the first pool that qualifies, so selected and primarySet then describe
			// that pool. If none qualifies, they describe the last pool, which fails the test
			// below.
			if (selected > 1 && primarySet)
				break;
		}
		Button btn = (Button) findViewById(R.id.MergeSelected);
		// With no pools, selected stays 0 and the button is disabled. A pool with two selected
		// members but no primary also leaves it disabled.
		if (selected <=1 || !primarySet)
			canEnable = false;
        btn.setEnabled(canEnable);
	}
}
