/*
 * Expression visitor that replaces every Variable whose id is in the map with a new Variable
 * carrying the mapped id. The swap is made through the parent's replaceArg.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Map;

/**
 * Renames the mapped vars in the condition
 */
final class RenameVariablesInCondition extends ParentAwareExpressionVisitor {
    private final Map<Integer, Integer> mMap;

    RenameVariablesInCondition(Map<Integer, Integer> theMap) {
        mMap = theMap;
    }

    @Override
    public void visit(final Variable theProvider) {
        if (mMap.containsKey(theProvider.getName())) {
            final Variable aProvider = new Variable(mMap.get(theProvider.getName()));
            // Replacement works only through the parent, so a mapped Variable that is the root of
            // the expression is left unchanged.
            if (getParent() != null) {
                getParent().replaceArg(theProvider, aProvider);
            }
        }
    }
}
