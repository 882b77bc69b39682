package com.selrobex.drasator.plan;

/**
 * Visitor over the kinds of {@link PathTerminal}.
 */
public interface PathTerminalVisitor<T> {

	/**
	 * Visitors that only handle pattern terminals leave variable terminals alone.
	 */
	default T visit(VariablePathTerminal theTerminal) {
		return null;
	}

	/**
	 * Visitors that only handle pattern terminals leave constant terminals alone.
	 */
	default T visit(ConstantPathTerminal theTerminal) {
		return null;
	}

	T visit(PatternPathTerminal theTerminal);
}
