package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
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
 * Blackout is the API to the OBQA query rewriting algorithm that rewrites a set of clauses, or a query into a union
 * of conjunctive queries.
 * </p>
 *
 * <p>
 * The rewriting algorithm is implemented as a pipeline of clause rewriting steps as follows.
 * </p>
 * <ul>
 * <li>If enabled through options, we apply a sequence of optimizations: i) we keep only those clauses that are relevant
 * to the query by reachability in the dependency graph, ii) we prune clauses with empty EDB atoms relative to the data
 * oracle and, finally, iii) we prune redundant atoms w.r.t. the knowledge base.</li>
 * <li>we apply the rewriting algorithm until saturation.</li>
 * <li>we apply greedy unfolding.</li>
 * <li>we apply condensation to remove redundant clauses.</li>
 * <li>we introduce views for the IDB predicates.</li>
 * </ul>
 *
 */
public final class Blackout {

	/**
	 * The result of the clausification of the knowledge base.
	 */
	private final ClausificationResult mClausificationResult;
	
	/**
	 * The data oracle.
	 */
	private final DataOracle mOracle;
	
	/**
	 * The pipeline of rewriters applied to the clauses.
	 */
	private final ClauseRewriterPipeline mRewriterPipeline;
	
	/**
	 * The options of the rewriter.
	 */
	private final Options mOptions;
	
	/**
	 * Caches the rewriting results of select queries and options.
	 */
	private final LoadingCache<Pair<SelectQuery, Options>, OrtizRewritingResult> mQueryRewriteCache = CacheBuilder.<Pair<SelectQuery, Options>, OrtizRewritingResult>newBuilder().maximumSize(1000).build(
		new CacheLoader<Pair<SelectQuery, Options>, OrtizRewritingResult>() {
			@Override
		   	public OrtizRewritingResult load(Pair<SelectQuery, Options> theSelectQuery) throws Exception {
				// The loader fixes the select variables in the order the query returns them, and
				// it rewrites with the options in the key, not with mOptions.
				List<com.clarkparsia.pellet.api.term.entity.Variable> vars = Lists.newArrayList(theSelectQuery.first.getSelectVariables());
				// Only the query clause is passed in; the pipeline adds the knowledge base clauses
				// itself, so this set always has one element.
				return new OrtizRewritingResult(theSelectQuery.first, vars, mRewriterPipeline.rewrite(Sets.newHashSet(BlackoutUtilities.clausify(theSelectQuery.first, vars)), theSelectQuery.second, CancellationPoint.forCancelCheck("query rewriting", CancelCheck.DUMMY)));
		   	}
		}
	);
	
	/**
	 * Maps set of clauses to the rewriting result obtained by the rewriting pipeline.
	 */
	private final LoadingCache<Pair<? extends Set<Clause>, Options>, RewritingResult> mClauseRewriteCache = CacheBuilder.<Pair<? extends Set<Clause>, Options>, RewritingResult>newBuilder().maximumSize(1000).build(
		new CacheLoader<Pair<? extends Set<Clause>, Options>, RewritingResult>() {
			@Override
		   	public RewritingResult load(Pair<? extends Set<Clause>, Options> theClauses) throws Exception {
		   		// The key set is used as given. The result depends on the clauses, the options and
		   		// the shared DataOracle, which is why changing the oracle clears this cache.
		   		return new RewritingResult(mRewriterPipeline.rewrite(theClauses.first, theClauses.second, CancellationPoint.forCancelCheck("query rewriting", CancelCheck.DUMMY)));
		   	}
		}
	);
	
	/**
	 * Create an instance of Blackout that rewrites queries according to the provided knowledge base.
	 *
	 * @param aClausificationResult the clausification of the original knowledge base (including its TBox)
	 */
	public Blackout(final ClausificationResult aClausificationResult) {
		// Even without a data source oracle, an empty DataOracle is still created, so mOracle is
		// never null.
		this(aClausificationResult, null, RewriterOptions.DEFAULT);
	}

	/**
	 * Create an instance of Blackout that rewrites queries according to the provided knowledge base and data source oracle.
	 * 
	 * @param aClausificationResult the clausification of the original knowledge base (including its TBox)
	 * @param anOracle the data source oracle
	 */
	public Blackout(final ClausificationResult aClausificationResult, final DataSourceOracle anOracle) {
		this(aClausificationResult, anOracle, RewriterOptions.DEFAULT);
	}

	/**
	 * Create an instance of Blackout whose rewritings skip the classes and properties the checker finds empty.
	 *
	 * @param aClausificationResult the clausification of the original knowledge base (including its TBox)
	 * @param theChecker the checker of empty classes and properties
	 */
	public Blackout(final ClausificationResult aClausificationResult, final EmptyTermChecker theChecker) {
		this(aClausificationResult, toOracle(theChecker));
	}

