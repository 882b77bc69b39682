/*
 * Skips within an operator sorted on a single key whose value is the same constant in every row,
 * so no lookup is needed. Both factories return null when the sort key is not bound to a Constant,
 * and a missing binding counts the same way.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.Map;

/**
* Implements efficient skipping when one of the variables is a constant.
*/
final class ConstantSkipping {

    private final long mConstant;
    private final int mSortKey;

    private ConstantSkipping(int sortKey, long constant) {
        mConstant = constant;
        mSortKey = sortKey;
    }

    /**
     * Every row carries mConstant on the sort key, so the next row satisfies any target at or
     * below it, and no row can satisfy a higher one. Example with constant 7: a target of 5
     * returns the next row, and a target of 9 returns null.
     */
    Solution skipTo(Operator operator, Solution targetSolution) {
        assert operator.getSortType().getSingleSortKey() == mSortKey;
        final long target = targetSolution.get(mSortKey);
        if (target <= mConstant && operator.hasNext()) {
            return operator.next();
        }
        return null;
    }

    static ConstantSkipping forBind(SortType bindSort, Map<Integer, Expression> bindings, Operator arg) {
        final int sortKey = bindSort.getSingleSortKey();
        final Expression expr = bindings.get(sortKey);
        if (expr instanceof Constant) {
            return new ConstantSkipping(sortKey, ((Constant)expr).getIndex());
        } else {
            return null;
        }
    }

    static ConstantSkipping forProjection(SortType projectionSort, ProjectionExpression projExpr, Operator arg) {
        final int sortKey = projectionSort.getSingleSortKey();
        for (ProjectionElement<?> element : projExpr) {
            // The first element that writes a Constant to the sort key decides, and the elements
            // after it are not checked.
            if (element.getProjectionTarget() == sortKey && element.getProjectionSource() instanceof Constant) {
                return new ConstantSkipping(sortKey, ((Constant)element.getProjectionSource()).getIndex());
            }
        }
        return null;
    }
}
