/*
 * Path end bound by a variable whose values are limited to the solutions of a pattern; visitors
 * reach it through their one abstract visit method, and equality covers both the variable and the
 * pattern.
 */
package com.selrobex.drasator.plan;

import java.util.Objects;

/**
 * Path endpoint given by a variable whose bindings are restricted to the solutions of a pattern.
 */
public class PatternPathTerminal extends VariablePathTerminal {

	private final PlanNode mPattern;

	public PatternPathTerminal(final int theVar, final PlanNode thePattern) {
		super(theVar);
		mPattern = thePattern;
	}

	public PlanNode getPattern() {
		return mPattern;
	}

	@Override
	public <T> T accept(final PathTerminalVisitor<T> theVisitor) {
		return theVisitor.visit(this);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		// Comparing classes rather than using instanceof keeps a plain variable terminal with the
		// same variable from being equal to this one.
		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		final PatternPathTerminal aThat = (PatternPathTerminal) theObj;
		return mVar == aThat.mVar && Objects.equals(mPattern, aThat.mPattern);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mPattern, mVar);
	}

	@Override
	public String toString() {
		return super.toString() + " in {" + mPattern + "}";
	}
}
