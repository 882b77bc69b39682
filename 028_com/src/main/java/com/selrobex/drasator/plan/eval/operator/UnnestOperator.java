package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.Expression;

import java.util.Set;

/**
 * An operator that extends each solution of its argument once for every element of the array value of
 * its source expression, binding the element to the target variable.
 */
public interface UnnestOperator extends UnaryOperator {

	int getTargetVar();

	Expression getSource();

	Set<Integer> getBoundVars();
}
