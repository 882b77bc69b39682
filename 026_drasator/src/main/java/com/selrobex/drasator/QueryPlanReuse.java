package com.selrobex.drasator;

/**
 * <p>Enumeration defining the supported plan reuse modes for the {@link QueryOptions#QUERY_PLAN_REUSE_MODE query.plan.reuse} database option. </p>
 *
 */
public enum QueryPlanReuse {

    /**
     * Always reuse query plans.
     */
    ALWAYS,

    /**
     * Never reuse query plans.
     */
    NEVER,

    /**
     * Reuse query plans based on cardinality at the time of query evaluation. If the cardinalities match, the query plan will be reused.
     */
    CARDINALITY;
}
