package com.selrobex.drasator;

import com.google.common.base.MoreObjects;

import java.util.function.Supplier;

/**
 * An query info for a query which can be explained.
 *
 */
public class ExplainableQueryInfo extends DefaultQueryInfo {

    public static final long serialVersionUID = -8290465745625343612L;

    private static final String NA = "N/A";

    /**
     * Transient: the plan is not serialized and is null after deserialization.
     */
    private final transient Supplier<String> mPlan;

    /**
     * Constructor.
     * @param theKernelID
     * @param theID
     * @param theQuery
     * @param theDB
     * @param theUser
     * @param theReasoningSchema
     * @param theStartTime
     * @param theEndTime
     * @param theTimeout
     * @param theStatus
     * @param thePlan
     */
    public ExplainableQueryInfo(String theKernelID, String theID, String theQuery, String theDB, String theUser, String theReasoningSchema, long theStartTime, long theEndTime, long theTimeout, QueryInfo.Status theStatus, Supplier<String> thePlan) {
        super(theKernelID, theID, "SPARQL", theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, theTimeout, theStatus);
        // A null supplier is replaced by one that yields "N/A".
        mPlan = MoreObjects.firstNonNull(thePlan, () -> NA);
    }

    /**
     * Returns {@code true} if this {@code ExplainableQueryInfo} has a executionPlan, {@code false} otherwise.
     * @return {@code true} if this {@code ExplainableQueryInfo} has a executionPlan, {@code false} otherwise.
     */
    public boolean hasPlan() {
        // Each call invokes the supplier. A null field, as after deserialization, or a plan text
        // of exactly "N/A" counts as no plan.
        return mPlan != null && !NA.equals(mPlan.get());
    }

    /**
     * Return the executionPlan
     * @return the executionPlan
     */
    public String getPlan() {
        // A supplier returning null yields "N/A".
        return mPlan == null ? NA : MoreObjects.firstNonNull(mPlan.get(), NA);
    }
}
