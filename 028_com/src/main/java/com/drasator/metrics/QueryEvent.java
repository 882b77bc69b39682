package com.drasator.metrics;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.plan.Plan;

/**
 * A finished query as the metrics see it: its {@link QueryInfo} with the plan it ran and its kind.
 */
public interface QueryEvent extends QueryInfo {

    /**
     * The plan of the query; null when it is not known.
     */
    Plan plan();

    /**
     * The kind of the query (select, construct, update, ...).
     */
    SPARQLUtil.QueryType type();
}
