package com.selrobex.drasator.plan.eval.operator;

/**
 * <p>
 * Evaluation tree operators that have a left and right hand side argument.
 * </p>
 */
public interface BinaryOperator extends Operator {
	/**
	 * BaseOperatorVisitor.binaryVisit calls accept on both sides without null checks.
	 */
	Operator getLeftArg();
	Operator getRightArg();
}
