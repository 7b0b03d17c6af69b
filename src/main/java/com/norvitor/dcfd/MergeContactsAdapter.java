/*
 * Backs the merge list: each group is a MergePool and each child is one of its MergedContacts.
 * Group rows show the pool name, a member count and a tristate checkbox that selects every member.
 * Expanding a pool that is not yet populated starts a background query that finds normalized keys
 * shared by more than one data row and stores them in pool.reasons. Child rows then use those
 * reasons as highlights, draw a MarginDrawable connector from the siblings' selection, and offer a
 * selection checkbox, a primary radio button, account details and a delete menu. Each handler
 * changes the model and then calls the activity's notifyDataSetChanged and enableMergeButton.
 * Member lists are locked on the list itself, and reasons on the map, which the background task
 * writes.
 */
package com.norvitor.dcfd;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norvitor.dcfd.ContactDataFormatter.SearchTarget;
import com.norvitor.dcfd.EditDeleteContextMenu.OnContactDeleteListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

public class MergeContactsAdapter extends BaseExpandableListAdapter {

    /**
     * The constructor replaces this with the activity's own list, so removing a pool in the delete
     * handler changes the activity's list as well.
     */
    private ArrayList<MergePool> mergePools = new ArrayList<MergePool>();
    private MergeActivity activity;



    public MergeContactsAdapter(MergeActivity activity, ArrayList<MergePool> mergePools) {
        super();
        this.activity = activity;
        this.mergePools = mergePools;
    }



    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
        View view = null;

