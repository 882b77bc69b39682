/*
 * Declares a triple-pattern scan operator that exposes its subject, predicate, object and context
 * terms, index order and named graphs. It reports all of its variables as bound.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.QueryTerm;

import java.util.Set;

/**
 * An {@link Operator} for evaluating a scan of a triple pattern.
 *
 */
public interface ScanOperator extends Operator, BindsVariables {
    enum SkipBy {
        X, Y, Z, C, NONE
    }

    QueryTerm getSubject();

    QueryTerm getPredicate();

    QueryTerm getObject();

    QueryTerm getContext();

    IndexOrder getIndexOrder();

    long[] getNamedGraphs();

    @Override
    default Set<Integer> getBoundVars() {
        return getVars();
    }
    
}
