package com.selrobex.drasator.icv;

import com.drasator.stark.Statement;

import java.util.Set;

/**
 * <p>Abstract Constraint implementation</p>
 *
 *
 */
public abstract class AbstractConstraint implements Constraint {

	/**
	 * <p>Return the statements in the constraint</p>
	 *
	 * @return the statements
	 */
	public abstract Set<Statement> toStatements();

	/**
	 * <p>Determine if a constraint supports violation explanation</p>
	 *
	 * @return the supports
	 */
	@Override
	public boolean supportsViolationExplanation() {
		return false;
	}

	/**
	 * <p>Return the string representation of this constraint</p>
	 *
	 * @return the to string
	 */
	public String toString() {
		// Null namespaces ask the implementation for its default rendering. AxiomConstraint then
		// uses its default prefix mapping.
		return toString(null);
	}

}
