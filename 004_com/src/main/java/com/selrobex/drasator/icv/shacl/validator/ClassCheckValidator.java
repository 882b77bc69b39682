package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.plan.filter.expr.Constant;

/**
 * Checks whether a node is an instance of a class.
 */
interface ClassCheckValidator extends AutoCloseable {

	/**
	 * @return whether the node is an instance of the checked class
	 */
	boolean validate(Constant theNode);

	@Override
	void close();

	/**
	 * @return a checker for <code>owl:Thing</code>, of which every node is an instance
	 */
	static ClassCheckValidator forThing() {
		return constant(true);
	}

	/**
	 * @return a checker for <code>owl:Nothing</code>, of which no node is an instance
	 */
	static ClassCheckValidator forNothing() {
		return constant(false);
	}

	static ClassCheckValidator constant(final boolean theResult) {
		return new ClassCheckValidator() {
			@Override
			public boolean validate(final Constant theNode) {
				return theResult;
			}

			@Override
			public void close() {
				// holds no resources
			}
		};
	}
}
