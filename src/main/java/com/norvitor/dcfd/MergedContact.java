/*
 * Represents one raw contact within a merge pool, holding its selection and primary flags and its
 * account. Equality and hashing rest on rawId alone, so two instances with the same rawId count as
 * the same contact in lists and maps.
 */
package com.norvitor.dcfd;

public class MergedContact {

    private boolean isSelected = false;
    private boolean isPrimary = false;
    public long rawId;

    private AccountData account;

    public MergedContact(long rawId) {
        this.rawId = rawId;
    }
    
    public MergedContact(long rawId, AccountData account) {
        this.rawId = rawId;
        this.account = account;
    }

    public MergedContact(long rawId, String mimeType, AccountData account) {
        this.rawId = rawId;
        this.account = account;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    public AccountData getAccount() {
        return account;
    }

    public void setAccount(AccountData account) {
        this.account = account;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MergedContact that = (MergedContact) o;

        // Flags and account are ignored, so a selected and an unselected instance with the same
        // rawId are equal.
        return this.rawId == that.rawId;

    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of rawId into the low 32, which keeps equal rawIds hashing alike.
        return (int) (rawId ^ (rawId >>> 32));
    }

    @Override
    public String toString() {
        return "MergedContact{" +
                "rawId=" + rawId +
                '}';
    }
}
