/*
 * An ArrayList whose add skips elements already present by equals() but still returns true.
 */
package com.norvitor.dcfd;

import java.util.ArrayList;

public class SelectedAccountList extends ArrayList<AccountData> {

    @Override
    public boolean add(AccountData object) {
        if (!this.contains(object)) {
            return super.add(object);
        } else {
            return true;
        }
    }


}
