package com.selrobex.drasator.reasoning;

/**
 * How the scans of a scope are rewritten by the query rewriter: all the scans of a scope together as one
 * query, or each scan on its own with the rewritings joined afterwards.
 */
public enum RewritingStrategy {
    /**
     * The scans of a scope are rewritten together, as one conjunctive query.
     */
    PER_SCOPE,

    /**
     * Each scan is rewritten on its own and the rewritings are joined.
     */
    PER_PATTERN
}
