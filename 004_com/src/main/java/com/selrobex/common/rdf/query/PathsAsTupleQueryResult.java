package com.selrobex.common.rdf.query;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import com.google.common.collect.Lists;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

/**
 * A path query result read as a tuple result, as the path table shows it: one row per edge, the
 * first row of a path joined with the path's start bindings and the last with its end bindings,
 * and an empty row between two paths. Paths with no edges give no rows. The columns are the extra
 * start variables, the start variable, the edge variables, the end variable and the extra end
 * variables.
 */
public final class PathsAsTupleQueryResult implements SelectQueryResult {

	private final PathQueryResult mPaths;

	private final List<String> mVariables;

	private final Deque<BindingSet> mRows = new ArrayDeque<>();

	private boolean mFirstPath = true;

	public PathsAsTupleQueryResult(final PathQueryResult thePaths) {
		mPaths = thePaths;
		mVariables = variables(thePaths.getPathStartVariableNames(), thePaths.getPathEndVariableNames(), thePaths.getEdgeVariableNames());
	}

	private static List<String> variables(final List<String> theStartVars, final List<String> theEndVars, final List<String> theEdgeVars) {
		final String aStart = theStartVars.get(0);
		final String aEnd = theEndVars.get(0);
		final List<String> aNames = Lists.newArrayListWithExpectedSize(theStartVars.size() + theEndVars.size() + theEdgeVars.size());
		theStartVars.stream().skip(1).forEach(aNames::add);
		aNames.add(aStart);
		theEdgeVars.stream().filter(v -> !v.equals(aStart) && !v.equals(aEnd)).forEach(aNames::add);
		aNames.add(aEnd);
		theEndVars.stream().skip(1).forEach(aNames::add);
		return aNames;
	}

	@Nonnull
	@Override
	public List<String> variables() throws QueryExecutionFailure {
		return mVariables;
	}

	@Override
	public boolean hasNext() throws QueryExecutionFailure {
		while (mRows.isEmpty() && mPaths.hasNext()) {
			addRows(mPaths.next());
		}
		return !mRows.isEmpty();
	}

	private void addRows(final Path thePath) {
		if (thePath.getEdges().isEmpty()) {
			return;
		}
		if (!mFirstPath) {
			mRows.add(BindingSets.empty());
		}
		mFirstPath = false;

		final Iterator<Edge> aEdges = thePath.getEdges().iterator();
		boolean aFirst = true;
		while (aEdges.hasNext()) {
			BindingSet aRow = aEdges.next().getBindings();
			if (aFirst && thePath.getPathStartBindings().size() > 0) {
				aRow = BindingSets.union(thePath.getPathStartBindings(), aRow);
			}
			if (!aEdges.hasNext() && thePath.getPathEndBindings().size() > 0) {
				aRow = BindingSets.union(aRow, thePath.getPathEndBindings());
			}
			aFirst = false;
			mRows.add(aRow);
		}
	}

	@Override
	public BindingSet next() throws QueryExecutionFailure {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mRows.poll();
	}

	@Override
	public void close() throws QueryExecutionFailure {
		mPaths.close();
	}
}
