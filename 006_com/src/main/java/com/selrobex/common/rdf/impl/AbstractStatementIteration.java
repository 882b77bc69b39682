package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.Namespace;

/**
 * A base implementation of a {@link StatementIteration}.  Provides a default implementation
 * of {@link #namespaces()} which returns no namespaces.
 *
 */
public abstract class AbstractStatementIteration<E extends Exception> implements StatementIteration<E> {
	/**
	 * Subclasses that carry prefixes override this. The returned empty list is immutable, so
	 * callers cannot add to it.
	 */
	@Override
	public Iterable<Namespace> namespaces() {
		return ImmutableList.of();
	}
}
