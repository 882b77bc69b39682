/*
 * Extends the default query record with a plan that is rendered on demand and a read-only metadata
 * map. If no plan supplier is given, one that yields the N/A marker is used instead, so a plan is
 * reported only when the supplier yields some other text. The shorter constructor passes an empty
 * metadata map to the full one.
 */
package com.selrobex.drasator;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * An extended {@link QueryInfo} that may contain a rendered query plan.
 *
 */
public class ExplainableQueryInfo extends DefaultQueryInfo {

	public static final long serialVersionUID = -8290465745625343612L;

	/**
	 * Plan text that means no plan is available. hasPlan compares the supplier's output to this
	 * text.
	 */
	public static final String NA = "N/A";

    /**
	 * A supplier of the query's rendered plan; it is not serialized with this object.
	 */
	private final transient Supplier<String> mPlan;

	public ExplainableQueryInfo(final String theKernelID, final String theID, final String theQueryType, final String theQuery, final String theDB,
	                            final String theUser, final String theReasoningType, final long theStartTime, final long theEndTime, final long thePreExecutionTime,
	                            final long theTimeout, final Status theStatus, final Supplier<String> thePlan) {
		// Delegates with an empty metadata map, so a caller that has no metadata still gets a
		// non-null map.
		this(theKernelID, theID, theQueryType, theQuery, theDB, theUser, theReasoningType, theStartTime, theEndTime, thePreExecutionTime, theTimeout,
			 theStatus, thePlan, Collections.emptyMap());
	}

	public ExplainableQueryInfo(final String theKernelID, final String theID, final String theQueryType, final String theQuery, final String theDB,
	                            final String theUser, final String theReasoningType, final long theStartTime, final long theEndTime, final long thePreExecutionTime,
	                            final long theTimeout, final Status theStatus, final Supplier<String> thePlan,
	                            final Map<QueryMetadataKey, String> theMetadata) {
		super(theKernelID, theID, theQueryType, theQuery, theDB, theUser, theReasoningType, theStartTime, theEndTime, thePreExecutionTime, theTimeout, theStatus);
		// A null supplier is replaced by one returning NA, so hasPlan reports false for it instead
		// of failing.
		mPlan = MoreObjects.firstNonNull(thePlan, () -> NA);
		// Wraps the caller's map in a read-only view, and a null map becomes the empty map.
		mMetadata = theMetadata != null ? Collections.unmodifiableMap(theMetadata) : Collections.emptyMap();
	}

	public boolean hasPlan() {
		// mPlan is transient, so after deserialization it is null and this check makes the result
		// false. Otherwise the supplier is invoked, and each call renders the plan again.
		return mPlan != null && !NA.equals(mPlan.get());
	}

    @Override
    public Optional<String> getRenderedPlan() {
        // The supplier is called once in hasPlan and again below, so it must return the same text
        // on both calls.
        if (hasPlan()) {
            return Optional.of(mPlan.get());
        }
        else {
            return Optional.empty();
        }
    }
}
