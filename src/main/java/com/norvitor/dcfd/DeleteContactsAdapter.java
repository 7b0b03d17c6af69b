/*
 * Backs the activity's contact list as an expandable tree: each group row is a contact from the
 * group cursor, and each child is one of its raw contacts. Group rows toggle expansion on click
 * and carry a checkbox whose state lives in a shared set of contact ids, so ticks survive view
 * recycling, and the activity refreshes its buttons after each change. Child cursors are queried
 * per contact and narrowed to the activity's current account when a specific one is chosen. Each
 * child view shows the account's label and icon, dimmed for other accounts, above a table of the
 * raw contact's data rows.
 */
package com.norvitor.dcfd;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.MessageFormat;

public abstract class DeleteContactsAdapter extends SimpleCursorTreeAdapter {
    /**
     * The same set the constructor received, shared with its owner; this adapter adds and removes
     * contact ids in it as boxes are ticked.
     */
    private ConcurrentHashSet<Long> checkedState;

    public DeleteContactsAdapter(DeleterActivity activity, Cursor groupCursor,
                                 int groupLayout,
                                 String[] groupFrom, int[] groupTo, int childLayout,
                                 String[] childrenFrom, int[] childrenTo,
                                 ConcurrentHashSet<Long> checkedState) {
        super(activity, groupCursor, groupLayout, groupFrom, groupTo, childLayout,
                childrenFrom, childrenTo);
        this.checkedState = checkedState;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // super binds the group layout; the cast requires that layout's root to be a
        // RelativeLayout.
        RelativeLayout v = (RelativeLayout) super.getGroupView(groupPosition, isExpanded, convertView, parent);
        final ExpandableListView elv = getActivity().getExpandableListView();
        // Clicking anywhere on the row toggles this group between expanded and collapsed.
        v.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        if (elv.isGroupExpanded(groupPosition))
                            elv.collapseGroup(groupPosition);
                        else
                            elv.expandGroup(groupPosition);
                    }
                });

        // Reads the name and id from the group cursor at its current position, which must be this
        // group's row for the label and checkbox to match.
        Cursor c = getCursor();
        final String name = DbUtils.getString(c, Contacts.DISPLAY_NAME);
        final Long contactId = DbUtils.getLong(c, Contacts._ID);
        CheckBox cb = (CheckBox) v.findViewById(android.R.id.checkbox);
        // Set on every bind, because a recycled view may still show another contact's tick.
        cb.setChecked(checkedState.contains(contactId));
        if (cb != null) {
            cb.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("DCFD", "checkbox touched for contact id = " + String.valueOf(contactId));
                            // Toggles membership, then re-syncs the box from the set so the two
                            // agree, and lets the activity update its buttons for the new
                            // selection.
                            if (checkedState.contains(contactId)) {
                                Log.d("DCFD", "removing " + String.valueOf(contactId) + " from checkedState");
                                checkedState.remove(contactId);
                            } else {
                                Log.d("DCFD", "adding " + String.valueOf(contactId) + " to checkedState");
                                checkedState.add(contactId);
                            }
                            CheckBox cbDummy = (CheckBox) v;
                            cbDummy.setChecked(checkedState.contains(contactId));
                            getActivity().enableButtons();
                        }
                    });
        }

        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        // Marks the activity's current search text within the display name.
        tv.setText(ContactDataFormatter.highlightSearchText(name, getActivity().currentSearchText, null));
        return v;
    }

    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // With no current account or the any-account choice, every raw contact of this contact is
        // listed; otherwise the account filter is added.
        long contactId = DbUtils.getLong(groupCursor, Contacts._ID);
        String[] fields = new String[]{
                RawContacts._ID,
                RawContacts.ACCOUNT_NAME,
                RawContacts.ACCOUNT_TYPE,
                RawContacts.SOURCE_ID,
                RawContacts.DELETED
        };
        Cursor childrenCursor = null;
        AccountData ad = getActivity().currentAccount;
        if (ad == null || ad.isAnyAccount()) {
            childrenCursor = getCursorWithHoneycombHack(
                    RawContacts.CONTENT_URI,
                    fields,
                    RawContacts.CONTACT_ID + "=?",
                    new String[]{Long.toString(contactId)},
                    null);
        } else {
            boolean excludeFacebook = getActivity().excludeFacebook();
            WhereClause where = new WhereClause(ad, excludeFacebook);
            where.params.add(Long.toString(contactId));
            childrenCursor = getCursorWithHoneycombHack(
                    RawContacts.CONTENT_URI,
                    fields,
                    where.getClauseString() + " and " + RawContacts.CONTACT_ID + "=? ",
                    where.getParamArray(),
                    null);
        }

        return childrenCursor;
    }

    private Cursor getCursorWithHoneycombHack(Uri uri, String[] fields, String where, String[] params,
                                              String sortOrder) {
        Cursor childrenCursor = null;
        // Below API level 11, managedQuery ties the cursor to the activity's lifecycle; from 11
        // on, the resolver is queried directly.
        if (Build.VERSION.SDK_INT < 11) {
            childrenCursor = getActivity().managedQuery(uri, fields,
                    where,
                    params,
                    sortOrder);
        } else {
            ContentResolver cr = getActivity().getContentResolver();
            childrenCursor = cr.query(uri, fields,
                    where,
                    params,
                    sortOrder);
        }
        return childrenCursor;
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        View v = null;
        // A recycled view is bound through super; a new one is inflated from raw_contact_item
        // directly, with no parent.
        if (convertView != null) {
            v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        } else {
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            v = mInflater.inflate(R.layout.raw_contact_item, null);
        }

        // getChild gives the child cursor positioned on this raw contact; getGroupId and
        // getChildId give the contact id and the raw contact id.
        Cursor c = getChild(groupPosition, childPosition);
        final long contactId = getGroupId(groupPosition);
        final long id = getChildId(groupPosition, childPosition);

        String accountName = DbUtils.getString(c, RawContacts.ACCOUNT_NAME);
        String accountType = DbUtils.getString(c, RawContacts.ACCOUNT_TYPE);
        Drawable icon = getActivity().getResources().getDrawable(R.drawable.call_contact);
        // Looks up the account for this raw contact's type and name; its type and name labels fill
        // the first two arguments of the description format, which differs for accounts without an
        // icon.
        AccountData acct = AccountDataFactory.getInstance().getAccountWithAdd(getActivity(),
                accountType, accountName);
        String descriptionFormat = getActivity().getResources().getString(
                acct.hasNoIcon() ? R.string.account_description_unknown : R.string.account_description_known);
        String accountDescription = MessageFormat.format(descriptionFormat,
                acct.getTypeLabel(), acct.getNameLabel());
        Drawable accountIcon = acct.getIcon();
        TextView tv = (TextView) v.findViewById(R.id.AccountNameAndType);
        tv.setText(accountDescription);
        ImageView iv = (ImageView) v.findViewById(R.id.AccountIcon);
        iv.setImageDrawable(accountIcon);

        int textColor = Color.WHITE;
        // Dims only when a specific account is selected and this raw contact belongs to a
        // different one; alpha 136 of 255 is white at about 53% opacity.
        if (getActivity().currentAccount != null
                && !getActivity().currentAccount.isAnyAccount()
                && !getActivity().currentAccount.equals(acct)) {
            textColor = Color.argb(136, 255, 255, 255);
            iv.setImageDrawable(acct.getIconDim());
        }
        tv.setTextColor(textColor);


        Cursor contactData = null;
        // The raw contact's data rows are queried on each bind and closed in finally, even if
        // formatting throws.
        try {
            // names first, then organizations, then everything else
            contactData = getActivity().getContentResolver().query(Data.CONTENT_URI,
                    ContactDataFormatter.REQUIRED_COLUMNS,
                    Data.RAW_CONTACT_ID + "=?",
                    new String[]{Long.toString(id)},
                    "raw_contact_id, " + ContactDataFormatter.SORT_ORDER_CLAUSE_NAME_FIRST);
            if (contactData != null) {
                TableLayout table = (TableLayout) v.findViewById(R.id.ContactData);
                ContactDataFormatter.formatAllRowsToTable(contactData, table, textColor,
                        getActivity().getResources(),
                        getActivity().currentSearchText);

            }
        } finally {
            if (contactData != null)
                contactData.close();
        }

        // When isPaid holds, the view gets the EditDeleteContextMenu for this raw contact id, with
        // both boolean options set.
        if (getActivity().isPaid())
            EditDeleteContextMenu.addContextMenu(v, id, true, true,
                    new EditDeleteContextMenu.OnContactDeleteListener() {
                        public void onContactDeleteListener(long rawContactId) {
                            // uncheck the contact this raw contact belongs to
                            checkedState.remove(contactId);
                            // Refreshes the activity's buttons after the selection shrinks.
                            getActivity().enableButtons();
                        }
                    });

        return v;
    }

    /**
     * Supplies the owning activity; the list view, search text, current account, resources, paid
     * state and button updates are all reached through it.
     */
    public abstract DeleterActivity getActivity();
}
