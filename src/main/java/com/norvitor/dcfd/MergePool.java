/*
 * Groups raw contacts that may be duplicates under one display name, tracks which are selected and
 * which one is primary, and orders pools for display. The contact list is created by the first
 * addContactToPool call, and every other member that locks or reads it needs that call to have
 * happened first. Reads and updates of the list lock on the list itself, the same monitor the
 * merge task holds while it iterates a pool.
 */
package com.norvitor.dcfd;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MergePool implements Comparable<MergePool> {

    private ArrayList<MergedContact> contactsInPool;
    private String displayName;

    public ConcurrentHashMap<String, Boolean> reasons = new ConcurrentHashMap<String, Boolean>();

    private boolean fullyPopulated = false;

    public int compareTo(MergePool mergePool) {
        int ret;
        // A pool with a null name sorts before any named pool; two unnamed pools are equal.
        if (displayName == null) {
            ret = mergePool.getDisplayName() == null ? 0 : -1;
        } else if (mergePool.getDisplayName() == null) {
            ret = 1;
        } else {
            // Larger pools sort first: if this pool has 2 contacts and the other has 3, the result
            // is 3 - 2 = 1, so this one comes after. Pools of equal size fall back to ascending
            // name order.
            ret = mergePool.contactsInPool.size() - contactsInPool.size();
            if (ret == 0) {
                ret = displayName.compareTo(mergePool.getDisplayName());
            }
        }
        return ret;
    }

    public long getFirstId() {
        // Returns the first contact added; an empty pool makes get(0) throw.
        return contactsInPool.get(0).rawId;
    }

    /**
     * Returns the first contact that is both selected and primary, or null if none qualifies; the
     * merge task skips a pool whose primary is null.
     */
    public MergedContact getPrimary() {
        synchronized(contactsInPool) {
            for (MergedContact mc : contactsInPool) {
                if (mc.isSelected() && mc.isPrimary()) {
                    return mc;
                }
            }
        }

        return null;
    }

    public void setPrimary(MergedContact primary) {
        synchronized(contactsInPool) {
            // select one if necessary
            for (MergedContact mc : contactsInPool) {
                // With a null argument, the first selected contact becomes the primary. For
                // contacts A (unselected), B and C (both selected), A is cleared, B is marked
                // primary and C is cleared. If no contact is selected, all are cleared.
                if (primary == null) if (mc.isSelected()) primary = mc;
                // Matching is by rawId, so passing a different instance with the same rawId still
                // marks the pooled one.
                mc.setPrimary(primary != null && mc.rawId == primary.rawId);
            }
        }
    }

    public MergedContact addContactToPool(MergedContact mc) {
        if (contactsInPool == null) contactsInPool = new ArrayList<MergedContact>();
        synchronized(contactsInPool) {
            // indexOf relies on MergedContact.equals, which compares only rawId. On a duplicate,
            // the already pooled instance is returned, so callers should keep the return value
            // rather than their argument.
            int i = contactsInPool.indexOf(mc);
            if (-1 == i) {
                contactsInPool.add(mc);
            } else {
                mc = contactsInPool.get(i);
            }
        }

        return mc;
    }

    public boolean contains(MergedContact mcToFind) {
        boolean found = false;
        synchronized(contactsInPool) {
            for (MergedContact mc : contactsInPool) {
                if (mc.rawId == mcToFind.rawId) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public MergePool(String displayName) {
        this.displayName = displayName;
    }

    public ArrayList<MergedContact> getContactsInPool() {
        return contactsInPool;
    }

    public MergedContact getMergedContactById(long id) {
        synchronized(contactsInPool) {
            for (MergedContact mc : contactsInPool) {
                if (id == mc.rawId) {
                    return mc;
                }
            }
        }
        return null;
    }

    public String getIdListAsString() {
        final StringBuffer buf = new StringBuffer();
        synchronized(contactsInPool) {
            for (MergedContact mc : contactsInPool) {
                // A comma goes before every id except the first, so rawIds 5 and 9 give "5,9".
                if (buf.length() != 0) buf.append(',');
                buf.append(mc.rawId);
            }
        }

        return buf.toString();
    }

    public boolean isFullyPopulated() {
        return fullyPopulated;
    }

    public void setFullyPopulated(boolean fullyPopulated) {
        this.fullyPopulated = fullyPopulated;
    }

    @Override
    public String toString() {
        String cip = getIdListAsString();

        return "MergePool " +
                hashCode() +
                " {" +
                "displayName='" + displayName + '\'' +
                ", contactsInPool= [" + cip + "]" +
                '}';
    }
}