	private static DataSourceOracle toOracle(final EmptyTermChecker theChecker) {
		if (theChecker == null || theChecker instanceof DataSourceOracle) {
			return (DataSourceOracle) theChecker;
		}

		return new DataSourceOracle() {
			@Override
			public boolean isEmptyType(final String theType) {
				return theChecker.isEmptyType(theType);
			}

			@Override
			public boolean isEmptyProperty(final String theProperty) {
				return theChecker.isEmptyProperty(theProperty);
			}

			@Override
			public boolean isTrivial() {
				return theChecker.isTrivial();
			}
		};
	}

	/**
	 * Create an instance of Blackout with the provided options that rewrites queries according to the provided knowledge base.
	 * 
	 * @param aClausificationResult the clausification of the original knowledge base (including its TBox)
	 * @param theOptions the options for executing the rewriting algorithm
	 */
	public Blackout(final ClausificationResult aClausificationResult, final Options theOptions) {
		this(aClausificationResult, null, theOptions);
	}

	/**
	 * Create an instance of Blackout with the provided options that rewrites queries according to the provided knowledge base and data source oracle.
	 * 
	 * @param aClausificationResult the clausification of the original knowledge base (including its TBox)
	 * @param anOracle the data source oracle, may be null
	 * @param theOptions the options for executing the rewriting algorithm
	 */
	public Blackout(final ClausificationResult aClausificationResult, final DataSourceOracle anOracle, final Options theOptions) {
		mClausificationResult = aClausificationResult;
		// This single DataOracle is shared with the pipeline below. Later oracle changes mutate it
		// in place rather than rebuilding the pipeline.
		mOracle = new DataOracle();
		if (anOracle != null) {
			mOracle.setDataSourceOracle(anOracle);
		}
		mOptions = theOptions;
		// The pipeline keeps a reference to mOracle, so every cached result implicitly depends on
		// the oracle that was set when it was computed.
		mRewriterPipeline = new ClauseRewriterPipeline(mClausificationResult, mOracle);
	}
	
	/**
	 * Return the clauses in the original knowledge base.
	 *<br>
	 * @return the clauses of the knowledge base
	 */
	public Iterable<Clause> getKBClauses() {
		return mClausificationResult.getClauses();
	}
	
	/**
	 * Return the data source oracle.
	 * 
	 * @return the data source oracle
	 */
	public DataSourceOracle getDataSourceOracle() {
		return mOracle.getDataSourceOracle();
	}
	
	/**
	 * Rewrite a single clause into a Union of Conjunctive Queries (UCQ).
	 * 
	 * @param theQueryClause the query to be rewritten
	 * @return the UCQ resulted by the query rewriting
	 * @throws IllegalRewritingException the rewriting requested is not supported
	 */
	public RewritingResult rewrite(final Clause theQueryClause) throws IllegalRewritingException {
		// This goes through the cached set overload with the global options. It shares cache
		// entries with rewrite(Set) called on the same one-element set.
		return rewrite(Sets.newHashSet(theQueryClause));
	}

	/**
	 * Rewrite a single clause into a Union of Conjunctive Queries (UCQ) according to the provided data source oracle.
	 *
	 * @param theQueryClause the query to be rewritten
	 * @param anOracle the data source oracle
	 * @return the UCQ resulted by the query rewriting
	 * @throws IllegalRewritingException the rewriting requested is not supported
	 */
	public RewritingResult rewrite(final Clause theQueryClause, final DataSourceOracle anOracle) throws IllegalRewritingException {
		// set the new data source oracle.
		mOracle.setDataSourceOracle(anOracle);

		// invalidate the cache since we changed the data source oracle.
		mQueryRewriteCache.invalidateAll();
		// Both caches go through the same pipeline and DataOracle, so clearing only one would
		// leave results computed for the old oracle.
		mClauseRewriteCache.invalidateAll();

		// rewrite the query.
		return rewrite(theQueryClause);
	}

	/**
	 * Rewrite a single clause into a Union of Conjunctive Queries (UCQ), leaving out the clauses that need a class or
	 * property the given checker finds empty.
	 *
	 * @param theQueryClause the query to be rewritten
	 * @param theChecker the checker of empty classes and properties
	 * @return the UCQ resulted by the query rewriting
	 * @throws IllegalRewritingException the rewriting requested is not supported
	 */
	public RewritingResult rewrite(final Clause theQueryClause, final EmptyTermChecker theChecker) throws IllegalRewritingException {
		return rewrite(theQueryClause, toOracle(theChecker));
	}

