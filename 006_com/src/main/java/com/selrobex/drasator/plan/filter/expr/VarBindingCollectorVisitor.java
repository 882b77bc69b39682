/*
 * Collects the integer binding names that an expression refers to, including every variable of any
 * EXISTS subplan inside it.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.BaseValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.collect.Sets;

import java.util.Set;

public final class VarBindingCollectorVisitor extends BaseValueProviderVisitor {
    /**
     * Accumulates across visits until reset, and getVars hands out this live set.
     */
    private Set<Integer> vars = Sets.newHashSet();

    public static Set<Integer> vars(final ValueProvider theValueProvider) {
        // Uses a fresh visitor on each call, so results from earlier calls never mix in.
        final VarBindingCollectorVisitor aVisitor = new VarBindingCollectorVisitor();

        theValueProvider.accept(aVisitor);

        return aVisitor.getVars();
    }

    public void reset() {
        vars.clear();
    }

    public Set<Integer> getVars() {
        return vars;
    }

    @Override
    public void visit(final VarBindingProvider theProvider) {
        super.visit(theProvider);
        vars.add(theProvider.getBindingName());
    }

    @Override
    public void visit(final Exists theExists) {
        super.visit(theExists);
        vars.addAll(theExists.getNode().getAllVars());
    }
}
