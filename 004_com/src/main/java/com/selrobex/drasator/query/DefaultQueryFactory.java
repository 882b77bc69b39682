package com.selrobex.drasator.query;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.QueryEngine;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.eval.service.Services;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

/**
 * Creates query objects for a single QueryEngine, which every query made by this factory shares.
 */
public final class DefaultQueryFactory implements QueryFactory {

    private final QueryEngine mQueryEngine;

    /**
     * <p>Creates a new {@link DefaultQueryFactory}.</p>
     *
     * @param theConn a connectable connection (not null)
     */
    public DefaultQueryFactory(final ConnectableConnection theConn) {
        // Omitted arguments default to Options.empty(), Services.of() and GraphFilters.allowAll().
        // This constructor passes a null memory context.
        this(theConn, Options.empty(), null);
    }

    /**
     * <p>Creates a new {@link DefaultQueryFactory}.</p>
     *
     * @param theConn a connectable connection (not null)
     * @param theMemoryContext the memory context for query execution
     */
    public DefaultQueryFactory(ConnectableConnection theConn, MemoryContext theMemoryContext) {
        this(theConn, Options.empty(), theMemoryContext);
    }

    /**
     * <p>Creates a new {@link DefaultQueryFactory}.</p>
     * 
     * @param theConn a connectable connection (not null)
     */
    public DefaultQueryFactory(ConnectableConnection theConn, Options theOptions, MemoryContext theMemoryContext) {
        this(theConn, Services.of(), GraphFilters.allowAll(), theOptions, theMemoryContext);
    }

    /**
     * <p>Creates a new {@link DefaultQueryFactory}.</p>
     *
     * @param theConn a connectable connection (not null)
     * @param theMemoryContext the memory context for query execution
     */
    public DefaultQueryFactory(final ConnectableConnection theConn, ServiceRegistry theServiceRegistry, MemoryContext theMemoryContext) {
        this(theConn, theServiceRegistry, GraphFilters.allowAll(), Options.empty(), theMemoryContext);
    }

    /**
     * <p>Creates a new {@link DefaultQueryFactory}.</p>
     *
     * @param theConn a connectable connection (not null)
     */
    public DefaultQueryFactory(final ConnectableConnection theConn, ServiceRegistry theServiceRegistry, Options theOptions, MemoryContext theMemoryContext) {
        this(theConn, theServiceRegistry, GraphFilters.allowAll(), theOptions, theMemoryContext);
    }

    /**
     * <p>Creates a new {@link DefaultQueryFactory}.</p>
     *
     * @param theConn          a connectable connection (not null)
     * @param theOptions       query options (not null)
     * @param theMemoryContext the memory context for query execution
     */
    public DefaultQueryFactory(final ConnectableConnection theConn,
                               final ServiceRegistry theServiceRegistry,
                               final GraphFilter theFilter,
                               final Options theOptions,
                               final MemoryContext theMemoryContext) {
        // Every constructor ends here; the engine is built once and is never replaced.
        mQueryEngine = new QueryEngine(theConn, theMemoryContext, theServiceRegistry, theFilter, theOptions);
    }

    @Override
    public MemoryContext getMemoryContext() {
        return mQueryEngine.getMemoryContext();
    }

    @Override
    public <T> Query<T> createQuery(String theQuery, String theBase) throws MalformedQuery {

        // Dispatch depends only on the type SPARQLUtil reports for the query text.
        SPARQLUtil.QueryType aQueryType = SPARQLUtil.getType(theQuery);

        switch (aQueryType) {
            case SELECT:
            case ASK:
            case GRAPH:
            case PATH:
                // The casts are unchecked, so a T that does not match the query kind is not caught
                // here.
                return (Query<T>) createIndexQuery(theQuery, aQueryType, theBase);
            case PLAN:
                // a query plan given as text runs as a select (see select), so it can be explained too
                return (Query<T>) createIndexQuery(theQuery, SPARQLUtil.QueryType.SELECT, theBase);
            case UPDATE:
                // UPDATE goes through update(), which returns an UpdateQuery rather than an
                // IndexQuery.
                return (Query<T>) update(theQuery, theBase);

            default:
                // Other types raise IllegalArgumentException, not the MalformedQuery that the
                // typed entry points use.
                throw new IllegalArgumentException("Unknown query type: " + theQuery);
        }
    }

