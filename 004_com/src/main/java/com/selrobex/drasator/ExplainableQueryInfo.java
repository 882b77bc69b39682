/*
 * Adds a query plan to the query details, produced on demand by a supplier instead of being stored
 * as text. The supplier field is transient, so Java serialization does not write it.
 */
package com.selrobex.drasator;

import com.google.common.base.MoreObjects;

import java.util.function.Supplier;

public class ExplainableQueryInfo extends DefaultQueryInfo {

	private static final String NA = "N/A";
	private final transient Supplier<String> mPlan;

	public ExplainableQueryInfo(String theKernelID, String theID, String theQuery, String theDB, String theUser, boolean theReasoningFlag,
			long theStartTime, long theEndTime, long theTimeout, Status theStatus, Supplier<String> thePlan) {
		super(theKernelID, theID, theQuery, theDB, theUser, theReasoningFlag, theStartTime, theEndTime, theTimeout, theStatus);
		mPlan = thePlan;
	}

	public String getPlan() {
		// The supplier runs again on every call, and a null plan is reported as "N/A".
		return MoreObjects.firstNonNull(mPlan.get(), NA);
	}
}
