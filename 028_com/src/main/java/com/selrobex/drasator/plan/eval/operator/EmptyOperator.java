package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator that can be statically evaluated as producing the empty set of results.
 */
public interface EmptyOperator extends Operator {
	
}
