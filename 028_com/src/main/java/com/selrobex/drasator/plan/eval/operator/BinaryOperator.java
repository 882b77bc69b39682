package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator with a {@link #getLeftArg() left} and a {@link #getRightArg() right} argument.
 */
public interface BinaryOperator extends Operator {

	/**
	 * BaseOperatorVisitor visits both arguments without a null check, so neither may be null.
	 */
	Operator getLeftArg();

	Operator getRightArg();

	BinaryOperator copyForArguments(Operator theLeftArg, Operator theRightArg);
}
