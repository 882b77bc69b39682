/*
 * Serves statements from an in-memory iterable and can stamp a context onto each one. When a
 * context is given, the iterable is wrapped in a lazy transform, so each pass rebuilds the
 * statements with that context. statements() wraps a fresh iterator on each call until close sets
 * a flag, after which it throws. Equality, hashing, toString and the size estimate all walk this
 * same view.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.List;

/**
 * A {@link StatementSource} which is backed by a collection or iterable of {@link Statement}s.
 */
public final class MemoryStatementSource extends AbstractStatementSource {

	private final Iterable<Statement> mGraph;

	private final Resource mContext;

	/**
	 * Set only by close and checked only by statements(), so streams() and the other methods keep
	 * working after close.
	 */
	private boolean mClosed;

	/**
	 * Constructor
	 *
	 * @param theGraph the iterable object
	 */
	public MemoryStatementSource(final Iterable<Statement> theGraph) {
		this(theGraph, null);
	}

	/**
	 * Constructor
	 *
	 * @param theGraph the iterable object
	 * @param theContext the source context
	 */
	public MemoryStatementSource(final Iterable<Statement> theGraph, final Resource theContext) {
		Preconditions.checkNotNull(theGraph);

		mContext = theContext;

			if (mContext == null) {
				mGraph = theGraph;
			}
			else {
				// A statement s p o that already has a context becomes s p o in theContext, so the
				// old context is replaced.
				Function<Statement, Statement> aApplyContext = stmt -> Values.statement(stmt.subject(), stmt.predicate(), stmt.object(), theContext);

				// A Collection stays a Collection after the transform, so estimatedCount and
				// toString can read its size without iterating.
				mGraph = theGraph instanceof Collection ? Collections2.transform((Collection<Statement>)theGraph, aApplyContext) : Iterables.transform(theGraph, aApplyContext);
			}
	}

	@Override
	public StatementIterator statements() {
		if (mClosed) {
			throw new IllegalStateException("Closed statement source");
		}

		return new DefaultStatementIterator(mGraph);
	}

	@Override
	public void close() {
		mClosed = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resource getContext() {
		return mContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}

		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		else {
			final MemoryStatementSource that = (MemoryStatementSource) theObj;

			// Statements are compared in iteration order, so the same statements in a different
			// order are not equal.
			return Objects.equal(this.mContext, that.mContext) && Iterables.elementsEqual(this.mGraph, that.mGraph);
		}
	}

	@Override
	public int hashCode() {
		// Order matters here too, as in equals: h starts as the context's hash, or 0 for no
		// context, and becomes 31*h plus each statement's hash in turn.
		int aHash = Objects.hashCode(mContext);
		for (Statement aStmt : mGraph) {
			aHash = 31 * aHash + Objects.hashCode(aStmt);
		}
		return aHash;
	}

	@Override
	public List<RDFStream> streams() {
		return ImmutableList.of(RDFStreams.forStatements(mGraph, getContext()));
	}

	@Override
	public String toString() {
		return new StringBuilder("MemoryStatementSource{").append(mGraph instanceof Collection ? ((Collection) mGraph).size() : Iterables.size(mGraph)).append(" triples").append(mContext == null ? "" : ", in " + mContext).append("}").toString();
	}

	@Override
	public boolean inMemory() {
		return true;
	}

	@Override
	public long estimatedCount() {
		// -1 means the count is unknown; a plain iterable is not walked to find it.
		return mGraph instanceof Collection ? ((Collection) mGraph).size() : -1;
	}

	/**
	 * @param theGraph the iterable
	 * @return a new memory-based statement source from the iterable
	 */
	public static MemoryStatementSource of(final Iterable<Statement> theGraph) {
		return new MemoryStatementSource(theGraph);
	}

	public static MemoryStatementSource of(final Iterable<Statement> theGraph, final Resource theContext) {
		return new MemoryStatementSource(theGraph, theContext);
	}
}
