/*
 * Contract for a mapping a query predicate may match: bindQuery turns a subject, predicate and
 * object pattern into a relational query, or empty when the pattern cannot bind. Candidates are
 * mutually comparable.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.virtual.vega.AbstractRelQuery;
import com.selrobex.drasator.virtual.vega.ClassOrder;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;

import java.util.Optional;

public interface MappingCandidate extends Comparable<MappingCandidate>, ClassOrder {
    enum Implementations {
        CONSTANT,
        VARIABLE;
    }

    Optional<? extends RelQuery> bindQuery(RelBuilderContext theRelBldCtx, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject);

    /**
     * Gives the caller a thread-local copy of the triples map's query, which must be an
     * AbstractRelQuery.
     */
    static RelQuery getThreadLocal(RelBuilderContext theRelBldCtx, TriplesMap theTriplesMap) {
        return ((AbstractRelQuery) theTriplesMap.getQuery()).toThreadLocalQuery(theRelBldCtx, theRelBldCtx::toLocalRelNode);
    }
}
