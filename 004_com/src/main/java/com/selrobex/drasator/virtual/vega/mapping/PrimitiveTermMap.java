package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.virtual.vega.ClassOrder;
import com.drasator.stark.Value;

/**
 * Term maps are ordered first by their ClassOrder and then by each implementation's own
 * comparison.
 */
public interface PrimitiveTermMap extends TermMap, ClassOrder, Comparable<PrimitiveTermMap> {

    /**
     * Returns {@code true} if this term map can unify with the given term.
     *
     * @param t a term
     * @return {@code true} if this unifies with the term
     */
    default boolean unifies(QueryTerm t) {
        // A variable unifies with any term map, so only a concrete value is checked.
        return t.isVariable() || unifies(t.getValue().value());
    }

    /**
     * Returns {@code true} if this term map can unify with the given value.
     *
     * @param theValue a value
     * @return {@code true} if this unifies with the value
     */
    boolean unifies(final Value theValue);
}
