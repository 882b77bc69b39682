/*
 * Walks an expression tree and gathers into one hash set the integer name of each visited Variable
 * plus all variables of each Exists node. vars builds a fresh visitor for each call, while a
 * reused visitor keeps adding across accept calls until reset is called.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * <p>A visitor that collects all the variables contained anywhere inside an expression.</p>
 */
public final class CollectVariables extends BaseExpressionVisitor {
    private final Set<Integer> mVars = Sets.newHashSet();

    public static Set<Integer> vars(final Expression theValueProvider){
        final CollectVariables aVisitor = new CollectVariables();
        theValueProvider.accept(aVisitor);
        return aVisitor.getVars();
    }

    public void reset() {
        mVars.clear();
    }

    public Set<Integer> getVars() {
        // Returns the live set rather than a copy, so later visits or a reset change what the
        // caller holds.
        return mVars;
    }

    @Override
    public void visit(final Variable theProvider) {
        super.visit(theProvider);
        mVars.add(theProvider.getName());
    }

    @Override
    public void visit(final Exists theExists) {
        super.visit(theExists);
        // Every variable of the Exists pattern is added, not only those that appear elsewhere in
        // the expression.
        mVars.addAll(theExists.getNode().getAllVars());
    }
}
