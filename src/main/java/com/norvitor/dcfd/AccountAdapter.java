/*
 * Supplies spinner rows for a list of AccountData. The closed spinner uses one of two rows: the
 * stock simple_spinner_item, which shows each item's toString (its name label), or, when titleBar
 * is set, a custom row with an icon and the name. The drop-down uses an account_entry row that
 * shows the icon, the name and the type label, and puts a progress bar in place of the icon for
 * the loading placeholder. Rows only redraw when notifyDataSetChanged is called, which
 * AccountDataFactory does for the adapters registered with it.
 */
package com.norvitor.dcfd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class AccountAdapter extends ArrayAdapter<AccountData> {
    private LayoutInflater inflater;
    /**
     * When true, getView builds the custom icon-and-name row instead of the stock text row.
     */
    private boolean titleBar = false;
    /**
     * Fallback drawable for accounts whose getIcon returns null, such as the loading placeholder.
     */
    private Drawable defaultIcon;

    public AccountAdapter(Context context, boolean titleBar) {
        // Passes the factory's shared list to ArrayAdapter, so accounts the factory's update task
        // adds appear here once the factory notifies this adapter.
        super(context, android.R.layout.simple_spinner_item, AccountDataFactory.getInstance().getAccounts());
        this.titleBar = titleBar;
        defaultIcon = context.getResources().getDrawable(android.R.drawable.ic_menu_search);
        this.setDropDownViewResource(R.layout.account_entry);
        inflater = LayoutInflater.from(context);
    }

    public AccountAdapter(Context context, boolean titleBar, ArrayList<AccountData> accounts) {
        // Uses the caller's list instead of the shared one, so the factory's notifications reach
        // this adapter only if it is registered.
        super(context, android.R.layout.simple_spinner_item, accounts);
        this.titleBar = titleBar;
        defaultIcon = context.getResources().getDrawable(android.R.drawable.ic_menu_search);
        this.setDropDownViewResource(R.layout.account_entry);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (titleBar) {
            LinearLayout layout;

            // if there is no View to reuse, inflate a new one into a fresh layout
            if (convertView == null) {
                // The new LinearLayout is the returned row, and the selected-item layout is
                // inflated into it with attach set to true, so the findViewById calls below search
                // inside that child.
                layout = new LinearLayout(getContext());

                view = layout;
                inflater.inflate(R.layout.account_spinner_selected_item, layout, true);
            }
            else {
                // A recycled row is cast back to the LinearLayout that the branch above built for
                // it.
                layout = (LinearLayout) convertView;
                view = layout;
            }

            AccountData data = getItem(position);

            ImageView accountIcon = (ImageView) layout.findViewById(R.id.accountIcon);
            Drawable icon = data.getIcon();
            if (icon == null) {
                icon = defaultIcon;
            }
            if (icon != null)
                accountIcon.setImageDrawable(icon);

            TextView tv = (TextView) layout.findViewById(R.id.firstAccountLine);
            tv.setText(data.getNameLabel());

        }
        else {
            // Without the title bar, the stock row shows the item's toString, which is its name
            // label.
            view = super.getView(position, convertView, parent);
        }

        return view;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {    	
        	// The parent is passed only for layout params and the row is not attached, because the
        	// spinner attaches it itself.
        	convertView = inflater.inflate(R.layout.account_entry, parent, false);
        }

        TextView firstAccountLine = (TextView) convertView.findViewById(R.id.firstAccountLine);
        TextView secondAccountLine = (TextView) convertView.findViewById(R.id.secondAccountLine);
        ImageView accountIcon = (ImageView) convertView.findViewById(R.id.accountIcon);
        try {
            AccountData accountData = getItem(position);
            // Both visibilities are set on every call because a reused row may have been showing
            // the other kind of account, so the loading placeholder gets the progress bar and
            // every other account gets its icon.
            accountIcon.setVisibility(!accountData.isLoadingAccount() ? View.VISIBLE : View.GONE);
            ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.ProgressBar);
            pb.setVisibility(!accountData.isLoadingAccount() ? View.GONE : View.VISIBLE);
            firstAccountLine.setText(accountData.getNameLabel());
            secondAccountLine.setText(accountData.getTypeLabel());
            Drawable icon = accountData.getIcon();
            if (icon == null) {
                icon = defaultIcon;
            }
            accountIcon.setImageDrawable(icon);
        }
        catch (RuntimeException e) {
            // might get this - just hide it if we can't do the work
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for the loading placeholder keeps it from being picked, while real
        // accounts and the any account stay selectable.
        AccountData accountData = getItem(position);
        if (accountData.isLoadingAccount()) {
            return false;
        }
        else {
            return true;
        }
    }

}
