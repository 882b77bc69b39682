package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * A StatementIteration based on an in-memory iteration of statements.  The iteration will not require
 * wrapping parser related iterables.
 *
 */
public final class GraphStatementIteration implements StatementIteration<Exception> {
	/**
	 * The wrapped iterator
	 */
	private final Iterator<Statement> mIter;

	/**
	 * Create a GraphStatementIteration wrapping an Iterable
	 * @param theIter The statements
	 */
	public GraphStatementIteration(Iterable<Statement> theIter) {
		// The iterator is taken once here, so this iteration is single-pass even if the Iterable
		// could be walked again.
		this(theIter.iterator());
	}

	/**
	 * Create a GraphStatmentIteration wrapping an iterator of Statements
	 * @param theIter The statements
	 */
	public GraphStatementIteration(Iterator<Statement> theIter) {
		mIter = theIter;
	}

	@Override
	public Iterable<Namespace> namespaces() {
		return ImmutableList.of();
	}

	@Override
	public Statement next() throws IOException {
		return mIter.next();
	}

	@Override
	public boolean hasNext() throws IOException {
		return mIter.hasNext();
	}

	/**
	 * Nothing is held, so there is nothing to release; close does not stop later calls to next or
	 * hasNext.
	 */
	@Override
	public void close() throws IOException {

	}
}
