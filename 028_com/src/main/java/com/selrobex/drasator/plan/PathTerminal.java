package com.selrobex.drasator.plan;

/**
 * One end of a path: the variable that binds the end node, possibly fixed to a constant or restricted by
 * a pattern.
 */
public interface PathTerminal {

	/**
	 * The variable that binds this end of the path.
	 */
	int getVariable();

	<T> T accept(PathTerminalVisitor<T> theVisitor);
}