	/**
	 * Rewrite a single clause according to the provided options. The rewriting is cached.
	 * 
	 * @param theQueryClause the query to be rewritten
	 * @param theOptions the rewriting options for this query
	 * @return the UCQ resulted by the query rewriting
	 * @throws IllegalRewritingException the rewriting requested is not supported
	 */
	public RewritingResult rewrite(final Clause theQueryClause, final Options theOptions) throws IllegalRewritingException {
		try {
			// The key is a fresh one-element set plus the given options. Equal clauses with equal
			// options hit the same entry.
			return mClauseRewriteCache.get(Pair.create(Sets.newHashSet(theQueryClause), theOptions));
		} catch (ExecutionException e) {
			// A loader's IllegalRewritingException is rethrown unchanged. Any other checked cause
			// becomes a new IllegalRewritingException that keeps only the message. Unchecked
			// failures surface as Guava's UncheckedExecutionException and are not caught here.
			Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
			throw new IllegalRewritingException(e.getMessage());
		}	
	}

	/**
	 * Rewrite a single clause with the global rewriter options, stopping when the cancellation point is cancelled.
	 * The rewriting is not cached, since it may be cut short.
	 *
	 * @param theQueryClause the query to be rewritten
	 * @param theCancellationPoint the point checked for cancellation while rewriting
	 * @return the UCQ resulted by the query rewriting
	 * @throws IllegalRewritingException the rewriting requested is not supported
	 */
	public RewritingResult rewrite(final Clause theQueryClause, final CancellationPoint theCancellationPoint) throws IllegalRewritingException {
		return rewrite(theQueryClause, mOptions, theCancellationPoint);
	}

	/**
	 * Rewrite a single clause according to the provided options, stopping when the cancellation point is cancelled.
	 * The rewriting is not cached, since it may be cut short.
	 *
	 * @param theQueryClause the query to be rewritten
	 * @param theOptions the rewriting options for this query
	 * @param theCancellationPoint the point checked for cancellation while rewriting
	 * @return the UCQ resulted by the query rewriting
	 * @throws IllegalRewritingException the rewriting requested is not supported
	 */
	public RewritingResult rewrite(final Clause theQueryClause, final Options theOptions, final CancellationPoint theCancellationPoint)
			throws IllegalRewritingException {
		return new RewritingResult(mRewriterPipeline.rewrite(Sets.newHashSet(theQueryClause), theOptions, theCancellationPoint));
	}

	/**
	 * Rewrite the clauses with the global rewriter options. The rewriting is cached.
	 * 
	 * @param theClauses the clauses to be rewritten
	 * @return the UCQ resulted by the query rewriting
	 * @throws IllegalRewritingException the rewriting requested is not supported
	 */
	public RewritingResult rewrite(final Set<Clause> theClauses) throws IllegalRewritingException {
		try {
			// The caller's set is itself the cache key and is paired with the options fixed at
			// construction.
			return mClauseRewriteCache.get(Pair.create(theClauses, mOptions));
		} catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
			throw new IllegalRewritingException(e.getMessage());
		}	
	}
	
	/**
	 * Rewrite a {@code SelectQuery} into a Union of Conjunctive Queries (UCQ) with the global rewriter options. 
	 * The rewriting is cached.
	 *
	 * @param theQuery the query to be rewritten
	 * @return the UCQ resulted by the query rewriting
	 * @throws InvalidQueryException the query provided is invalid
	 * @throws IllegalRewritingException the rewriting requested is not supported
	 */
	public OrtizRewritingResult rewrite(final SelectQuery theQuery) throws IllegalRewritingException, InvalidQueryException {
		try {
			// The query and the construction-time options form the key, so the same query is
			// rewritten only once until an oracle change clears the cache.
			return mQueryRewriteCache.get(Pair.create(theQuery, mOptions));
		} catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), InvalidQueryException.class);
			Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
			throw new IllegalRewritingException(e.getMessage());
		}	
	}
	
	/**
	 * Rewrite a {@code SelectQuery} into a Union of Conjunctive Queries (UCQ) according to the provided data source oracle.
	 *
	 * @param theQuery the query to be rewritten
	 * @param anOracle the data source oracle
	 * @return the UCQ resulted by the query rewriting
	 * @throws InvalidQueryException the query provided is invalid
	 * @throws IllegalRewritingException the rewriting requested is not supported
	 */
	public OrtizRewritingResult rewrite(final SelectQuery theQuery, final DataSourceOracle anOracle) throws IllegalRewritingException, InvalidQueryException {
		// set the new data source oracle.
		mOracle.setDataSourceOracle(anOracle);

		// invalidate the cache since we changed the data source oracle.
		mQueryRewriteCache.invalidateAll();
		mClauseRewriteCache.invalidateAll();

		// rewrite the query.
		return rewrite(theQuery);
	}

	/**
	 * Get the options that are currently set for the Rewriter.
	 * 
	 * @return the rewrite options
	 */
	public Options getRewriterOptions() {
		// These options are fixed at construction. Per-call options only apply through
		// rewrite(Clause, Options).
		return mOptions;
	}
	
}
