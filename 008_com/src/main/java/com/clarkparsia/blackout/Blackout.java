package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.selrobex.common.base.Options;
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
 * <p>Top-level utility class for rewriting queries w.r.t. a knowledge base.</p>
 *
 */
public final class Blackout {


    private final Options mOptions;

    private final ClausificationResult mClausificationResult;

    private final ClauseRewriterPipeline mRewriterPipeline;

    /**
     * Holds at most 1000 rewritings; Guava evicts entries beyond that. The loader receives only
     * the key, so the key also carries the options and cancellation point for the call.
     */
    private final LoadingCache<QueryRewriteInput, OrtizRewritingResult> mQueryRewriteCache = CacheBuilder.newBuilder().maximumSize(1000).build(
            new CacheLoader<QueryRewriteInput, OrtizRewritingResult>() {
                @Override
                public OrtizRewritingResult load(QueryRewriteInput theSelectQuery) throws Exception {
                    // The select variables are copied into a list so the same fixed order is
                    // passed to clausify and stored in the result. Select variables need not occur
                    // in the query body.
                    List<com.clarkparsia.pellet.api.term.entity.Variable> vars = Lists.newArrayList(theSelectQuery.mQuery.getSelectVariables());
                    return new OrtizRewritingResult(theSelectQuery.mQuery,
                                                    vars,
                                                    mRewriterPipeline.rewrite(Sets.newHashSet(BlackoutUtilities.clausify(theSelectQuery.mQuery, vars)), theSelectQuery.mOptions, theSelectQuery.mCancellationPoint));
                }
    });

    private final LoadingCache<ClausesRewriteInput, RewritingResult> mClauseRewriteCache = CacheBuilder.newBuilder().maximumSize(1000).build(
            new CacheLoader<ClausesRewriteInput, RewritingResult>() {
                @Override
                public RewritingResult load(ClausesRewriteInput theClauses) throws Exception {
                    // The loader wraps the pipeline output. Any IllegalRewritingException it
                    // throws reaches the caller as an ExecutionException.
                    return new RewritingResult(mRewriterPipeline.rewrite(theClauses.mClauses, theClauses.mOptions, theClauses.mCancellationPoint));
                }
    });


    /**
     * Create a new Blackout object.
     *
     * @param aClausificationResult  the result of clausification for the knowledge base in consideration
     */
    public Blackout(final ClausificationResult aClausificationResult) {
        // Defaults to the dummy EmptyTermChecker and RewriterOptions.DEFAULT.
        this(aClausificationResult, EmptyTermChecker.dummy(), RewriterOptions.DEFAULT);
    }

    /**
     * Create a new Blackout object.
     *
     * @param aClausificationResult  the result of clausification for the knowledge base in consideration
     */
    public Blackout(final ClausificationResult aClausificationResult, EmptyTermChecker anOracle) {
        this(aClausificationResult, anOracle, RewriterOptions.DEFAULT);
    }

    /**
     * Create a new Blackout object.
     *
     * @param aClausificationResult  the result of clausification for the knowledge base in consideration
     * @param theOptions the options that will be used by the rewriter by default
     */
    public Blackout(final ClausificationResult aClausificationResult, Options theOptions) {
        this(aClausificationResult, EmptyTermChecker.dummy(), theOptions);
    }

    /**
     * Create a new Blackout object.
     *
     * @param aClausificationResult  the result of clausification for the knowledge base in consideration
     * @param theOptions the options that will be used by the rewriter by default
     */
    public Blackout(final ClausificationResult aClausificationResult, EmptyTermChecker anOracle, Options theOptions) {
        mClausificationResult = aClausificationResult;
        mOptions = theOptions;
        // One pipeline per instance, shared by both caches and all rewrite overloads.
        mRewriterPipeline = new ClauseRewriterPipeline(mClausificationResult, anOracle);
    }

    /**
     * Return all of the clauses for the knowledge base used by this Blackout instance.
     *
     * @return the knowledge base clauses
     */
    public Iterable<Clause> getKBClauses() {
        return mClausificationResult.getClauses();
    }

    /**
     * Get the options of the Blackout instance
     * @return the options of the Blackout instance
     */
    public Options getRewriterOptions() {
        return mOptions;
    }

