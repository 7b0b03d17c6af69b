package com.norvitor.dcfd;

import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.widget.ExpandableListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the list of all contacts and groups them based on similar data. Expects the cursor to be 
 * ordered by raw_contact_id
 */
public class AnalyzeContactsTask extends ProcessContactsTask {
	
	/**
	 * SQL IN-list of the three mime types this task reads. Each constant is wrapped in single
	 * quotes so it becomes a string literal when appended to the where clause.
	 */
	public static final String INTERESTING_MIME_TYPES = 
		"(" +
			"'" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" +
			", '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" + 
			", '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
		")";
	
	/**
	 * One group of raw contacts that share a normalized key. ids and accounts are parallel lists:
	 * accounts at index i holds the account hash code for ids at index i. displayName comes from
	 * the first contact that produced the key.
	 */
	class RawMergePool
	{
		ArrayList<Long> ids;
		ArrayList<Integer> accounts;
		String displayName;
		RawMergePool(String displayName)
		{
			ids = new ArrayList<Long>(5);
			accounts = new ArrayList<Integer>(5);
			this.displayName = displayName;
		}
	}

	private enum Phase { querying, scanning, collecting, done };
	
	// Hold the data while we are collecting and organizing it
	private ArrayList<RawMergePool> collectedPoolList = new ArrayList<RawMergePool>();
	Phase phase = Phase.querying;
	private HashMap<String, RawMergePool> rawPoolMap = new HashMap<String, RawMergePool>(10000);
	// When the collecting phase is done, the data is sent to the adapter
	private ArrayList<MergePool> adapterMergePoolList;
	private AccountData account;
	private DuplicateMatcher dupMatcher;
	private String processingMsg; // Save this so we can show it if Activity is asked to change it.
	private String dialogTitle;

	// Number of groups expanded once the analysis is done
	private final static int MAX_EXPANDED = 10;

	public AnalyzeContactsTask(AnalyzerActivity activity, AccountData account,
			ArrayList<MergePool> mergePoolList) {
		super(activity);
		this.account = account;
		this.adapterMergePoolList = mergePoolList;
		this.dupMatcher = DuplicateMatcher.getInstance(activity);
	}

	@Override
	public void setActivity(BaseActivity activity) {
		if (null != activity)
		{
			processingMsg = activity.getString(R.string.processing_msg_analyze);
			dialogTitle = activity.getString(R.string.processing_title_analyze);
		}
		super.setActivity(activity);
	}

	@Override
	public String getProgressMessage() {
		String msg = null;
		
		if (null == phase)
			msg = "Querying Database";
		else {
			
			switch (phase) {
			case querying:
				msg = "Querying Database"; break;
			case scanning:
				msg = "Scanning contact data"; break;
			case collecting:
				msg = "Matching duplicates"; break;
			case done:
				msg = "Done"; break;
			}
		}
		return (null == msg) ? processingMsg : msg;
	}
	
	private void logMemory(String location)
	{
		Log.d("DCFD", MessageFormat.format(
				"{3} Used={0,number, #.###}MB Free={1,number, #.###}KB Max={2,number, #.###}MB"
				, (float)Runtime.getRuntime().totalMemory() / (1024*1024)
				, (float)Runtime.getRuntime().freeMemory() / (1024)
				, (float)Runtime.getRuntime().maxMemory() / (1024*1024)
				,location
				));
		
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		ExpandableListView elv = activity.getExpandableListView();
		for (int i=0; i < MAX_EXPANDED && i < elv.getCount(); i++)
			elv.expandGroup(i);
	}

	@Override
	public String getDialogTitle() {
		return dialogTitle;
	}

	@Override
	public boolean isProgressCounterShown() {
		return true;
	}

	public AccountData getAccount()
	{
		return account;
	}

 	@Override
	protected void onProgressUpdate(Integer... progress) {

		super.onProgressUpdate(progress);

		// progress[1] is one of the PUBLISH_ codes. Only PUBLISH_PROGRESS_UPDATE_ADAPTER, sent once
		// consolidation finished, rebuilds the adapter list.
		if (PUBLISH_PROGRESS_UPDATE_ADAPTER == progress[1]) // We are done
		{
			updateAdapterList();
		}
	}

