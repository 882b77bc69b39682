/*
 * Pairs a path variable, kept by the superclass, with a constant that the path must match;
 * equality, hashing and text all cover both parts, and accept sends the visitor to its overload
 * for this type.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.Objects;

/**
 * Path Expression that matches on a constant value
 *
 */
public class ConstantPathTerminal extends VariablePathTerminal {

	private final Constant mConstant;

	public ConstantPathTerminal(final int theVar, final Constant theConstant) {
		super(theVar);
		mConstant = theConstant;
	}

	public Constant getConstant() {
		return mConstant;
	}

	@Override
	public <T> T accept(final PathTerminalVisitor<T> theVisitor) {
		return theVisitor.visit(this);
	}

	@Override
	public boolean equals(final Object atheO) {
		if (this == atheO) {
			return true;
		}
		// The exact class check means this never equals a plain VariablePathTerminal, or any
		// subclass, that has the same variable.
		if (atheO == null || getClass() != atheO.getClass()) {
			return false;
		}
		final ConstantPathTerminal athat = (ConstantPathTerminal) atheO;
		return mVar == athat.mVar && Objects.equals(mConstant, athat.mConstant);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mConstant, mVar);
	}

	@Override
	public String toString() {
		return super.toString() + " = " + mConstant;
	}
}
