package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.drasator.stark.IRI;

import java.util.function.IntFunction;

public abstract class SingleQueryService<T extends ServiceQuery> implements Service {

	/**
	 * Long.MAX_VALUE stands for no limit.
	 */
	public static long NO_RESULT_LIMIT = Long.MAX_VALUE;

    /**
     * Create the query specific to this service.
     *
     * @param iri The IRI of the service being invoked.
     * @param body The body of the query (if any).
     * @return Query for the given service.
     */
    public abstract T createQuery(IRI iri, PlanNode body);

	/**
	 * Create a query specific to this service with a result limit. The default implementation ignores the limit.
	 *
	 * @param iri The IRI of the service being invoked.
	 * @param body The body of the query (if any).
	 * @param resultLimit max results to return or {@link #NO_RESULT_LIMIT} if no limit was specified
	 * @return Query for the given service.
	 */
	public T createQuery(IRI iri, PlanNode body, long resultLimit) {
		return createQuery(iri, body);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public PlanNode translate(IRI iri, PlanNode body, IntFunction<String> varNames, boolean silent) {
        // Uses the two-argument createQuery, so no result limit is passed; varNames is not used.
        return PlanNodes.service().query(createQuery(iri, body)).silent(silent).build();
    }
}
