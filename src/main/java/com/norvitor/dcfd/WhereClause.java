package com.norvitor.dcfd;

import java.util.ArrayList;

public class WhereClause {
	public String clauseString = " (1) ";
	public ArrayList<String> params = new ArrayList<String>();

	
	/**
	 * A null name and null type, or the any-account marker, give " (1) ", which matches every row
	 * and needs no parameters.
	 */
	public WhereClause(AccountData accountData, boolean excludeFacebook) {

		// this is passed as a cursor query
		// filter by the account, unless its a null account, in which case
		// we want to
		// match on any account.
		if (accountData.getName() == null && accountData.getType() == null || accountData.isAnyAccount()) {
			clauseString = " (1) ";
		} else if (accountData.getName() == null) {
			clauseString = " (account_name is null and account_type = ?) ";
			params.add(accountData.getType());
		} else if (accountData.getType() == null) {
			clauseString = " (account_name = ? and account_type is null) ";
			params.add(accountData.getName());
		} else {
			// Parameters are added in the same order as the ? marks: name, then type.
			clauseString = " (account_name = ? and account_type = ?) ";
			params.add(accountData.getName());
			params.add(accountData.getType());
		}

	}

	public String getClauseString() {
		return clauseString;
	}

	public String[] getParamArray() {
		// Returns null rather than an empty array when there are no parameters, matching a
		// selection with no ? marks.
		return params.size() == 0 ? null : params.toArray(new String[] { null });
	}

}
