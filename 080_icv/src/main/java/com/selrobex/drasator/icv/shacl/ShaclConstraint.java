package com.selrobex.drasator.icv.shacl;

import com.selrobex.drasator.icv.AbstractConstraint;
import com.selrobex.drasator.icv.Constraint;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * A simple wrapper around a SHACL {@link Shape} which implements the {@link Constraint} interface.
 *
 * <p>
 * Note: the current implementation caches the {@code Statement} set for a constraint
 * </p>
 *
 */
public final class ShaclConstraint extends AbstractConstraint implements Constraint {
	private final Shape shape;
	
	/**
	 * Filled on the first call to toStatements and reused after that.
	 */
	private Set<Statement> mStatements = null;
	
	/**
	 * Create a new constraint for the given axiom.
	 *
	 * @param theShape the constraint axiom.
	 */
	public ShaclConstraint(final Shape theShape) {
		Preconditions.checkNotNull(theShape, "Cannot create a constraint from a null Axiom");
		this.shape = theShape;
		Preconditions.checkNotNull(this.shape, "Cannot create a constraint from this axiom");
	}

	/**
	 * Create a new Constraint from an existing one.
	 *
	 * i.e. this is a copy constructor.
	 */
	private ShaclConstraint(final ShaclConstraint theConstraint) {
		this.shape = theConstraint.shape;
		// The copy shares the cached statement set with the original instead of copying it.
		this.mStatements = theConstraint.mStatements;
	}

	@Override
	public String toString(Namespaces theNamespaces) {
		return MoreObjects.toStringHelper(this).addValue(shape.toString()).toString();
	}

	/**
	 * Return the constraint axiom.
	 */
	public Shape getShape() {
		return shape;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final ShaclConstraint that = (ShaclConstraint) o;

		// Equality and the hash depend only on the shape; the cached statements are ignored.
		return shape != null ? shape.equals(that.shape) : that.shape == null;
	}

	@Override
	public int hashCode() {
		return shape.hashCode();
	}

	@Override
	public ShaclConstraint copy() {
		return new ShaclConstraint(this);
	}

	@Override
	public Set<Statement> toStatements() {
		// The shape is written only once; later calls return the same set instance.
		if (mStatements == null) {
			ShaclWriter writer = new ShaclWriter();
			writer.writeShape(shape);
			mStatements = writer.getGraph().graph();
		}
		return mStatements;
	}

	@Override
	public boolean supportsViolationExplanation() {
		return false;
	}

}
