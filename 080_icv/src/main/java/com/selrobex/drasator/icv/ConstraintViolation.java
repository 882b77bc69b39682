package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * <p>Represents a violation of an integrity constraint</p>
 *
 *
 * @param <T> the type of the contraint
 */
public interface ConstraintViolation<T> {

	/**
	 * Return the active graph corresponding to this violation
	 *
	 * @return the active graph
	 */
	Collection<IRI> getActiveGraph();

	/**
	 * Return the constraint this violation is associated with
	 *
	 * @return the constraint
	 */
	Constraint getConstraint();

	/**
	 * Get the violations for this constraint.
	 * <p/>
	 * @return An iterator of the violations of this constraint
	 */
	CloseableIterator<T> getViolations() throws DrasatorException;
}
