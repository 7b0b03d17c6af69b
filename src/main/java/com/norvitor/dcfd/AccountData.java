/*
 * Describes one contacts account for display, resolving a name label, a type label and an icon in
 * the constructor. These come from the matching system account authenticator, or, when none
 * matches the type, from the app's own resources: for the any entry, the loading placeholder,
 * phone-local storage, SIM, skype, or a generic fallback. Equality and hashing use only name and
 * type, so two instances built for the same account count as duplicates in lists and sets.
 * compareTo gives the list order the adapters show, with the any account first and the loading
 * placeholder last.
 */
package com.norvitor.dcfd;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class AccountData implements Comparable<AccountData>{
    /**
     * The factory uses these marker strings as both name and type for its any entry and its
     * loading placeholder.
     */
    public static final String COM_NORVITOR_ANY = "com.norvitor.dcfd.any";
    public static final String COM_NORVITOR_LOADING = "com.norvitor.dcfd.loading";
    public static final String FACEBOOK_ACCOUNT_TYPE = "com.htc.socialnetwork.facebook";
    private String name;
    private String type;
    private CharSequence typeLabel;
    private String nameLabel;
    private Drawable icon;
    /**
     * Set only in the generic fallback branch, where a stock contact picture stands in for a real
     * icon.
     */
    private boolean noIcon;
    /**
     * True only when a registered authenticator matched the type.
     */
    private boolean isSynced = false;
    /**
     * Translucent copy of icon, built and cached on the first getIconDim call.
     */
    private Drawable iconDim;

    public AccountData(Context context, String name, String type) {
        this.name = name;
        this.type = type;

        // Starts as the raw account name, and the special-case branches below overwrite it.
        nameLabel = this.name;
        AccountManager manager = AccountManager.get(context);
        AuthenticatorDescription[] dictionary = manager.getAuthenticatorTypes();
        // A type matched among the registered authenticators takes precedence over every special
        // case below.
        AuthenticatorDescription auth = getAuthenticatorDescription(type, dictionary);
        if (auth != null) {
            isSynced = true;
            this.type = auth.type;
            String packageName = auth.packageName;
            PackageManager pm = context.getPackageManager();
            // A zero labelId leaves the type label empty, and a non-zero id whose text cannot be
            // loaded falls back to the raw type string.
            if (auth.labelId != 0) {
                typeLabel = pm.getText(packageName, auth.labelId, null);
                if (typeLabel == null) {
                    typeLabel = this.type;
                }
            }
            else {
                typeLabel = "";
            }

            // A zero iconId falls back to the platform's default app icon, and a non-zero id that
            // fails to load leaves icon null, which the adapters replace with their default icon.
            if (auth.iconId != 0) {
                icon = pm.getDrawable(packageName, auth.iconId, null);
                if (icon == null) {
                    Log.e("DCFD", "IconID provided, but drawable not found");
                }
            }
            else {
                icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            }
        }
        else if (isAnyAccount()) {
            nameLabel = context.getResources().getString(R.string.account_any_name_label);
            typeLabel = context.getResources().getString(R.string.account_any_type_label);
            icon = context.getResources().getDrawable(R.drawable.any_acount_icon);
        }
        else if (isLoadingAccount()) {
            nameLabel = context.getResources().getString(R.string.account_loading_name_label);
            typeLabel = context.getResources().getString(R.string.account_loading_type_label);
            icon = null;
        }
        else if (type == null || name == null || type.contains("phone") || name.contains("phone") || type.contains("pcsc")) {
            nameLabel = context.getResources().getString(R.string.account_phone_name_label);
            typeLabel = context.getResources().getString(R.string.account_phone_type_label);
            icon = context.getResources().getDrawable(R.drawable.call_contact);
        }
        else if(type != null && type.contains("vnd.sec.contact.sim")) {
        	nameLabel = context.getResources().getString(R.string.account_sim_name_label);
            typeLabel = context.getResources().getString(R.string.account_sim_type_label);
        	icon = context.getResources().getDrawable(R.drawable.sim_icon);
        }
        else if(type != null && type.contains("skype")) {
        	icon = context.getResources().getDrawable(R.drawable.skype_icon);
        }
        else {
            // Accounts of any other unmatched type get a stock contact picture and are flagged by
            // hasNoIcon.
            icon = context.getResources().getDrawable(R.drawable.ic_contact_picture_2);
            noIcon = true;
        }
    }

    public boolean isAnyAccount() {
        return (type != null && type.equals(COM_NORVITOR_ANY));
    }

    public boolean isLoadingAccount() {
        return (type != null && type.equals(COM_NORVITOR_LOADING));
    }

    public boolean isNullAccount() {
        return name == null || type == null;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public boolean isFacebook() {
        return type != null && FACEBOOK_ACCOUNT_TYPE.equalsIgnoreCase(type);
    }

    /**
     * Returns the first authenticator whose type equals the given one, or null if none does, which
     * includes every case where type is null.
     */
    private AuthenticatorDescription getAuthenticatorDescription(String type, AuthenticatorDescription[] dictionary) {
        for (AuthenticatorDescription desc: dictionary) {
            if (desc.type.equals(type))
                return desc;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getNameLabel() {
        return nameLabel;
    }

    public String getType() {
        return type;
    }

    public CharSequence getTypeLabel() {
        return typeLabel;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean hasNoIcon() {
        return noIcon;
    }

    /**
     * Copies the icon's bitmap into a mutable ARGB_8888 bitmap and draws it at alpha 0x88, which
     * is 136 of 255 or about half opacity. The icon must be a non-null BitmapDrawable, otherwise
     * the cast or getBitmap fails.
     */
    public Drawable getIconDim() {
        if (iconDim == null) {
            Bitmap bOriginal = ((BitmapDrawable) icon).getBitmap();
            Bitmap bMutable = bOriginal.copy(Bitmap.Config.ARGB_8888, true);
            iconDim = new BitmapDrawable(bMutable);
            iconDim.setAlpha(0x88);
        }
        return iconDim;
    }

    @Override
    public String toString() {
        // The stock spinner row in AccountAdapter displays this label.
        return nameLabel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountData that = (AccountData) o;

        // Only name and type are compared, so labels, icon and sync state play no part, and
        // hashCode uses the same two fields.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Computed as 31 times the name hash plus the type hash, for example 0 when both are null;
        // the factory's getAccountByHash looks accounts up by this value.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    /* Sorts the "any" account first and the loading pseudo account last for the UI */
    @Override
    public int compareTo(AccountData o) {
        // Defaults to 1 so that this account sorts after o whenever o is the any account.
        int out = 1;

        if (!o.isAnyAccount()) {
            if (isAnyAccount())
                out =  -1;
            else if (o.isLoadingAccount())
                out = -1;
            else if (isLoadingAccount())
                out =  1;
            else {
                // Real accounts sort by display label ignoring case, so "bob" comes before
                // "Carol".
                out = getNameLabel().compareToIgnoreCase(o.getNameLabel());
            }
        }

        return out;
    }
}
