package com.selrobex.common.rdf.query;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import com.google.common.collect.ImmutableList;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

/**
 * Reads back, as paths, the tuples that {@link PathsAsTupleQueryResult} writes: one row per edge, and an empty row
 * between two paths. The first variable of the tuples is the start of each edge and the last one its end; the first
 * row of a path is its first edge and the last row its last edge.
 */
public final class TuplesAsPathQueryResult implements PathQueryResult {

	private final SelectQueryResult mTuples;

	private final List<String> mStartVars;

	private final List<String> mEndVars;

	private final List<String> mEdgeVars;

	private Path mNext;

	public TuplesAsPathQueryResult(final SelectQueryResult theTuples) {
		mTuples = theTuples;
		mEdgeVars = ImmutableList.copyOf(theTuples.variables());
		mStartVars = mEdgeVars.isEmpty() ? ImmutableList.of() : ImmutableList.of(mEdgeVars.get(0));
		mEndVars = mEdgeVars.isEmpty() ? ImmutableList.of() : ImmutableList.of(mEdgeVars.get(mEdgeVars.size() - 1));
	}

	@Override
	public List<String> getPathStartVariableNames() {
		return mStartVars;
	}

	@Override
	public List<String> getPathEndVariableNames() {
		return mEndVars;
	}

	@Override
	public List<String> getEdgeVariableNames() {
		return mEdgeVars;
	}

	@Override
	public boolean hasNext() throws QueryExecutionFailure {
		if (mNext == null && !mEdgeVars.isEmpty()) {
			final List<Edge> aEdges = new ArrayList<>();
			while (mTuples.hasNext()) {
				final BindingSet aRow = mTuples.next();
				if (aRow.size() == 0) {
					if (aEdges.isEmpty()) {
						continue;
					}
					break;
				}
				aEdges.add(new ImmutableEdge(mStartVars.get(0), mEndVars.get(0), aRow));
			}
			if (!aEdges.isEmpty()) {
				mNext = new ImmutablePath(aEdges, BindingSets.empty(), BindingSets.empty());
			}
		}
		return mNext != null;
	}

	@Nonnull
	@Override
	public Path next() throws QueryExecutionFailure {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final Path aPath = mNext;
		mNext = null;
		return aPath;
	}

	@Override
	public void close() throws QueryExecutionFailure {
		mTuples.close();
	}
}
