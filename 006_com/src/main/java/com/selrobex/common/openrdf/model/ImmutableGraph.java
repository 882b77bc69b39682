/*
 * A read-only graph backed by a Guava ImmutableSet that is copied once at construction, so
 * iteration keeps the order in which statements first appear and repeated statements count once.
 * All reads come from that set. The quad-style add throws, and the single-statement add inherited
 * from AbstractCollection throws UnsupportedOperationException as well.
 */
package com.selrobex.common.openrdf.model;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

import com.google.common.collect.ImmutableSet;

import org.openrdf.model.Graph;
import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * A graph that can't be changed: the statements it was made with, in their order, without
 * duplicates.
 */
public final class ImmutableGraph extends AbstractCollection<Statement> implements Graph {

	private static final long serialVersionUID = 6253372187612435721L;

	private final ImmutableSet<Statement> mStatements;

	private ImmutableGraph(final Iterable<? extends Statement> theStatements) {
		mStatements = ImmutableSet.copyOf(theStatements);
	}

	public static ImmutableGraph of(final Iterable<? extends Statement> theStatements) {
		// An ImmutableGraph is returned as it is rather than copied, since its contents cannot
		// change.
		return theStatements instanceof ImmutableGraph ? (ImmutableGraph) theStatements : new ImmutableGraph(theStatements);
	}

	public static ImmutableGraph of(final Statement... theStatements) {
		return new ImmutableGraph(Arrays.asList(theStatements));
	}

	@Override
	public Iterator<Statement> iterator() {
		return mStatements.iterator();
	}

	@Override
	public int size() {
		return mStatements.size();
	}

	@Override
	public boolean contains(final Object theObj) {
		return mStatements.contains(theObj);
	}

	@Override
	public ValueFactory getValueFactory() {
		return SimpleValueFactory.getInstance();
	}

	/**
	 * Refused: the graph can't be changed.
	 */
	@Override
	public boolean add(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource... theContexts) {
		throw new UnsupportedOperationException("ImmutableGraph can't be changed");
	}

	@Override
	public Iterator<Statement> match(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource... theContexts) {
		// Statements.matches treats a null subject, predicate or object as matching anything. A
		// null or empty context array matches any context; otherwise the statement's context must
		// be one of those listed, and a null entry matches statements with no context.
		return mStatements.stream()
		                  .filter(Statements.matches(theSubject, thePredicate, theObject))
		                  .filter(s -> theContexts == null || theContexts.length == 0 || Arrays.asList(theContexts).contains(s.getContext()))
		                  .iterator();
	}

	@Override
	public int hashCode() {
		return mStatements.hashCode();
	}

	@Override
	public boolean equals(final Object theObj) {
		// Only another ImmutableGraph can be equal, and the two sets are compared without regard
		// to order, so a mutable graph with the same statements is not equal; hashCode uses the
		// same set.
		return theObj == this || (theObj instanceof ImmutableGraph && mStatements.equals(((ImmutableGraph) theObj).mStatements));
	}
}
