/*
 * Registers a long-press menu on one view for one raw contact, offering edit, delete or both as
 * the flags allow. The menu is rebuilt on each long press, and each item's handler holds the raw
 * contact's URI and the view's context.
 */
package com.norvitor.dcfd;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

/**
 * Long-press menu of one raw contact: edit it in the contacts app, or delete it.
 */
public class EditDeleteContextMenu {

	/**
	 * The method name is kept as the interface declares it.
	 */
	public interface OnContactDeleteListener {
		/**
		 * Called after the raw contact was deleted.
		 */
		void onContactDeleteListener(long rawContactId);
	}

	/**
	 * Replaces any earlier context-menu listener on the view, so each view carries the menu of one
	 * raw contact only.
	 */
	public static void addContextMenu(View view, final long rawContactId, final boolean allowEdit,
			final boolean allowDelete, final OnContactDeleteListener listener) {
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				final Context context = v.getContext();
				final Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);

				if (allowEdit) {
					menu.add(R.string.edit_contact).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							Intent intent = new Intent(Intent.ACTION_EDIT, uri);
							// Starts the editor only when some activity resolves the edit intent;
							// otherwise a toast says so, and nothing throws.
							if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
								context.startActivity(intent);
							else
								Toast.makeText(context, R.string.content_menu_not_available, Toast.LENGTH_LONG).show();
							return true;
						}
					});
				}

				if (allowDelete) {
					menu.add(R.string.delete_contact).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// The delete runs straight on the content resolver, with no
							// confirmation, before the listener hears of it.
							context.getContentResolver().delete(uri, null, null);
							if (listener != null)
								listener.onContactDeleteListener(rawContactId);
							return true;
						}
					});
				}
			}
		});
	}
}
