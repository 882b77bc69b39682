package com.selrobex.drasator.icv;

import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * <p>Abstract implementation of ConstraintViolation</p>
 *
 *
 * @param <T> Type of constraint
 */
public abstract class AbstractConstraintViolation<T> implements ConstraintViolation<T> {

	/**
	 * The constraint
	 */
	protected final Constraint mConstraint;

	/**
	 * The graph
	 */
	protected final Collection<IRI> mActiveGraph;

	/**
	 * Create a new AbstractConstraintViolation
	 *
	 * @param theActiveGraph the active graph
	 * @param theConstraint the constraint
	 */
	public AbstractConstraintViolation(final Collection<IRI> theActiveGraph, Constraint theConstraint) {
		// Both references are stored as given and the collection is not copied. getActiveGraph
		// returns this same collection.
		mConstraint = theConstraint;
		mActiveGraph = theActiveGraph;
	}

	/**
	 * Return the constraint associated with this ConstraintViolation
	 *
	 * @return the constraint
	 */
	@Override
	public Constraint getConstraint() {
		return mConstraint;
	}

	/**
	 * Return the active graph
	 *
	 * @return the active graph
	 */
	@Override
	public Collection<IRI> getActiveGraph() {
		return mActiveGraph;
	}
}
