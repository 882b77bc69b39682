package com.selrobex.drasator;

import com.selrobex.drasator.plan.Plan;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * A {@link com.selrobex.drasator.QueryInfo} instance which contains an optional {@link com.selrobex.drasator.plan.Plan plan} for the running query.
 */
public final class QueryInfoWithPlan extends ExplainableQueryInfo {

    /**
     * Fixed so that serialized forms stay compatible while the class shape is unchanged.
     */
    public static final long serialVersionUID = -1290465745625343615L;

    /**
     * Transient: the plan is not serialized, so hasPlan() is false on a deserialized copy.
     */
    private final transient Plan mPlan;

    /**
     * Transient like the plan. The explainer is held only in memory, in the instance that created
     * it.
     */
    private final transient Supplier<String> mExplainer;

    /**
     * Create a {@link com.selrobex.drasator.QueryInfoWithPlan} instance with the specified values. {@code theExplainer}
     * must not be null.
     *
     * @param theKernelID          the kernel ID
     * @param theID                the query ID
     * @param theQueryType         the query type
     * @param theQuery             the query string
     * @param theDatabase          the database name
     * @param theUser              the user name
     * @param theReasoningSchema   the reasoning schema
     * @param theStartTime         the start time
     * @param theEndTime           the end time
     * @param theTimeout           the timeout
     * @param theStatus            the query status
     * @param thePlan              the plan
     * @param theExplainer         the supplier of the rendered plan explanation
     */
    QueryInfoWithPlan(final String theKernelID,
                             final String theID,
                             final String theQueryType,
                             final String theQuery,
                             final String theDatabase,
                             final String theUser,
                             final String theReasoningSchema,
                             final long theStartTime,
                             final long theEndTime,
                             final long theTimeout,
                             final QueryInfo.Status theStatus,
                             final Plan thePlan,
                             final Supplier<String> theExplainer) {
        super(theKernelID, theID, theQueryType, theQuery, theDatabase, theUser, theReasoningSchema, theStartTime, theEndTime, 0L, theTimeout, theStatus, theExplainer);

        // This check runs only when assertions are enabled. Callers must pass a non-null explainer
        // either way.
        assert theExplainer != null;

        mPlan = thePlan;
        mExplainer = theExplainer;
    }

    /**
     * Return true if the plan is available, false otherwise
     *
     * @return true if the plan is available
     */
    public boolean hasPlan() {
        // True only if a plan was given at construction. The rendered plan comes from the
        // explainer and does not depend on this.
        return mPlan != null;
    }

    /**
     * Return an explanation of the query, if one is available
     *
     * @return an explanation of the query
     */
    @Override
    public Optional<String> getRenderedPlan() {
        // The explainer, when present, is called on every request. A null result gives an empty Optional.
        return mExplainer == null ? Optional.empty() : Optional.ofNullable(mExplainer.get());
    }

    /**
     * Return the plan for this query
     *
     * @return the plan
     */
    public Optional<Plan> plan() {
        return Optional.ofNullable(mPlan);
    }
}
