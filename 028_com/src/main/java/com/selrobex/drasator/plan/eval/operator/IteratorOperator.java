package com.selrobex.drasator.plan.eval.operator;

/**
 * BaseOperatorVisitor treats it as a leaf and visits no children.
 */
public interface IteratorOperator extends Operator, BindsVariables {

	/**
	 * Return the size of the operator.
	 *
	 * @return the size of the operator
	 */
	int getSize();
}