        // A recycled row is reused as is; its name, count label and checkbox are all set again
        // below.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(this.activity);
            view = vi.inflate(R.layout.analyze_list_item, parent, false);
        } else
            view = v;

        final MergePool pool = (MergePool) getGroup(groupPosition);

        if (pool != null) {
            TextView tv = (TextView) view.findViewById(R.id.ContactName);
            tv.setText(pool.getDisplayName());
            
            // Clicking anywhere on the row toggles expansion. A pool that is not yet populated
            // starts its background match search before the group opens.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ExpandableListView elv = activity.getExpandableListView();

                    if (elv.isGroupExpanded(groupPosition)) {
                        elv.collapseGroup(groupPosition);
                    } else {
                        if (!pool.isFullyPopulated())
                            expandGroup(pool);
                        elv.expandGroup(groupPosition);
                    }
                }
            });

            CheckBox cb = (CheckBox) view.findViewById(R.id.Checkbox);

            // mini tristate button handling 
            // - all members selected: checked
            // - fewer than two members selected: unchecked
            // - otherwise: partially checked
            // a click applies the checkbox's new state to all members

            int countChecked=0;

            // Example: 4 members with 4 selected show a plain checked box, 1 selected shows
            // unchecked, and 3 selected shows the tristate image checked. An empty pool counts as
            // all selected.
            synchronized(pool.getContactsInPool()) {
                for (MergedContact mc: pool.getContactsInPool()) {
                    if (mc.isSelected()) 
                        countChecked++;
                }

                final TextView tv2 = (TextView) view.findViewById(R.id.NumberOfDups);

                // With two or more selected, the label gives the number to merge; otherwise it
                // gives the pool size.
                if (countChecked > 1)
                    tv2.setText(MessageFormat.format(tv.getResources().getString(R.string.number_to_merge), countChecked)) ;
                else 
                    tv2.setText(MessageFormat.format(tv.getResources().getString(R.string.number_of_proposed_merges), pool.getContactsInPool().size())) ;

                cb.setBackgroundDrawable(null);
                if ( pool.getContactsInPool().size() == countChecked) {
                    cb.setButtonDrawable(R.drawable.btn_check);
                    cb.setChecked(true);

                } else if (countChecked < 2) {
                    cb.setButtonDrawable(R.drawable.btn_check);
                    cb.setChecked(false);
                    
                } else {
                    cb.setButtonDrawable(R.drawable.btn_check_tristate);
                    cb.setChecked(true);
                }

                if (cb != null) {
                    // A CheckBox flips its own state before onClick runs, so isChecked is the new
                    // state, and that state is given to every member. The last member flagged
                    // primary is then set again as the pool's primary, or null if there is none.
                    cb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                MergedContact currentPrimary = null;

                                ArrayList<MergedContact> contactsInPool = pool.getContactsInPool();

                                synchronized(pool.getContactsInPool()) {

                                    for (MergedContact mc: contactsInPool) {
                                        mc.setSelected(((CheckBox) v).isChecked());
                                        
                                        if ( mc.isPrimary() ) {
                                            currentPrimary = mc;
                                        }
                                    }
                                }

                                pool.setPrimary(currentPrimary);
                                activity.notifyDataSetChanged();
                                activity.enableMergeButton();
                        }
                    });
                }
            }

            // An expanded group can be bound before its pool is populated, so the search is
            // started from here as well.
            if (isExpanded)
                displayMatchesInGroup(pool);
        }

        return view;
    }



    private void expandGroup(MergePool pool) {
        displayMatchesInGroup(pool);
    }
    
    
        
    /**
     * Off the UI thread, this searches the name, email and phone data rows of the pool's raw
     * contacts for normalized keys seen more than once. It records those keys in pool.reasons and
     * marks the pool populated. It does nothing for a null pool or one already populated.
     */
    private void displayMatchesInGroup(final MergePool pool) {
    	
		if (pool != null && !pool.isFullyPopulated()) {
	        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	            protected Void doInBackground(Void... params) {
	                // make progress bar spin
	                this.publishProgress(null, null);
	                
	                HashMap<String, Integer> keyCount = new HashMap<String, Integer>();
	                Cursor c = null;
                    try {
                        // Sorting by raw contact id keeps each contact's rows together, so the
                        // member lookup below runs only when the id changes.
                        c = activity.getContentResolver().query(Data.CONTENT_URI, DataShortRow.dataColumns, "raw_contact_id in ("
							+ pool.getIdListAsString()
							+ ") and mimetype in ('"
							+ StructuredName.CONTENT_ITEM_TYPE
							+ "', '"
							+ Email.CONTENT_ITEM_TYPE
							+ "', '"
							+ Phone.CONTENT_ITEM_TYPE
							+ "')", null, Data.RAW_CONTACT_ID);

                        MergedContact mc = null; 
                        DuplicateMatcher dupMatcher = DuplicateMatcher.getInstance(activity);
                        // On an empty cursor, moveToFirst leaves it after the last row, so the
                        // loop body never runs and no reasons are added.
                        c.moveToFirst();
                        for (; !c.isAfterLast();) {
                            DataShortRow dataRow = new DataShortRow (c);
                            if (mc == null || mc.rawId != dataRow.RAW_CONTACT_ID) {
                                mc = pool.getMergedContactById(dataRow.RAW_CONTACT_ID);
                            }
                            if (mc != null)
                                this.publishProgress(null, null);

                            ArrayList<String> normKeys= new ArrayList<String>();
                            dupMatcher.addNormalizedKey(normKeys, dataRow);

                            // Counts are kept per row, so a key found in two rows of the same
                            // contact also reaches 2.
                            for (String key: normKeys) {
                                Integer count = keyCount.get(key);
                                if (count == null)
                                    keyCount.put(key, 1);
                                else 
                                    keyCount.put(key, ++count);
                            }

                            c.moveToNext();
                        }
                    } finally {
                        if (c != null)
                            c.close();  // close cursor
                    }

                    // record the keys appearing more than once in the pool
                    // as reasons for the match
                    for (Entry<String, Integer> entry: keyCount.entrySet()) {
                        // For example, an email key seen in two contacts' rows reaches count 2 and
                        // becomes a reason, while a key seen once is dropped.
                        if (entry.getValue().intValue() > 1) {
                            synchronized(pool.reasons) {
                                pool.reasons.put(entry.getKey(), true);
                            }
                        }
                    }

	                // make progress bar stop spinning
	                this.publishProgress(null, null);
	                pool.setFullyPopulated(true);
	                return null;
	            }


	            // Runs on the UI thread. The refresh rebinds the child rows, which hide their
	            // progress bar once the pool reports itself populated.
	            @Override
	            protected void onProgressUpdate(Void... values) {
	                // refresh the list so the progress bar reflects the current state
                    notifyDataSetChanged();
	            }
	        };

	        task.execute(null, null, null);
	    }
    }


    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isExpanded, View v, ViewGroup parent) {
        View view = null;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(this.activity);
            view = vi.inflate(R.layout.analyzed_contact_item_detail, parent, false);
        } else
            view = v;
        
        // Left padding in pixels leaves room for the margin connector: 20 on low-density screens,
        // 60 otherwise.
        int leftMargin = DisplayMetrics.DENSITY_LOW == activity.getResources().getDisplayMetrics().densityDpi ? 20 : 60;
        
        view.setPadding(leftMargin, 0, 0, 0);

        final MergePool mergePool = (MergePool) getGroup(groupPosition);
        final MergedContact mergedContact = (MergedContact) getChild(groupPosition, childPosition);

        if (mergePool != null && mergedContact != null) {

            int lineType = MarginDrawable.MARGIN_NONE;
            int arrowType = MarginDrawable.MARGIN_NONE;
            int stubType = MarginDrawable.MARGIN_NONE;
            int mergeIconMargin = MarginDrawable.POSITION_FULL;
            
            // A selected primary gets the arrow pointing in; other selected members get the arrow
            // pointing out.
            if (mergedContact.isSelected()) {
                if (mergedContact.isPrimary()) 
                    arrowType = MarginDrawable.MARGIN_IN_ARROW;
                else
                    arrowType = MarginDrawable.MARGIN_OUT_ARROW;
            }

            boolean selectedAbove=false;
            boolean selectedBelow=false;

            // Example with members 0 to 3, of which 0 and 2 are selected. Child 1 has selections
            // above and below, so it gets a full line with no stub. Child 2 has a selection only
            // above, so it gets UPPER with a lower-left corner, and child 0 gets LOWER with an
            // upper-left corner. Unselected child 3 gets UPPER with no stub, which MarginDrawable
            // leaves blank. A lone selected member gets no line, so nothing is drawn for it.
            synchronized (mergePool.getContactsInPool()) {

                for (int i=0; i<mergePool.getContactsInPool().size(); i++) {
                    if (mergePool.getContactsInPool().get(i).isSelected() && i < childPosition)
                        selectedAbove=true;
                    if (mergePool.getContactsInPool().get(i).isSelected() && i > childPosition)
                        selectedBelow=true;
                }

                if (selectedAbove && selectedBelow) {
                    mergeIconMargin=MarginDrawable.POSITION_FULL;
                    lineType = MarginDrawable.MARGIN_LINE;
                    stubType = mergedContact.isSelected() ? MarginDrawable.MARGIN_T : MarginDrawable.MARGIN_NONE;
                } else if (selectedAbove) {
                    mergeIconMargin=MarginDrawable.POSITION_UPPER;
                    lineType = MarginDrawable.MARGIN_LINE;
                    stubType = mergedContact.isSelected() ? MarginDrawable.MARGIN_LL_CORNER : MarginDrawable.MARGIN_NONE;
                } else if (selectedBelow) {
                    mergeIconMargin=MarginDrawable.POSITION_LOWER;
                    lineType = MarginDrawable.MARGIN_LINE;
                    stubType = mergedContact.isSelected() ? MarginDrawable.MARGIN_UL_CORNER : MarginDrawable.MARGIN_NONE;
                }
            }

            Drawable margin = new MarginDrawable(lineType, mergeIconMargin, stubType, arrowType, view);
            view.setBackgroundDrawable(margin);


            TableLayout tl = (TableLayout) view.findViewById(R.id.ContactData);
            Cursor contactData = null;

            try {
                ArrayList<SearchTarget> highlights = new ArrayList<SearchTarget>();

                // Highlights come from reasons only after the background search has finished;
                // until then the row's progress bar is shown.
                synchronized(mergePool.reasons) {
                	ProgressBar pb = (ProgressBar) view.findViewById(R.id.ProgressBar);
                	
                	if (mergePool.isFullyPopulated()) {
	                    for (Entry<String, Boolean> entry: mergePool.reasons.entrySet()) {
	                        if (entry.getValue()) {
	                            String r = entry.getKey();
	                            // Each reason key must contain a ':'. The part before the first
	                            // one is the mime type, and the rest is the text to highlight.
	                            String mimeType = r.substring(0, r.indexOf(':'));
	                            String foundString = r.substring(r.indexOf(':')+1);
	                            highlights.add(new SearchTarget(mimeType, foundString));
	                        }
	                    }
	                	pb.setVisibility(View.GONE);
                	} else
	                	pb.setVisibility(View.VISIBLE);

                }
        
                // Lists only this raw contact's rows that have a non-null DATA1, ordered name
                // first.
                contactData = activity.getContentResolver().query(
                    Data.CONTENT_URI,
                    ContactDataFormatter.REQUIRED_COLUMNS,
                    Data.RAW_CONTACT_ID + "=? and " + Data.DATA1 + " is not null",
                    new String[] {
                        Long.toString(mergedContact.rawId)
                    },
                    ContactDataFormatter.SORT_ORDER_CLAUSE_NAME_FIRST);
        
                if (contactData != null) {
                    ContactDataFormatter.formatAllRowsToTable(contactData, tl, -1, activity.getResources(), highlights);
                }
            } finally {
                if( contactData != null )
                    contactData.close();
            }

            CheckBox cb = (CheckBox) view.findViewById(R.id.Checkbox);
            
        	// checkbox is only necessary for 3 or more elements, with two elements the other one is always merged 
            if (mergePool.getContactsInPool().size() > 2) {
	            cb.setChecked(mergedContact.isSelected());
	            cb.setVisibility(View.VISIBLE);
	
	            if (cb != null) {
	                cb.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                        // Selection is toggled from the model rather than read from the
	                        // checkbox. The first member selected while the pool has no primary
	                        // becomes primary, and deselecting the primary clears it.
	                        mergedContact.setSelected(!mergedContact.isSelected());
	                        
	                        if ( mergedContact.isSelected() && mergePool.getPrimary()==null )
	                            mergePool.setPrimary(mergedContact);
	                        else if ( !mergedContact.isSelected() && mergedContact.isPrimary() )
	                            mergePool.setPrimary(null);
	                            
	                        activity.notifyDataSetChanged();
	                        activity.enableMergeButton();
	                    }
	                });
	            }
            } else {
	            cb.setVisibility(View.GONE);	
            }

            RadioButton rb = (RadioButton) view.findViewById(R.id.PrimaryButton);    
            rb.setVisibility(View.VISIBLE);
            rb.setEnabled(mergedContact.isSelected());
            rb.setChecked(mergedContact.isSelected() && mergedContact.isPrimary());                
            // The radio is enabled only for selected members. A click makes exactly the member
            // with this rawId primary and clears the flag on all others.
            rb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {		                    
                	synchronized(mergePool.getContactsInPool()) {
						for ( MergedContact mc : mergePool.getContactsInPool() ) {
							mc.setPrimary( mc.rawId == mergedContact.rawId );
						}
					}
                    activity.notifyDataSetChanged();
                    activity.enableMergeButton();
                }
            });
        

            // account name and type as text
            if (mergedContact.getAccount() != null) {
                TextView accountNameLabelAndTypeLabel = (TextView) view.findViewById(R.id.AccountNameAndType);
                
                String accountDescription =
                    MessageFormat.format(
                        activity.getResources().getString(
                            mergedContact.getAccount().hasNoIcon() ?
                            R.string.account_description_unknown :
                            R.string.account_description_known),
                        mergedContact.getAccount().getTypeLabel(),
                        mergedContact.getAccount().getNameLabel());
                
                accountNameLabelAndTypeLabel.setText(accountDescription);
                accountNameLabelAndTypeLabel.setVisibility(View.VISIBLE);

                ImageView accountIcon = (ImageView) view.findViewById(R.id.accountIcon);

                accountIcon.setImageDrawable(mergedContact.getAccount().getIcon());
                
                // Facebook contacts cannot become primary
                if (mergedContact.getAccount().isFacebook()) {
                	// Primary is cleared again on every bind, so such a member loses the flag even
                	// if an earlier radio click set it.
                	mergedContact.setPrimary(false);
					rb.setChecked(false);
					rb.setEnabled(false);
                	rb.setVisibility(View.INVISIBLE);
                }
            }
            
            // A deleted contact is removed from its pool, and the pool is removed once empty.
            // notifyDataSetInvalidated then makes the list rebuild all rows.
            EditDeleteContextMenu.addContextMenu(view, mergedContact.rawId, false, true, new OnContactDeleteListener() {
				public void onContactDeleteListener(long contactId) {            		
					int pos = mergePool.getContactsInPool().indexOf(mergedContact);
					mergePool.getContactsInPool().remove(mergedContact);
					
					if (mergePool.getContactsInPool().size() < 1)
						mergePools.remove(mergePool);
					
					notifyDataSetInvalidated();
					
					activity.setResult(Activity.RESULT_OK);
					
					// re-expand the group when its first element was removed
					if (pos == 0) {
						ExpandableListView elv = activity.getExpandableListView();
						elv.expandGroup(groupPosition);
					}
				}
			});
        }
        
        return view;
    }



    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }



    /**
     * Ids come from the pools' first ids and the contacts' raw ids, so the list can match rows
     * across refreshes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }



    @Override
    public int getGroupCount() {
        return mergePools != null ? mergePools.size() : 0;
    }



    @Override
    public int getChildrenCount(int groupPosition) {
        // A group position past the end of the list gives 0 children here and null from getGroup,
        // rather than an exception.
        return mergePools != null && mergePools.size() > groupPosition ? 
            mergePools.get(groupPosition).getContactsInPool().size() : 0;
    }



    @Override
    public Object getGroup(int groupPosition) {
        return mergePools != null && mergePools.size() > groupPosition ? 
        	mergePools.get(groupPosition) : null;
    }



    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MergePool pool = mergePools != null && mergePools.size() > groupPosition ? mergePools.get(groupPosition) : null;
        return pool != null ? pool.getContactsInPool().get(childPosition) : null;
    }



    @Override
    public long getGroupId(int groupPosition) {
        MergePool mp = (MergePool) getGroup(groupPosition);
        // A missing pool or contact gets id 0.
        return mp == null ? 0 : mp.getFirstId();
    }



    @Override
    public long getChildId(int groupPosition, int childPosition) {
        MergedContact mc = (MergedContact) getChild(groupPosition, childPosition);
        return mc == null ? 0 : mc.rawId;
    }
    
}
