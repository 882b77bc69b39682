/*
 * Front end that turns either a SPARQL SELECT query or a set of clauses into a rewriting result,
 * using one ClauseRewriterPipeline built over the KB clausification. A query is first clausified
 * over its select variables and then sent through the same pipeline as clause input. Every rewrite
 * call goes through one of two Guava LoadingCaches of at most 1000 entries, and their loaders call
 * the pipeline. Loader failures are unwrapped so that an IllegalRewritingException reaches the
 * caller as itself. The single-clause overload without options clears both caches before
 * rewriting.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * <p>
 * Utility facade for "Adaptive Rewriting with Saturation" for SELECT queries
 * </p>
 */
public final class Blackout {

	/**
	 * Options used by the overloads that take none; the overload with explicit Options ignores
	 * this value.
	 */
	private final Options mOptions;

	private final ClausificationResult mClausificationResult;
	private final ClauseRewriterPipeline mRewriterPipeline;

	/**
	 * Defaults to a dummy EmptyTermChecker and RewriterOptions.DEFAULT; the other constructors
	 * also delegate to the four-argument one.
	 */
	public Blackout(ClausificationResult aClausificationResult) {
		this(aClausificationResult, EmptyTermChecker.dummy(), RewriterOptions.DEFAULT);
	}

	public Blackout(ClausificationResult aClausificationResult, EmptyTermChecker anOracle) {
		this(aClausificationResult, anOracle, RewriterOptions.DEFAULT);
	}

	public Blackout(ClausificationResult aClausificationResult, Options theOptions) {
		this(aClausificationResult, EmptyTermChecker.dummy(), theOptions);
	}

	/**
	 * The pipeline must be assigned here before any rewrite call, because the cache loaders
	 * declared below read mRewriterPipeline only when they load.
	 */
	public Blackout(ClausificationResult aClausificationResult, EmptyTermChecker anOracle, Options theOptions) {
		mClausificationResult = aClausificationResult;
		mOptions = theOptions;
		mRewriterPipeline = new ClauseRewriterPipeline(mClausificationResult, anOracle);
	}

	public Iterable<Clause> getKBClauses() {
		return mClausificationResult.getClauses();
	}

	public Options getRewriterOptions() {
		return mOptions;
	}

	public RewritingResult rewrite(Clause theQueryClause, CancelCheck theCancelCheck) throws IllegalRewritingException {
		// Both caches are emptied before this call, so the rewrite runs against an empty query
		// cache and an empty clause cache.
		mQueryRewriteCache.invalidateAll();
		mClauseRewriteCache.invalidateAll();
		return rewrite(Sets.newHashSet(theQueryClause), theCancelCheck);
	}

	/**
	 * The clause is wrapped in a one-element set and rewritten with the given options instead of
	 * mOptions; unlike the two-argument overload, no cache is cleared first.
	 */
	public RewritingResult rewrite(Clause theQueryClause, Options theOptions, CancelCheck theCancelCheck) throws IllegalRewritingException {
		try {
			return mClauseRewriteCache.get(new ClausesRewriteInput(Sets.newHashSet(theQueryClause), theOptions, theCancelCheck));
		}
		catch (ExecutionException e) {
			// If the loader threw an IllegalRewritingException, it is rethrown unchanged; any
			// other checked cause is wrapped using the ExecutionException's message. Unchecked
			// loader exceptions arrive from Guava as UncheckedExecutionException, which this catch
			// does not handle.
			Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
			throw new IllegalRewritingException(e.getMessage());
		}
	}

	/**
	 * Main clause entry point: the set is rewritten with the instance options through the clause
	 * cache.
	 */
	public RewritingResult rewrite(Set<Clause> theClauses, CancelCheck theCancelCheck) throws IllegalRewritingException {
		try {
			return mClauseRewriteCache.get(new ClausesRewriteInput(theClauses, mOptions, theCancelCheck));
		}
		catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
			throw new IllegalRewritingException(e.getMessage());
		}
	}

	/**
	 *
	 * @param query the input SPARQL SELECT query
	 */
	public OrtizRewritingResult rewrite(SelectQuery query, CancellationPoint theCancellationPoint) throws IllegalRewritingException {
		try {
			// The cancellation point is stored as a CancelCheck by QueryRewriteInput, so it must
			// also implement CancelCheck.
			return mQueryRewriteCache.get(new QueryRewriteInput(query, mOptions, theCancellationPoint));
		}
		catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
			throw new IllegalRewritingException(e.getMessage());
		}
	}

	/**
	 * Cache key base holding the options and cancel check that the loaders pass on to the
	 * pipeline.
	 */
	private static class RewriteInput {

		final Options mOptions;
		final CancelCheck mCancelCheck;

		RewriteInput(Options theOptions, CancelCheck theCancelCheck) {
			mOptions = theOptions;
			mCancelCheck = theCancelCheck;
		}
	}

	private static final class QueryRewriteInput extends RewriteInput {

		final SelectQuery mQuery;

		QueryRewriteInput(SelectQuery theQuery, Options theOptions, CancellationPoint theCancellationPoint) {
			// The cast throws ClassCastException when the given CancellationPoint is not also a
			// CancelCheck.
			super(theOptions, (CancelCheck) theCancellationPoint);
			mQuery = theQuery;
		}
	}

	private static final class ClausesRewriteInput extends RewriteInput {

		final Set<Clause> mClauses;

		ClausesRewriteInput(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) {
			super(theOptions, theCancelCheck);
			mClauses = theClauses;
		}
	}

	/**
	 * Loader for query input: it copies the select variables into a list, clausifies the query
	 * over them, rewrites the resulting clause set, and wraps it with the query and variables;
	 * Guava evicts entries beyond 1000.
	 */
	private final LoadingCache<QueryRewriteInput, OrtizRewritingResult> mQueryRewriteCache = CacheBuilder.newBuilder()
	                                                                                                     .maximumSize(1000)
	                                                                                                     .build(new CacheLoader<QueryRewriteInput, OrtizRewritingResult>() {
		                                                                                                            @Override
		                                                                                                            public OrtizRewritingResult load(QueryRewriteInput theSelectQuery) throws Exception {
			                                                                                                            // The same variable list is passed to clausify and
			                                                                                                            // to the result, so both see one order.
			                                                                                                            List<Variable> vars = Lists.newArrayList(theSelectQuery.mQuery.getSelectVariables());

			                                                                                                            return new OrtizRewritingResult(theSelectQuery.mQuery,
			                                                                                                                                            vars,
			                                                                                                                                            mRewriterPipeline.rewrite(Sets.newHashSet(BlackoutUtilities.clausify(theSelectQuery.mQuery, vars)), theSelectQuery.mOptions, theSelectQuery.mCancelCheck));
		                                                                                                            }
	                                                                                                            });

	/**
	 * Loader for clause input, wrapping the pipeline's output set in a RewritingResult; it is also
	 * bounded to 1000 entries.
	 */
	private final LoadingCache<ClausesRewriteInput, RewritingResult> mClauseRewriteCache = CacheBuilder
			.newBuilder()
			.maximumSize(1000)
			.build(new CacheLoader<ClausesRewriteInput, RewritingResult>() {
				@Override
				public RewritingResult load(ClausesRewriteInput theClauses) throws Exception {
					return new RewritingResult(mRewriterPipeline.rewrite(theClauses.mClauses, theClauses.mOptions, theClauses.mCancelCheck));
				}
			});
}
