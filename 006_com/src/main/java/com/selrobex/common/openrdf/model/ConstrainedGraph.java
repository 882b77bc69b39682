/*
 * Wraps another graph so that each statement added through this view is first tested against a
 * predicate; a failing statement raises StatementViolatedConstraintException before the wrapped
 * graph is touched. Iteration, size, matching and the value factory all go straight to the wrapped
 * graph. The quad-style add builds statements with that factory and sends each through the
 * single-statement add, so both add paths pass the same check. onlyValidLiterals gives a ready
 * constraint that checks literal labels against their built-in datatypes.
 */
package com.selrobex.common.openrdf.model;

import java.util.AbstractCollection;
import java.util.Iterator;

import com.google.common.base.Predicate;

import org.openrdf.model.Graph;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.datatypes.XMLDatatypeUtil;

/**
 * A view of a graph that refuses statements failing a constraint: adding one throws
 * {@link StatementViolatedConstraintException} and leaves the graph as it was.
 */
public final class ConstrainedGraph extends AbstractCollection<Statement> implements Graph {

	private static final long serialVersionUID = -2984310928345108742L;

	/**
	 * The view owns no storage; statements added to this graph directly, not through the view, are
	 * not checked.
	 */
	private final Graph mGraph;

	private final Predicate<Statement> mConstraint;

	private ConstrainedGraph(final Graph theGraph, final Predicate<Statement> theConstraint) {
		mGraph = theGraph;
		mConstraint = theConstraint;
	}

	public static ConstrainedGraph of(final Graph theGraph, final Predicate<Statement> theConstraint) {
		return new ConstrainedGraph(theGraph, theConstraint);
	}

	/**
	 * Holds for statements whose object is not a literal, or a literal whose label is valid for its
	 * XML Schema datatype (literals of other datatypes pass).
	 */
	public static Predicate<Statement> onlyValidLiterals() {
		return theStmt -> {
			if (!(theStmt.getObject() instanceof Literal)) {
				return true;
			}
			final Literal aLiteral = (Literal) theStmt.getObject();
			final IRI aDatatype = aLiteral.getDatatype();
			// A literal with no datatype, or with one XMLDatatypeUtil does not treat as built in,
			// passes untested; for xsd:integer the label "42" passes and "abc" fails.
			return aDatatype == null || !XMLDatatypeUtil.isBuiltInDatatype(aDatatype)
			       || XMLDatatypeUtil.isValidValue(aLiteral.getLabel(), aDatatype);
		};
	}

	@Override
	public boolean add(final Statement theStatement) {
		// The check comes before the add. AbstractCollection.addAll calls this method once per
		// statement, so a bulk add stops at the first failure and keeps the statements already
		// added.
		if (!mConstraint.apply(theStatement)) {
			throw new StatementViolatedConstraintException(theStatement);
		}
		return mGraph.add(theStatement);
	}

	@Override
	public boolean add(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource... theContexts) {
		// With no contexts, exactly one statement is made, with no context.
		if (theContexts == null || theContexts.length == 0) {
			return add(getValueFactory().createStatement(theSubject, thePredicate, theObject));
		}
		boolean aChanged = false;
		for (Resource aContext : theContexts) {
			// Using |= instead of || keeps the loop adding to every listed context after the first
			// change. With contexts A and B, two statements are checked and added, and if B's
			// statement fails, A's statement stays in the graph.
			aChanged |= add(getValueFactory().createStatement(theSubject, thePredicate, theObject, aContext));
		}
		return aChanged;
	}

	@Override
	public Iterator<Statement> iterator() {
		return mGraph.iterator();
	}

	@Override
	public int size() {
		return mGraph.size();
	}

	@Override
	public ValueFactory getValueFactory() {
		return mGraph.getValueFactory();
	}

	@Override
	public Iterator<Statement> match(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource... theContexts) {
		return mGraph.match(theSubject, thePredicate, theObject, theContexts);
	}

	/**
	 * Thrown when a statement that fails the graph's constraint is added.
	 */
	public static final class StatementViolatedConstraintException extends RuntimeException {

		private static final long serialVersionUID = 3718502369024158361L;

		private final Statement mStatement;

		public StatementViolatedConstraintException(final Statement theStatement) {
			super("Statement violates the graph's constraint: " + theStatement);
			mStatement = theStatement;
		}

		public Statement getStatement() {
			return mStatement;
		}
	}
}
