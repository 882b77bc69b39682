package com.selrobex.drasator;

import com.google.common.base.MoreObjects;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * <p>An extension of the {@link QueryInfo} containing a {@link Supplier} of a rendered
 * plan. The supplier is <strong>NOT</strong> transmitted across the wire as part of {@link QueryInfo}
 * instances. Instead, it is intended for local usage of {@link QueryInfo} instances that are meant to
 * create a rendered query plan on-the-fly.</p>
 */
public class ExplainableQueryInfo extends DefaultQueryInfo {

    public static final long serialVersionUID = -8290465745625343612L;

    public static final String NA = "N/A";

    /**
     * Transient, so it is null after deserialization, and hasPlan then returns false.
     */
    private final transient Supplier<String> mPlan;

    public ExplainableQueryInfo(final String theKernelID,
                                final String theID,
                                final String theQueryType,
                                final String theQuery,
                                final String theDB,
                                final String theUser,
                                final String theReasoningSchema,
                                final long theStartTime,
                                final long theEndTime,
                                final long theTimeout,
                                final Status theStatus,
                                Supplier<String> thePlan) {
        super(theKernelID,
              theID,
              theQueryType,
              theQuery,
              theDB,
              theUser,
              theReasoningSchema,
              theStartTime,
              theEndTime,
              theTimeout,
              theStatus);

        // A null supplier is replaced by one that yields NA, which hasPlan treats as having no
        // plan.
        mPlan = MoreObjects.firstNonNull(thePlan, () -> NA);
    }

    /**
     * Calls the supplier once in hasPlan and again to build the result, so the plan may be
     * rendered twice.
     */
    @Override
    public Optional<String> getRenderedPlan() {
        if (hasPlan()) {
            return Optional.of(mPlan.get());
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * Invokes the supplier, so this check costs as much as rendering the plan.
     */
    public boolean hasPlan() {
        return mPlan != null && !NA.equals(mPlan.get());
    }
}
