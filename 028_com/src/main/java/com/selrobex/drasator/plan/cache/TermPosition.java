package com.selrobex.drasator.plan.cache;

/**
 * Where a constant sits, given to TermPositionPredicate to decide whether it may be replaced.
 * SUBJECT through GRAPH come only from scans.
 */
public enum TermPosition {
    /**
     * The subject position of a scan.
     */
    SUBJECT,
    /**
     * The predicate position of a scan.
     */
    PREDICATE,
    /**
     * The object position of a scan.
     */
    OBJECT,
    /**
     * The graph position of a scan.
     */
    GRAPH,
    /**
     * If a position is {@code EQUALITY} then a {@link com.selrobex.drasator.plan.filter.expr.Compare} or
     * {@link com.selrobex.drasator.plan.filter.expr.In} is being evaluated for equality.
     */
    EQUALITY,
    /**
     * Any other position.
     */
    OTHER;
}
