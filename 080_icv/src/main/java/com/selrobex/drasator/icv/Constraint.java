package com.selrobex.drasator.icv;

import com.selrobex.common.base.Copyable;
import com.drasator.stark.Namespaces;

/**
 * <p>Integrity Constraint for a Drasator database</p>
 */
public interface Constraint extends Copyable<Constraint> {

	/**
	 * Determine if a constraint supports violation explanation
	 *
	 * @return the true if violation explanation is supported, false otherwise
	 */
	boolean supportsViolationExplanation();

	/**
	 * Renders the constraint with the given namespaces as prefixes. Null selects the
	 * implementation's defaults.
	 */
	String toString(Namespaces theNamespaces);
}
