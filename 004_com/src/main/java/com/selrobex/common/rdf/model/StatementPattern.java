package com.selrobex.common.rdf.model;

import java.util.Objects;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

/**
 * A container for RDF statement patterns, where any element of the triple, including context, that has not been bound
 * is set to <code>null</code>.
 *
 */
public class StatementPattern implements Statement {

	/**
	 * The subject of the statement
	 */
	private final Resource mSubject;

	/**
	 * The predicate of the statement
	 */
	private final IRI mPredicate;

	/**
	 * The object of the statement
	 */
	private final Value mObject;

	/**
	 * The context of the statement
	 */
	private final Resource mContext;

	/**
	 * Constructs an instance of StatementPattern to store the given <tt>subject</tt>, <tt>predicate</tt>, <tt>object</tt>
	 * and <tt>context</tt>.
	 * @param theSubject The subject of the statement pattern
	 * @param thePredicate The predicate of the statement pattern
	 * @param theObject The object of the statement pattern
	 * @param theContext The context of the statement pattern
	 */
	private StatementPattern(Resource theSubject, IRI thePredicate, Value theObject, Resource theContext) {
		// No null checks here, because null is how a position is marked unbound.
		mSubject = theSubject;
		mPredicate = thePredicate;
		mObject = theObject;
		mContext = theContext;
	}

	/**
	 * @return The subject of the statement
	 */
	@Override
	public Resource getSubject() {
		return mSubject;
	}

	/**
	 * @return The predicate of the statement
	 */
	@Override
	public IRI getPredicate() {
		return mPredicate;
	}

	/**
	 * @return The object of the statement
	 */
	@Override
	public Value getObject() {
		return mObject;
	}

	/**
	 * @return The optional context of the statement
	 */
	@Override
	public Resource getContext() {
		return mContext;
	}

	/**
	 * Special equals implementation which allows for null components.
	 *
	 * @param theObj The object to check for equality
	 * @return <code>true</code> iff they are equal
	 */
	@Override
	public boolean equals(Object theObj) {
		if (this == theObj) {
			return true;
		}
		else if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}

		StatementPattern aStmt = (StatementPattern) theObj;

		// Objects.equals treats two nulls as equal, so patterns with the same unbound positions
		// match, while an unbound position never equals a bound one.
		return  Objects.equals(mSubject, aStmt.mSubject) &&
				Objects.equals(mPredicate, aStmt.mPredicate) &&
				Objects.equals(mObject, aStmt.mObject) &&
				Objects.equals(mContext, aStmt.mContext);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, which keeps the hash consistent with equals for
		// unbound positions.
		return Objects.hash(mSubject, mPredicate, mObject, mContext);
	}

	/**
	 * Create a new pattern.
	 *
	 * @return the new pattern
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Create a new pattern.
	 *
	 * @param theSubject the subject of the pattern
	 * @param thePredicate the predicate of the pattern
	 * @param theObject the object of the pattern
	 * @param theContext the context of the pattern
	 * @return the new pattern
	 */
	public static StatementPattern newInstance(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource theContext) {
		return new StatementPattern(theSubject, thePredicate, theObject, theContext);
	}

	/**
	 * Any position not set stays null, so build() with no setter calls gives a pattern with every
	 * position unbound. Each build() returns a new pattern from the current values.
	 */
	public static class Builder {
		/**
		 * Subject
		 */
		private Resource mS;

		/**
		 * Predicate
		 */
		private IRI mP;
		/**
		 * Object
		 */
		private Value mO;

		/**
		 * Context
		 */
		private Resource mC;

		public StatementPattern build() {
			return new StatementPattern(mS, mP, mO, mC);
		}

		public Builder subject(Resource theS) {
			mS = theS;
			return this;
		}

		public Builder predicate(IRI theP) {
			mP = theP;
			return this;
		}

		public Builder object(Value theO) {
			mO = theO;
			return this;
		}

		public Builder context(Resource theC) {
			mC = theC;
			return this;
		}
	}
}
