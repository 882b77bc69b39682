package com.selrobex.common.rdf.impl;

import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.rdf.StatementIteration;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.StatementImpl;

/**
 * A StatementSource which simply wraps an in-memory graph.
 *
 */
public final class MemoryStatementSource extends AbstractStatementSource {
	/**
	 * The wrapped graph
	 */
	private Iterable<Statement> mGraph;
	/**
	 * The context of the graph
	 */
	private final Resource mContext;

	/**
	 * Convenience form that wraps a single triple with no context.
	 */
	public MemoryStatementSource(Resource theSubj, URI thePred, Value theObj) {
		this(new StatementImpl(theSubj, thePred, theObj));
	}

	/**
	 * Create a MemoryStatementSource wrapping an graph of a single statement.
	 *
	 * @param theStmt The statement to wrap
	 */
	public MemoryStatementSource(Statement theStmt) {
		this(Graphs.newGraph(theStmt));
	}

	/**
	 * Create a MemoryStatementSource wrapping an graph of statements.
	 *
	 * @param theGraph The graph to wrap
	 */
	public MemoryStatementSource(Iterable<Statement> theGraph) {
		this(theGraph, null);
	}

	/**
	 * Create a MemoryStatementSource wrapping an graph of statements in the given context.
	 *
	 * @param theGraph The graph to wrap
	 * @param theContext The context of the graph
	 */
	public MemoryStatementSource(Iterable<Statement> theGraph, Resource theContext) {
		// The graph is required but the context may be null. The graph is held by reference, so
		// later changes to it show in iteration, equals and hashCode.
		mGraph = Preconditions.checkNotNull(theGraph);
		mContext = theContext;
	}

	@Override
	public StatementIteration<Exception> iteration() {
		// Each call starts a fresh pass over the graph, so unlike the stream-backed sources this
		// one can be iterated many times.
		return new GraphStatementIteration(mGraph);
	}

	@Override
	public void close() {
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public boolean equals(Object theObj) {
		if (this == theObj) return true;
		if (theObj == null || getClass() != theObj.getClass()) return false;

		MemoryStatementSource that = (MemoryStatementSource) theObj;

		// Graph equality is whatever the wrapped Iterable's own equals gives.
		return Objects.equal(mContext, that.mContext)
		       && Objects.equal(mGraph, that.mGraph);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mGraph, mContext);
	}

	@Override
	public String toString() {
		// A Graph reports its size directly; any other Iterable is walked in full to count it. For
		// example, three triples in context c print as MemoryStatementSource{3 triples, in c}.
		return new StringBuilder("MemoryStatementSource{")
			.append(mGraph instanceof Graph ? ((Graph) mGraph).size() : Iterables.size(mGraph)).append(" triples")
			.append(mContext == null ? "" : ", in " + mContext).append("}")
			.toString();
	}

	public static MemoryStatementSource of(Graph theGraph) {
		return new MemoryStatementSource(theGraph);
	}

	public static MemoryStatementSource of(Iterable<Statement> theGraph) {
		return new MemoryStatementSource(theGraph);
	}
}
