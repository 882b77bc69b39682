package com.selrobex.drasator.plan;

/**
 * Visitor over the kinds of {@link PathTerminal}.
 */
public interface PathTerminalVisitor<T> {

	T visit(VariablePathTerminal theTerminal);

	T visit(ConstantPathTerminal theTerminal);

	T visit(PatternPathTerminal theTerminal);
}
