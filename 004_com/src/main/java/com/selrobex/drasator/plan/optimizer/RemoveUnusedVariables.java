/*
 * Rewrites a filter expression by visiting its variables and checking each one against a set of
 * bound variable names. For an unbound variable inside Bound, the Bound is replaced by false in
 * its grandparent; any other unbound variable is replaced in its parent by a type error.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Set;

/**
 * Remove all variables from filter that are not bound, e.g. in SELECT projection list or output of an operator
 */
final class RemoveUnusedVariables extends ParentAwareExpressionVisitor {

    /**
     * Holds the names of the variables that count as bound; variables are keyed by integer name.
     */
    private final Set<Integer> mVars;

    RemoveUnusedVariables(Set<Integer> theBoundVars) {
        mVars = theBoundVars;
    }

    @Override
    public void visit(Variable theVar) {
        if (!mVars.contains(theVar.getName())) {
            final Expression aParent = getParent();
            // Bound over a variable that is never bound is always false, so the whole Bound call
            // is swapped out rather than just the variable.
            if (aParent instanceof Bound) {
                getGrandParent().replaceArg(aParent, Expressions.False());
            } else {
                // Anywhere else, reading an unbound variable becomes a type error at that spot in
                // the parent.
                aParent.replaceArg(theVar, Expressions.typeError());
            }
        }
    }
}