    /**
     * Rewrite a clause with the KB of this object, clearing all cached rewritings first
     *
     * @param theQueryClause the query clause that should be rewritten in conjunction with the KB
     * @param theCancellationPoint the cancellation strategy
     * @return the result of the rewriting operations
     */
    public RewritingResult rewrite(Clause theQueryClause, CancellationPoint theCancellationPoint) throws IllegalRewritingException {

        // Both caches are cleared before every call through this overload, including query
        // rewritings cached by the SelectQuery overload.
        mQueryRewriteCache.invalidateAll();
        mClauseRewriteCache.invalidateAll();

        // Delegates with the instance's default options, not per-call ones.
        return rewrite(Sets.newHashSet(theQueryClause), theCancellationPoint);
    }

    /**
     * Rewrite a clause with the KB of this object using the given options
     *
     * @param theQueryClause the query clause that should be rewritten in conjunction with the KB
     * @param theCancellationPoint the cancellation strategy
     * @return the result of the rewriting operations
     */
    public RewritingResult rewrite(Clause theQueryClause, Options theOptions, CancellationPoint theCancellationPoint) throws IllegalRewritingException {

        try {
            // A fresh key object is built for every call.
            return mClauseRewriteCache.get(new ClausesRewriteInput(Sets.newHashSet(theQueryClause), theOptions, theCancellationPoint));
        }
        catch (ExecutionException e) {
            // Loader failures arrive wrapped. An IllegalRewritingException cause is rethrown as
            // is. Any other checked cause becomes a new IllegalRewritingException carrying only
            // the wrapper's message. Unchecked loader exceptions surface as Guava's
            // UncheckedExecutionException and are not caught here.
            Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
            throw new IllegalRewritingException(e.getMessage());
        }

    }

    /**
     * Rewrite the query w.r.t. the KB of this Blackout instance using the default configuration.
     *
     * @param theClauses the input query
     * @param theCancellationPoint the cancellation strategy
     * @return the result of the rewriting operations
     */
    public RewritingResult rewrite(Set<Clause> theClauses, CancellationPoint theCancellationPoint) throws IllegalRewritingException {

        try {
            // Uses the instance's default options.
            return mClauseRewriteCache.get(new ClausesRewriteInput(theClauses, mOptions, theCancellationPoint));
        }
        catch (ExecutionException e) {
            Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
            throw new IllegalRewritingException(e.getMessage());
        }

    }

    /**
     * Rewrite the query w.r.t. the KB of this Blackout instance using the default configuration.
     *
     * @param query the input query
     * @param theCancellationPoint the cancellation strategy
     * @return the result of the rewriting operations
     */
    public OrtizRewritingResult rewrite(SelectQuery query, CancellationPoint theCancellationPoint) throws IllegalRewritingException {

        try {
            // Uses the instance's default options, like the Set overload.
            return mQueryRewriteCache.get(new QueryRewriteInput(query, mOptions, theCancellationPoint));
        }
        catch (ExecutionException e) {
            Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
            throw new IllegalRewritingException(e.getMessage());
        }
    }

    /**
     * Carries per-call options and cancellation into the cache loader. Defines no equals or
     * hashCode of its own.
     */
    private static class RewriteInput{
        final Options mOptions;
        final CancellationPoint mCancellationPoint;

        RewriteInput(Options theOptions, CancellationPoint theCancellationPoint) {
            mOptions = theOptions;
            mCancellationPoint = theCancellationPoint;
        }
    }

    private final static class QueryRewriteInput extends RewriteInput{
        final SelectQuery mQuery;

        QueryRewriteInput(final SelectQuery theQuery, Options theOptions, CancellationPoint theCancellationPoint) {
            super(theOptions, theCancellationPoint);
            mQuery = theQuery;
        }
    }

    private final static class ClausesRewriteInput extends RewriteInput {
        final Set<Clause> mClauses;

        ClausesRewriteInput(final Set<Clause> theClauses, Options theOptions, CancellationPoint theCancellationPoint) {
            super(theOptions, theCancellationPoint);
            mClauses = theClauses;
        }
    }
}
