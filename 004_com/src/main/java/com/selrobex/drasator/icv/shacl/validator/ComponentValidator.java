package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.plan.filter.expr.Constant;

/**
 * Validates one constraint component of a shape for the focus node of its validation context: it is begun,
 * given each value node, and ended, reporting its results to the context.
 */
interface ComponentValidator {

	/**
	 * Called before the first value node of a focus node. Validators that keep no state across value nodes
	 * need not do anything.
	 */
	default void beginValidation() {
		// no state to set up
	}

	/**
	 * Checks one value node, reporting a result to the context if it violates the component.
	 */
	void validateValueNode(Constant theValueNode);

	/**
	 * Called after the last value node; reports what can only be decided for the focus node as a whole.
	 */
	void endValidation();

	/**
	 * @return whether the node conforms to the component, without reporting results
	 */
	boolean validate(Constant theNode);

	/**
	 * @return the message of the results this validator reports where the shape has none, or null
	 */
	default String getDefaultMessage() {
		return null;
	}
}