    /**
     * <p>Creates the index query.</p>
     *
     * @param theQuery the query
     * @param theQueryType the type of the query
     * @return the index query
     */
    private <T extends QueryResult> IndexQuery<T> createIndexQuery(final String theQuery,
                                                                   final SPARQLUtil.QueryType theQueryType,
                                                                   final String theBaseURI) throws MalformedQuery {

        // Maps each read type to its query class: SELECT to TupleQuery, ASK to BooleanQuery, GRAPH
        // to GraphQuery, PATH to PathQuery.
        switch (theQueryType) {
            case SELECT:
                return (IndexQuery<T>) new TupleQuery(mQueryEngine, theQuery, theBaseURI);
            case ASK:
                return (IndexQuery<T>) new BooleanQuery(mQueryEngine, theQuery, theBaseURI);
            case GRAPH:
                return (IndexQuery<T>) new GraphQuery(mQueryEngine, theQuery, theBaseURI);
            case PATH:
                return (IndexQuery<T>) new PathQuery(mQueryEngine, theQuery, theBaseURI);

            default:
                // createIndexQuery is private, and every caller here passes one of the four types
                // above, so this branch is not reached.
                throw new IllegalArgumentException("Unknown query type: " + theQuery);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQuery {
        // Each typed entry point checks the query kind first and throws MalformedQuery naming the
        // detected type. On a mismatch, getType runs a second time to build the message.
        if (SPARQLUtil.QueryType.ASK == SPARQLUtil.getType(theQuery)) {
            return createIndexQuery(theQuery, SPARQLUtil.QueryType.ASK, theBaseURI);
        }
        else {
            throw new MalformedQuery(String.format("Invalid query type, ASK expected, %s provided", SPARQLUtil.getType(theQuery)));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexQuery<SelectQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQuery {
        // a query plan given as text (PLAN) answers as a select: the query engine reads and runs the plan
        final SPARQLUtil.QueryType aType = SPARQLUtil.getType(theQuery);
        if (SPARQLUtil.QueryType.SELECT == aType || SPARQLUtil.QueryType.PLAN == aType) {
            return createIndexQuery(theQuery, SPARQLUtil.QueryType.SELECT, theBaseURI);
        }
        else {
            throw new MalformedQuery(String.format("Invalid query type, SELECT expected, %s provided", SPARQLUtil.getType(theQuery)));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQuery {
        if (SPARQLUtil.QueryType.GRAPH == SPARQLUtil.getType(theQuery)) {
            return createIndexQuery(theQuery, SPARQLUtil.QueryType.GRAPH, theBaseURI);
        }
        else {
            throw new MalformedQuery(String.format("Invalid query type, GRAPH expected, %s provided", SPARQLUtil.getType(theQuery)));
        }
    }

    @Override
    public IndexQuery<PathQueryResult> paths(String theQuery, String theBaseURI) throws MalformedQuery {
        if (SPARQLUtil.QueryType.PATH == SPARQLUtil.getType(theQuery)) {
            return createIndexQuery(theQuery, SPARQLUtil.QueryType.PATH, theBaseURI);
        }
        else {
            throw new MalformedQuery(String.format("Invalid query type, PATH expected, %s provided", SPARQLUtil.getType(theQuery)));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQuery {
        // The query type is not checked here, so any text is wrapped as an update; createQuery
        // routes only UPDATE to this method.
        return new UpdateQueryImpl(mQueryEngine, theQuery, theBaseURI);
    }

    /**
     * <p>The implementation of a {@link BooleanQuery}.</p>
     *
     *
     */
    private static final class BooleanQuery extends AbstractExecutableIndexQuery<BooleanQueryResult> {

        /**
         * <p>Creates a new {@link BooleanQuery}.</p>
         *
         * @param theQueryStr    the query string
         */
        private BooleanQuery(final QueryEngine theQueryEngine, final String theQueryStr, String theBaseURI) {
            super(theQueryEngine, theQueryStr, theBaseURI);
        }

        /**
         * Only the isAsk flag is overridden; the base class answers false for the others.
         */
        @Override
        public boolean isAsk() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BooleanQueryResult execute() throws QueryExecutionFailure {
            // ExecutionException from the engine is wrapped in QueryExecutionFailure, the failure
            // type the Query API declares. The other query kinds wrap it the same way.
            try {
                return mQueryEngine.executeAsk(this);
            }
            catch (ExecutionException e) {
                throw new QueryExecutionFailure(e);
            }
        }
    }

    /**
     * <p>The implementation of a {@link TupleQuery}.</p>
     *
     *
     */
    private static final class TupleQuery extends AbstractExecutableIndexQuery<SelectQueryResult> {
        /**
         * <p>Creates a new {@link TupleQuery}.</p>
         *
         * @param theQueryStr        the query string
         */
        private TupleQuery(final QueryEngine theQueryEngine,
                           final String theQueryStr,
                           final String theBaseURI) {
            super(theQueryEngine, theQueryStr, theBaseURI);
        }

        @Override
        public boolean isSelect() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SelectQueryResult execute() throws QueryExecutionFailure {
            try {
                return mQueryEngine.executeSelect(this);
            }
            catch (ExecutionException e) {
                throw new QueryExecutionFailure(e);
            }
        }
    }

    /**
     * Runs PATH queries through executePath; of the four flags, only isPath answers true.
     */
    private static final class PathQuery extends AbstractExecutableIndexQuery<PathQueryResult> {
        /**
         * <p>Creates a new {@link PathQuery}.</p>
         *
         * @param theQueryStr        the query string
         */
        private PathQuery(final QueryEngine theQueryEngine,
                           final String theQueryStr,
                           final String theBaseURI) {
            super(theQueryEngine, theQueryStr, theBaseURI);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PathQueryResult execute() throws QueryExecutionFailure {
            try {
                return mQueryEngine.executePath(this);
            }
            catch (ExecutionException e) {
                throw new QueryExecutionFailure(e);
            }
        }

        @Override
        public boolean isPath() {
            return true;
        }
    }

    /**
     * <p>The implementation of a {@link GraphQuery}.</p>
     *
     *
     */
    private static final class GraphQuery extends AbstractExecutableIndexQuery<GraphQueryResult> {

        /**
         * <p>Creates a new {@link GraphQuery}.</p>
         *
         * @param theQueryStr        the query string
         */
        private GraphQuery(final QueryEngine theQueryEngine,
                           final String theQueryStr,
                           final String theBaseURI) {
            super(theQueryEngine, theQueryStr, theBaseURI);
        }

        @Override
        public boolean isGraph() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GraphQueryResult execute() throws QueryExecutionFailure {
            try {
                return mQueryEngine.executeGraph(this);
            }
            catch (ExecutionException e) {
                throw new QueryExecutionFailure(e);
            }
        }
    }

    /**
     * <p>Common base class for queries which are executable by a query engine.</p>
     *
     */
    private static abstract class AbstractExecutableIndexQuery<T extends QueryResult> extends AbstractIndexQuery<T> {

        /**
         * The engine used to execute the query
         */
        final QueryEngine mQueryEngine;

        /**
         * Create a query which can be executed by a specific query engine
         *
         * @param theQueryStr the query
         */
        private AbstractExecutableIndexQuery(final QueryEngine theQueryEngine,
                                             final String theQueryStr,
                                             final String theBaseURI) {
            // super rejects a null query string; the engine is stored unchecked.
            super(theQueryStr, theBaseURI);

            mQueryEngine = theQueryEngine;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String explain() throws QueryExecutionFailure {
            try {
                // explain uses the same engine as execute and wraps failures in the same way.
                return mQueryEngine.explain(this);
            }
            catch (ExecutionException e) {
                throw new QueryExecutionFailure(e);
            }
        }

        @Override
        public String profile() throws QueryExecutionFailure {
            try {
                return mQueryEngine.profile(this);
            }
            catch (ExecutionException e) {
                throw new QueryExecutionFailure(e);
            }
        }

        /**
         * Each flag defaults to false, and each concrete subclass overrides exactly one of them to
         * true, so at most one flag is true for any query.
         */
        @Override
        public boolean isSelect() {
            return false;
        }

        @Override
        public boolean isGraph() {
            return false;
        }

        @Override
        public boolean isAsk() {
            return false;
        }

        @Override
        public boolean isPath() {
            return false;
        }
    }

    /**
     * <p>Implementation of {@link UpdateQuery}.</p>
     *
     */
    private static class UpdateQueryImpl extends AbstractUpdateQuery implements UpdateQuery {
        /**
         * Instance which will be used to execute the query.
         */
        final QueryEngine mQueryEngine;

        UpdateQueryImpl(final QueryEngine theQueryEngine, final String theQuery, final String theBaseURI) {
            super(theQuery,  theBaseURI);

            mQueryEngine = theQueryEngine;
        }

        @Override
        public String explain() throws QueryExecutionFailure {
            try {
                return mQueryEngine.explain(this);
            }
            catch (ExecutionException e) {
                throw new QueryExecutionFailure(e);
            }
        }

        @Override
        public Void execute() throws QueryExecutionFailure {
            try {
                mQueryEngine.executeUpdate(this);
                // Updates produce no result value; null is the only value of Void.
                return null;
            }
            catch (ExecutionException e) {
                // Unlike the read queries, the update failure also copies the cause's message into
                // the new exception.
                throw new QueryExecutionFailure(e.getMessage(), e);
            }
        }
    }
}
