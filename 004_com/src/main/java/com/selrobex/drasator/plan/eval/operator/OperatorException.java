/*
 * Signals failures while an operator tree runs. The cause-only constructor uses the cause's
 * message, or its toString when that message is null.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.DrasatorException;

import java.util.function.Supplier;

/**
 * <p>
 * Thrown if an exception occurs in execution of an <code>Operator</code> tree.
 * </p>
 */
public class OperatorException extends DrasatorException {

	public OperatorException(final String theMsg) {
		super(theMsg);
	}

	public OperatorException(final String theMsg, final Throwable theCause) {
		super(theMsg, theCause);
	}

	public OperatorException(final Throwable theCause) {
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}

	/**
	 * Returns a supplier that builds a fresh exception on each call, for example for
	 * Optional.orElseThrow.
	 */
	public static Supplier<OperatorException> of(final String theMsg) {
		return () -> new OperatorException(theMsg);
	}
}
