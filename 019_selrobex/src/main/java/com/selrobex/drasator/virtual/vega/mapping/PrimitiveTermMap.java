/*
 * Term maps that map a single term, with a kind list, ordering, and matching against query terms.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.virtual.vega.ClassOrder;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.drasator.stark.Value;

import java.util.function.UnaryOperator;

public interface PrimitiveTermMap extends TermMap, ClassOrder, Comparable<PrimitiveTermMap> {

    enum Implementations {
        COLUMN, CONSTANT, REFERENCING, STATEMENT, TEMPLATE
    }

    /**
     * A variable query term matches any map. A constant matches only if the map can produce its
     * value.
     */
    default boolean unifies(QueryTerm t) {
        if (t.isVariable()) {
            return true;
        } else {
            return unifies(t.getValue().value());
        }
    }

    boolean unifies(Value value);

    @Override
    PrimitiveTermMap mapFieldRefs(UnaryOperator<FieldRef> fieldRefMapper);
}
