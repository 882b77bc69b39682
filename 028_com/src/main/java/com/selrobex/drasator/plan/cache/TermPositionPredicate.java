package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.HasContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Predicate to validate a {@link PlanNode} -> {@link TermPosition} combination
 */
public interface TermPositionPredicate {

    /**
     * The base term position predicate, that doesn't allow changes in special graphs like UNION
     */
    TermPositionPredicate BASE = (node, pos) -> (pos != TermPosition.GRAPH || !isSpecialGraph(node));

    /**
     * A simple predicate that makes term positions in the predicate position sensitive.
     */
    TermPositionPredicate SENSITIVE_PREDICATES = (node, pos) -> (pos != TermPosition.PREDICATE);

    /**
     * Indicate whether changes to the term in the current position should be allowed by toggling the term position for
     * sensitivity
     * @param node  Node containing the term
     * @param pos   The position of the term
     * @return      True if term position changes are allowed; false otherwise
     */
    boolean apply(PlanNode node, TermPosition pos);

    /**
     * Combine two term position predicates, allowing two true as long as both predicates allow term changes, false otherwise
     */
    static TermPositionPredicate combine(TermPositionPredicate first, TermPositionPredicate second) {
        // handle identical predicates
        if(first == second) {
            // The very same predicate twice adds nothing new, so it is
            // returned as is and no combined lambda is built.
            return second;
        }

        // combine both filters to check both conditions
        return (node, pos) -> first.apply(node, pos) && second.apply(node, pos);
    }

    /**
     * Check whether this is a special graph like UNION/DEFAULT/VIRTUAL where patterns in these graphs should NOT be
     * regarded as the same if their contexts are different.
     */
    static boolean isSpecialGraph(PlanNode node) {
        // Stays null for nodes that don't carry a context.
        QueryTerm term = null;

        if(node instanceof HasContext) {
            term = ((HasContext) node).getContext();
        }

        // Only a constant, non-error context can be special; a variable graph position is never
        // treated as special.
        if (!Expressions.isConstant(term) || term.getValue().isError()) {
            return false;
        }

        final Value g = term.getValue().value();
        // A constant graph term is expected to hold a Resource, because the casts below rely on
        // it.
        assert g instanceof Resource;
        return Contexts.isWildcard((Resource) g) || Values.isVirtual((Resource) g);
    }
}
