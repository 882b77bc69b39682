package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;

/**
 * Scans indexes looking for values, producing new bindings
 *
 */
public interface ScanOperator extends Operator, BindsVariables {

	/**
	 * Return the subject variable
	 *
	 * @return the subject variable
	 */
	Variable getSubject();

	/**
	 * Return the predicate variable
	 *
	 * @return the predicate variable
	 */
	Variable getPredicate();

	/**
	 * Return the object variable
	 *
	 * @return the object variable
	 */
	Variable getObject();

	/**
	 * Return the context variable
	 *
	 * @return the context variable
	 */
	Variable getContext();

	/**
	 * Return the index order in which this is scanning.
	 *
	 * @return the index order
	 */
	IndexOrder getIndexOrder();

	/**
	 * Return the named graphs.
	 *
	 * @return the named graphs
	 */
	long[] getNamedGraphs();

	/**
	 * How to skip when scanning
	 */
	public static enum SkipBy {
		/** Skip by the X element */
		X,
		/** Skip by the Y element */
		Y,
		/** Skip by the Z element */
		Z,
		/** Skip by the Context */
		C,
		/** Don't do any skipping */
		NONE
	}
}