	/**
	 * Runs on the UI thread. It holds the collectedPoolList lock because the background thread
	 * fills that list under the same lock. Accounts are looked up again from the hash codes stored
	 * in RawMergePool.
	 */
	private void updateAdapterList() {
		
		synchronized (collectedPoolList) {
			
			AccountDataFactory factory = AccountDataFactory.getInstance();
			
			adapterMergePoolList.clear();
			for (RawMergePool pool : collectedPoolList)
			{
				MergePool mp = new MergePool(pool.displayName );
				adapterMergePoolList.add(mp);
				for (int i=0; i < pool.ids.size(); i++)
				{
					AccountData account = factory.getAccountByHash(pool.accounts.get(i));
					MergedContact mc = new MergedContact(pool.ids.get(i), account);
					mp.addContactToPool(mc);
				}
			}
		}
		Collections.sort(adapterMergePoolList);
		if (null != activity)
		{
			((AnalyzerActivity)activity).notifyDataSetChanged();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Integer progress=0;
		logMemory("start doInBackground");
	
		int memLogInc=0;
	
		Cursor contactCursor=null;
		try {
			WhereClause wc = new WhereClause(account, excludeFacebook);
			// Sorting by raw contact id keeps all rows of one contact together, which the scan
			// loop relies on. Within a contact, the case expression gives StructuredName rows 0,
			// so a name row comes first when the contact has one.
			contactCursor = contentResolver.query(
					Data.CONTENT_URI,
							  DataShortRow.dataColumns,
							  wc.clauseString
								  + " and mimetype in " + INTERESTING_MIME_TYPES,
					wc.getParamArray(), 	
							  Data.RAW_CONTACT_ID
							  	+ ", (case " + Data.MIMETYPE 
							  		+ " when '" + StructuredName.CONTENT_ITEM_TYPE + "' then 0"
							  		+ " when '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE 
							  			+ "' then 1" 
							  		+ " else 2 end)"
							  	+ ", " + Data.DATA2
							  	+ ", " + Data.DATA3
							  	+ ", " + Data.DATA1 
							 
					);
			if (null == contactCursor)
			{
				this.setPostProcessingMsg( "The Android contact system returned a bad result.  I cannot go on like this.");
				return null;
			}
			this.setMaxProgress(contactCursor.getCount());
			
			String contactName=null;
			AccountData contactAccount = null; // hold this until we transfer it to the adapter
			long rowInProgressId = -1;
			ArrayList <String> normalizedKeysForThisContact = new ArrayList<String>();
			
			// An empty result returns before consolidation, so PUBLISH_PROGRESS_UPDATE_ADAPTER is never
			// published and the adapter list is not rebuilt.
			if (0 == contactCursor.getCount())
			{
				publishProgress(0, PUBLISH_PROGRESS_EMPTY);
				return null;
			}
			// This is sorted by RAW_CONTACT_ID 
			contactCursor.moveToFirst();
			DataShortRow currentRow = null;
	        while ( !contactCursor.isAfterLast()) {

	            if (userCancelled())
	            	 break;

	            
	            currentRow = new DataShortRow(contactCursor);
				phase = Phase.scanning;
		
				
				// A new raw contact id means the previous contact is complete. Its keys must be
				// merged before the per-contact state below is reset.
				if (currentRow.RAW_CONTACT_ID != rowInProgressId)
				{
		
					if (-1 != rowInProgressId) // then merge contact
						mergeContact(rowInProgressId, normalizedKeysForThisContact, contactName, contactAccount);
					
					// All the names are sorted together so this should be the name we want
					String mimeType = currentRow.MIMETYPE;
					contactName = null;
					if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
						contactName = currentRow.DATA1;
					if (null == contactName || 0 == contactName.length())
						contactName = DbUtils.getString(contactCursor, Data.DISPLAY_NAME);
				
					contactAccount = AccountDataFactory.getInstance().getAccountWithAdd(applicationContext,
							DbUtils.getString(contactCursor, RawContacts.ACCOUNT_TYPE)
							, DbUtils.getString(contactCursor, RawContacts.ACCOUNT_NAME)
					);
		
					normalizedKeysForThisContact.clear();
					rowInProgressId = currentRow.RAW_CONTACT_ID;
					
				}
				
					 
				// Runs for every row, including the one that started the contact, so name, email
				// and phone keys all accumulate.
				dupMatcher.addNormalizedKey(normalizedKeysForThisContact, currentRow );
					
				progress++;
					
				publishProgress(progress, PUBLISH_PROGRESS_UPDATE_BAR_ONLY);
	
				if (0 == memLogInc++ % 200)
					logMemory("scanning for duplicate data");
				// Stops when less than about 2,000,000 bytes of heap headroom remain, measured as
				// max minus total memory. PUBLISH_TOO_HUGE is published and whatever was scanned so far
				// is still consolidated.
				if (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()  < 2000000)
				{
					publishProgress(progress, PUBLISH_TOO_HUGE);
					break; // stop scanning any those related data sets
				}
				contactCursor.moveToNext();
			}
			// The last contact has no following row to trigger its merge, so it is merged here.
			// This also covers a cancel or a low-memory break.
			if (-1 != rowInProgressId) // then merge contact
				mergeContact(rowInProgressId, normalizedKeysForThisContact, contactName, contactAccount);
			
		} catch (IllegalStateException ise) {
			Log.e("DCFD", "IllegalStateException in AnalyzeContactsTask", ise);
		}
		finally {
			if (null != contactCursor)
				contactCursor.close();
		}
		
		// We finished scanning all the contacts or we ran out of memory.  Consolidate the
		// partial results.
		phase = Phase.collecting;
		logMemory("before consolidatePoolList");
		consolidatePoolList();
		logMemory("after consolidatePoolList");
		phase = Phase.done;
		
		return null;
	}


	/**
	 * Files the raw id under every key of the contact. contactAccount must be non-null because its
	 * hashCode is stored.
	 */
	private void mergeContact(long currentRawId, ArrayList<String> normalizedKeysForThisContact
			, String contactName, AccountData contactAccount)
	{
		RawMergePool mp;
		for (String k : normalizedKeysForThisContact)
		{
			// loop over email addresses, name variations, etc.  Save all contacts under each name so that when
			// we loop over the contacts, that list will contain the same people.
			mp = rawPoolMap.get(k);
			if (null == mp)
			{
				mp = new RawMergePool(contactName);
				rawPoolMap.put(k, mp);
			}
			// Sometimes the k is duplicated, e.g., if two of the values normalize the same, so check first
			if (!mp.ids.contains(currentRawId))
			{
				mp.ids.add(currentRawId);
				mp.accounts.add(contactAccount.hashCode());
			}
		}		
	}

	/**
	 * Recursively collect the RawMergePool data
	 * @param consolidatedPools
	 * @param target
	 * @param source
	 */
	private void addRecursive(HashMap<Long, RawMergePool> consolidatedPools, RawMergePool target, RawMergePool source)
	{
		// For each id in source, a pool already holding that id (other than target or source) is
		// folded in recursively. Otherwise the id is appended to target and remapped to it.
		// Example: target {1,2}, source {2,3} with 3 mapped to pool {3,4} gives target {1,2,3,4}.
		for (int i=0; i < source.ids.size(); i++)
		{
			RawMergePool linkedPool = consolidatedPools.get(source.ids.get(i));
			if (null != linkedPool && target != linkedPool && source != linkedPool)
				addRecursive(consolidatedPools, target, linkedPool);
			else if (!target.ids.contains(source.ids.get(i)))
			{
				target.ids.add(source.ids.get(i));
				target.accounts.add(source.accounts.get(i));
				consolidatedPools.put(source.ids.get(i), target);
			}
		}
	}
	
	/**
	 * The collected data has a group of contacts for every normalized key hash.  Take 
	 * the raw data and consolidate it into a list of ids
	 */	
	private void consolidatePoolList()
	{
		// Maps each raw contact id to the pool it currently belongs to. Pools that share any id
		// end up folded into one pool.
		HashMap<Long, RawMergePool> consolidatedPools = new HashMap<Long, RawMergePool>(10000);

		this.setMaxProgress(rawPoolMap.size());
		publishProgress(0, PUBLISH_PROGRESS_UPDATE_BAR_ONLY);
		SystemClock.sleep(1000);
		
		int progress=0;
		RawMergePool p;
		logMemory("Before first loop in consolidatePoolList");
		for (Map.Entry<String,RawMergePool> currentEntry : rawPoolMap.entrySet())
		{
			if (userCancelled())
				return; 
			// A key matched by only one contact is not a duplicate, so it is skipped.
			if (1 < currentEntry.getValue().ids.size())
			{

				// Iterates over a copy because addRecursive appends to this same pool's ids.
				for (Long id : new ArrayList<Long>(currentEntry.getValue().ids))
				{
					p = consolidatedPools.get(id);
					if (null != p && p != currentEntry.getValue() )
					{
						addRecursive(consolidatedPools, currentEntry.getValue(), p);
					}
				}

				for (Long id : currentEntry.getValue().ids)
					consolidatedPools.put(id, currentEntry.getValue());
			}
				
			publishProgress(progress++, PUBLISH_PROGRESS_UPDATE_BAR_ONLY);
		}

		logMemory("before second loop in consolidatePoolList");
		// Many ids map to the same pool object. contains filters out repeats by identity, since
		// RawMergePool does not override equals.
		synchronized (collectedPoolList) {
			collectedPoolList.clear();
			for (RawMergePool p2 : consolidatedPools.values())
			{
				if (userCancelled())
					return; 
				if (!collectedPoolList.contains(p2))
					collectedPoolList.add(p2);
			}
		}

		// PUBLISH_PROGRESS_UPDATE_ADAPTER makes onProgressUpdate rebuild the adapter list. A cancel
		// returns earlier and skips this.
		publishProgress(rawPoolMap.size(), PUBLISH_PROGRESS_UPDATE_ADAPTER);

	}

}
