/*
 * Runs queries against a database connection. Each entry point checks the connection is open and
 * begins a connection transaction if none is active. It then turns the query into an
 * ExecutablePlan and wraps the plan's solution iterator as the matching result type. If it began
 * the transaction, the read results hand it over inside a TransactionManagedQueryResult,
 * executeUpdate commits it, and explain and profile roll it back; on failure it is rolled back and
 * the error leaves as ExecutionException. Plans come through a chain of getExecutablePlan
 * overloads that make sure an index transaction is active and give read queries their own mapping
 * dictionary. The chain also builds the ExecutionContext and closes the reader it opened.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.IteratorAsBooleanQueryResult;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsPathQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DelegatingTransactionalConnectableConnection;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.dictionary.SimpleQueryMappingDictionary;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.impl.DelegatingIndexReader;
import com.selrobex.drasator.index.impl.DelegatingIndexWriter;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanParser;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.profiler.ProfiledBooleanQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfiledGraphQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfiledSelectQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfilingBindingSetIterator;
import com.selrobex.drasator.plan.eval.profiler.ProfilingExecutionContext;
import com.selrobex.drasator.plan.eval.profiler.ProfilingExecutionMonitor;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResults;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResultsRenderer;
import com.selrobex.drasator.plan.eval.profiler.RootProfilerData;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedBindingSetIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedPathIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.drasator.stark.Namespace;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Query evaluation engine backed by a database connection
 */
public final class QueryEngine {

    /**
     * A connection that is not transactional is wrapped by the constructor, so the begin, commit
     * and rollback calls below can be made on whatever connection is given.
     */
    private final TransactionalConnectableConnection mConnection;

    private final ServiceRegistry mServiceRegistry;

    /**
     * Passed both to the planner and to every execution context.
     */
    private final GraphFilter mFilter;

    /**
     * Given to the planner combined with the connection's properties, and to each execution
     * context as they stand.
     */
    private final Options mOptions;

    private final MemoryContext mMemoryContext;

    public QueryEngine(ConnectableConnection theConn, MemoryContext theMemoryContext, ServiceRegistry theServiceRegistry, GraphFilter theFilter, Options theOptions) {
        if (theConn instanceof TransactionalConnectableConnection) {
            mConnection = (TransactionalConnectableConnection) theConn;
        }
        else {
            mConnection = new NoopTransactionalConnectableConnection(theConn);
        }
        mServiceRegistry = theServiceRegistry;
        mOptions = theOptions;
        mFilter = theFilter;
        mMemoryContext = theMemoryContext;
    }

    public MemoryContext getMemoryContext() {
        return mMemoryContext;
    }

    /**
     * The explanation is fully built before returning, so a transaction begun here is also
     * ended here, rolled back: it only read. propagateIfPossible rethrows ExecutionException, RuntimeException and Error
     * unchanged and wraps anything else.
     */
    public String explain(Query theQuery) throws ExecutionException {
        // assertOpen runs before any transaction begins and outside the try. A closed connection
        // therefore fails with an unwrapped IllegalStateException and with nothing to roll back.
        assertOpen();
        // needsTx records whether this call owns the transaction; only an owned transaction is
        // ended here, so a caller's open transaction is left alone.
        boolean needsTx = !mConnection.isTransactionActive();
        if (needsTx) {
            mConnection.begin();
        }
        try {
            String aExplain = getExecutablePlan(theQuery).explain(getNamespaces(theQuery));
            if (needsTx) mConnection.rollback();
            return aExplain;
        } catch (Throwable t) {
            if (needsTx) {
                mConnection.rollback();
            }
            // Both this call and the catch's own rollback lie on the error path, so a failure
            // after the success-path rollback triggers a second rollback.
            Throwables.propagateIfPossible(t , ExecutionException.class);
            throw new ExecutionException(t);
        }
    }

    public BooleanQueryResult executeAsk(IndexQuery<BooleanQueryResult> theQuery) throws ExecutionException {
        assertOpen();
        boolean needsTx = !mConnection.isTransactionActive();
        if (needsTx) {
            mConnection.begin();
        }
        try {
            // Each solution becomes true when its multiplicity is positive. The empty close action
            // adds no cleanup of its own.
            BooleanQueryResult bqr = new IteratorAsBooleanQueryResult(CloseableIterator.transform(getExecutablePlan(theQuery).execute(), (Solution theSolution) -> theSolution.getMultiplicity() > 0), () -> { });
            if (!needsTx) {
                return bqr;
            }
            // When the transaction was begun here it is not ended in this method; it goes to the
            // wrapper together with the connection while the caller reads the result.
            return new TransactionManagedQueryResult.BooleanResult(mConnection, bqr);
        } catch (Throwable t) {
            if (needsTx) {
                mConnection.rollback();
            }
            // propagateIfInstanceOf rethrows only ExecutionException. Unlike explain and
            // executeUpdate, a RuntimeException or Error is wrapped in a new ExecutionException
            // here.
            Throwables.propagateIfInstanceOf(t , ExecutionException.class);
            throw new ExecutionException(t);
        }
    }

    public GraphQueryResult executeGraph(IndexQuery<GraphQueryResult> theQuery) throws ExecutionException {
        assertOpen();
        boolean needsTx = !mConnection.isTransactionActive();
        if (needsTx) {
            mConnection.begin();
        }
        try {
            ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery);
            OpBasedStatementIterator aIter = OpBasedStatementIterator.fromExecutablePlan(aExecutablePlan);
            // The namespaces come from the query's own text.
            GraphQueryResult gqr = new IteratorAsGraphQueryResult(aIter, getNamespaces(theQuery));
            if (!needsTx) {
                return gqr;
            }
            return new TransactionManagedQueryResult.GraphResult(mConnection, gqr);
        } catch (Throwable t) {
            if (needsTx) {
                mConnection.rollback();
            }
            Throwables.propagateIfInstanceOf(t , ExecutionException.class);
            throw new ExecutionException(t);
        }
    }

    /**
     * Executes a graph plan the caller built (the statements of a virtual graph, for one) as
     * {@link #executeGraph} does a query's plan.
     */
    public GraphQueryResult executeGraphPlan(Supplier<Plan> theGetPlan, Iterable<Namespace> theNamespaces, ExecutionMonitor theMonitor) throws ExecutionException {
        assertOpen();
        boolean needsTx = !mConnection.isTransactionActive();
        if (needsTx) {
            mConnection.begin();
        }
        try {
            // Passing false takes the read path with a per-query dictionary, and no plan text is
            // passed, so the supplier is always called. theMonitor is used in place of a query's
            // monitor.
            OpBasedStatementIterator aIter = OpBasedStatementIterator.fromExecutablePlan(getExecutablePlan(false, theGetPlan, theMonitor, UnaryOperator.identity()));
            GraphQueryResult gqr = new IteratorAsGraphQueryResult(aIter, theNamespaces);
            return needsTx ? new TransactionManagedQueryResult.GraphResult(mConnection, gqr) : gqr;
        } catch (Throwable t) {
            if (needsTx) {
                mConnection.rollback();
            }
            Throwables.propagateIfInstanceOf(t , ExecutionException.class);
            throw new ExecutionException(t);
        }
    }

    public PathQueryResult executePath(IndexQuery<PathQueryResult> theQuery) throws ExecutionException{
        assertOpen();
        boolean needsTx = !mConnection.isTransactionActive();
        if (needsTx) {
            mConnection.begin();
        }
        try {
            // Planned once and handed to getExecutablePlan, which then uses this plan instead of
            // calling planFor again.
            Plan aOrigPlan = planFor(theQuery);
            // reuse the original plan so its path node and variables can still be inspected
            ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery, aOrigPlan);
            PlanVarInfo aVarInfo = aOrigPlan.getVarInfo();
            PathPlanNode aPathPlanNode = findPathNode(aOrigPlan, theQuery);
            List<String> aPathStartVars = Lists.newArrayListWithExpectedSize(2);
            List<String> aPathEndVars = Lists.newArrayListWithExpectedSize(2);
            // Start and end are variable ids of the unoptimized path node; their names come from
            // the same plan's variable info.
            int aStart = aPathPlanNode.getPathStart().getVariable();
            String aStartVar = aVarInfo.getName(aStart);
            int aEnd = aPathPlanNode.getPathEnd().getVariable();
            String aEndVar = aVarInfo.getName(aEnd);
            int aPath = aPathPlanNode.getPathVariable().getName();
            // Each list receives its terminal's other pattern variables; the terminal variable
            // itself is added at the head further down.
            getPathTerminalVariables(aPathPlanNode.getPathStart(), aPathStartVars, aVarInfo);
            getPathTerminalVariables(aPathPlanNode.getPathEnd(), aPathEndVars, aVarInfo);
            // path could have been reversed, check executable plan to see if so
            PathPlanNode aOptimizedPath = findPathNode(aExecutablePlan.getPlan(), theQuery);
            // aPath and the terminal lists come from the original node. Only the reversal flag is
            // read from the node in the executed plan.
            OpBasedPathIteration aIter = new OpBasedPathIteration(aExecutablePlan.execute(),
                                                                  aPath,
                                                                  aStartVar,
                                                                  aEndVar,
                                                                  aPathStartVars,
                                                                  aPathEndVars,
                                                                  aOptimizedPath.isReversed(),
                                                                  ExecutablePlans.getMappings(aExecutablePlan),
                                                                  aVarInfo);
            // The edge variables are all path variables except start and end. The adds below put
            // start first and end last. For example, a path over ?s ?p ?o running from ?s to ?o
            // first yields [p], then [s, p, o].
            List<String> aEdgeVars = aPathPlanNode.getPath()
                                                  .getAllVars()
                                                  .stream()
                                                  .filter(v -> v != aStart && v != aEnd)
                                                  .map(aVarInfo::getName)
                                                  .collect(Collectors.toList());
            // The start and end names go at index 0, ahead of the pattern variables that
            // getPathTerminalVariables appended.
            aPathStartVars.add(0, aStartVar);
            aPathEndVars.add(0, aEndVar);
            aEdgeVars.add(0, aStartVar);
            aEdgeVars.add(aEndVar);

            PathQueryResult pqr = new IteratorAsPathQueryResult(aIter, aPathStartVars, aPathEndVars, aEdgeVars, () -> { });
            if (!needsTx) {
                return pqr;
            }
            return new TransactionManagedQueryResult.PathResult(mConnection, pqr);
        }
        catch (Throwable t) {
            if (needsTx) {
                mConnection.rollback();
            }
            Throwables.propagateIfInstanceOf(t , ExecutionException.class);
            throw new ExecutionException(t);
        }

    }

    /**
     * Runs a read query with each of its operators profiled, reads all its results and renders the profile
     * (result count and wall time per operator over the executed plan, pre-execution and post-processing time),
     * as {@code query explain --profile} shows it. A failure while reading the results is part of the profile.
     */
    public String profile(IndexQuery<?> theQuery) throws ExecutionException {
        assertOpen();
        boolean needsTx = !mConnection.isTransactionActive();
        if (needsTx) {
            mConnection.begin();
        }
        try {
            // The root data gathers the per-operator counts and times that are rendered at the
            // end; the context and the monitor share it.
            RootProfilerData aRootData = new RootProfilerData();
            ProfilingExecutionContext aProfiling = new ProfilingExecutionContext(aRootData,
                                                                                 new QueryMetrics(Long.MAX_VALUE, QueryMemoryExceedsStrategy.SPILL_TO_DISK));
            // The profiling monitor wraps the query's own monitor. preExecution is called before
            // planning, so planning time counts toward the pre-execution measure.
            ProfilingExecutionMonitor aMonitor = new ProfilingExecutionMonitor(theQuery.getMonitor(), aRootData);
            aMonitor.preExecution();

            // No original plan is given, so the query is planned, or parsed as plan text, here.
            // The setup puts the profiling monitor on the builder and lets aProfiling.profile
            // return the builder that is built.
            ExecutablePlan aPlan = getExecutablePlan(theQuery, null, theBuilder -> aProfiling.profile(theBuilder.monitor(aMonitor)));
            ProfilingResults aResults = aProfiling.getProfilingResults();
            // Iterators.size drains every result, which is what runs the plan. Try-with-resources
            // closes the result afterwards.
            try (QueryResult<?> aResult = profiledResult(theQuery, aPlan, aResults)) {
                Iterators.size(aResult);
            }
            catch (Exception e) {
                // A reading failure is recorded in the profile and not rethrown, so rendering
                // still happens.
                aMonitor.exceptionTriggered(e);
            }
            // A transaction begun here is always rolled back, whether or not reading failed.
            if (needsTx) {
                mConnection.rollback();
            }
            return new ProfilingResultsRenderer().withAssertions(false).render(aResults, aPlan.getPlan());
        }
        catch (Throwable t) {
            if (needsTx) {
                mConnection.rollback();
            }
            Throwables.propagateIfInstanceOf(t, ExecutionException.class);
            throw new ExecutionException(t);
        }
    }

    /**
     * The results of a profiled plan, counted into the profile as they are read; select results also time their
     * decoding. Path queries are read as their solutions.
     */
    private static QueryResult<?> profiledResult(IndexQuery<?> theQuery, ExecutablePlan thePlan, ProfilingResults theResults) {
        // The select branch reads the projection through get() without a check, so a select plan
        // must contain one. The names follow the projected order.
        PlanVarInfo aVarInfo = thePlan.getPlan().getVarInfo();
        if (theQuery.isSelect()) {
            List<String> aVars = Lists.newArrayList();
            PlanNodes.projectionOf(thePlan.getPlan().getNode()).get().getProjectedVariables().forEach(aVar -> aVars.add(aVarInfo.getName(aVar)));
            return new ProfiledSelectQueryResult(thePlan.getPlan(), theResults, new IteratorAsTupleQueryResult(
                new ProfilingBindingSetIterator(thePlan.execute(), aVars, ExecutablePlans.getMappings(thePlan), aVarInfo,
                                                theResults.getRootProfilerData()), aVars));
        }
        else if (theQuery.isGraph()) {
            return new ProfiledGraphQueryResult(thePlan.getPlan(), theResults,
                                                new IteratorAsGraphQueryResult(OpBasedStatementIterator.fromExecutablePlan(thePlan), getNamespaces(theQuery)));
        }
        // Every query that is neither select nor graph reaches this branch and is read as booleans
        // from each solution's multiplicity.
        return new ProfiledBooleanQueryResult(thePlan.getPlan(), theResults,
                                              new IteratorAsBooleanQueryResult(CloseableIterator.transform(thePlan.execute(), (Solution theSolution) -> theSolution.getMultiplicity() > 0), () -> { }));
    }

    public SelectQueryResult executeSelect(IndexQuery<SelectQueryResult> theQuery) throws ExecutionException {
        assertOpen();
        boolean needsTxn = !mConnection.isTransactionActive();
        if (needsTxn) {
            mConnection.begin();
        }
        try {
            ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery);
            PlanVarInfo aVarInfo = aExecutablePlan.getPlan().getVarInfo();
            Projection aProjection = PlanNodes.projectionOf(aExecutablePlan.getPlan().getNode()).get();
            List<String> aProjectionVariables = Lists.newArrayListWithExpectedSize(aProjection.getProjectedVariables().size());
            // The names, in projected order, serve both as the binding names and as the result's
            // column list.
            aProjection.getProjectedVariables().forEach(aVar -> aProjectionVariables.add(aVarInfo.getName(aVar)));

            SelectQueryResult tqr = new IteratorAsTupleQueryResult(new OpBasedBindingSetIteration(aExecutablePlan.execute(),
                                                                                                  aProjectionVariables,
                                                                                                  ExecutablePlans.getMappings(aExecutablePlan),
                                                                                                  aVarInfo),
                                                                   aProjectionVariables);

            if (!needsTxn) {
                return tqr;
            }

            return new TransactionManagedQueryResult.TupleResult(mConnection, tqr);
        } catch(Throwable t) {
            if (needsTxn) {
                mConnection.rollback();
            }
            Throwables.propagateIfInstanceOf(t , ExecutionException.class);
            throw new ExecutionException(t);
        }
    }

    public boolean executeUpdate(UpdateQuery theQuery) throws ExecutionException{
        assertOpen();
        boolean needsTx = !mConnection.isTransactionActive();
        if (needsTx) {
            mConnection.begin();
        }
        try {
            ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery);
            try (SolutionIterator aResult = aExecutablePlan.execute()) {
                // iterating the result is what actually executes the query
                Iterators.size(aResult);
            }
            // Commits only a transaction begun here. Inside a caller's transaction the changes are
            // left for the caller to commit.
            if (needsTx) mConnection.commit();
        }
        catch (Throwable t) {
            if (needsTx) {
                mConnection.rollback();
            }
            // propagateIfPossible lets RuntimeException and Error pass unchanged; only other
            // checked throwables are wrapped.
            Throwables.propagateIfPossible(t , ExecutionException.class);
            throw new ExecutionException(t);
        }
        // True whenever no exception was thrown.
        return true;
    }

    private PathPlanNode findPathNode(Plan thePlan, IndexQuery<PathQueryResult> theQuery) {
        // findPathNode declares no checked exceptions, so ExecutionException must be unchecked.
        // The message carries the query text and the rendered plan.
        Optional<PlanNode> aResult = PlanNodes.find(thePlan.getNode(), n -> n.getType() == PlanNodeType.Path);
        return (PathPlanNode) aResult.orElseThrow(() -> new ExecutionException("Invalid path query or incorrect translation: path operator not found\n"
                                                                               + theQuery.getQueryString()
                                                                               + "\n"
                                                                               + PlanUtil.toString(thePlan)));
    }

    private void getPathTerminalVariables(PathTerminal theTerminal, List<String> theVars, PlanVarInfo theVarInfo) {
        // Only pattern terminals contribute names, in the order of the pattern's getAllVars.
        theTerminal.accept(new PathTerminalVisitor<Void>() {
            @Override
            public Void visit(PatternPathTerminal theTerminal) {
                theTerminal.getPattern()
                           .getAllVars()
                           .stream()
                           .filter(v -> v != theTerminal.getVariable())
                           .map(theVarInfo::getName)
                           .forEach(theVars::add);
                return null;
            }
        });
    }

    private Plan planFor(Query<?> theQuery){
        // Options, parameters, dataset, hints, services and the graph filter all go into the plan
        // context before planning.
        PlanContext.PlanContextBuilder aBuilder = PlanContext.builder()
                                                             .setAll(Options.combine(mOptions, mConnection.getConnectionProperties()))
                                                             .set(Plans.PARAMETERS, theQuery.getParameters())
                                                             .set(Plans.DATASET, theQuery.getDataset())
                                                             .set(Plans.HINTS, theQuery.getHints())
                                                             .services(mServiceRegistry)
                                                             .filter(mFilter);
        // -1 marks "not set". A query that is not an IndexQuery gets -1 for both and no LIMIT or
        // OFFSET is set; an IndexQuery reporting -1 is treated the same way.
        long aLimit = limit(theQuery);
        long aOffset = offset(theQuery);
        if(aLimit != -1){
            aBuilder.set(Plans.LIMIT, aLimit);
        }
        if(aOffset != -1){
            aBuilder.set(Plans.OFFSET, aOffset);
        }
        // include any namespaces defined in this DB
        mConnection.as(ConnectableIndexConnection.class)
                   .map(ConnectableIndexConnection::getNamespaces)
                   .ifPresent((theNamespaces) -> theNamespaces.forEach(aBuilder::namespace));
        try {
            return aBuilder.build().planFor(theQuery);
        }
        catch (PlanException e) {
            // Planner errors leave as ExecutionException, which the callers' catch blocks rethrow
            // as they stand.
            throw new ExecutionException(e);
        }
    }

    private ExecutablePlan getExecutablePlan(Query<?> theQuery) throws ExecutionException {
        return getExecutablePlan(theQuery, null);
    }

    private ExecutablePlan getExecutablePlan(Query<?> theQuery, Plan theOriginalPlan) throws ExecutionException {
        return getExecutablePlan(theQuery, theOriginalPlan, UnaryOperator.identity());
    }

    /**
     * As {@link #getExecutablePlan(Query, Plan)}, with theSetup applied to the execution context's builder
     * (the profiler sets its monitor and operator wrapper there).
     */
    private ExecutablePlan getExecutablePlan(Query<?> theQuery, Plan theOriginalPlan,
                                             UnaryOperator<ExecutionContext.Builder> theSetup) throws ExecutionException {
        // a query plan given as text (SPARQLUtil.QueryType.PLAN) is read over the query's reader, not planned
        final boolean aPlanText = theOriginalPlan == null && !(theQuery instanceof UpdateQuery) && isPlanText(theQuery.getQueryString());
        // The supplier returns the given plan or else calls planFor lazily; it is not called at
        // all when plan text is used. Plan text is considered only for non-update queries without
        // an original plan.
        return getExecutablePlan(theQuery instanceof UpdateQuery, () -> theOriginalPlan != null ? theOriginalPlan : planFor(theQuery),
                                 aPlanText ? theQuery.getQueryString() : null, theQuery.getMonitor(), theSetup);
    }

    private ExecutablePlan getExecutablePlan(boolean theUpdate, Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor,
                                             UnaryOperator<ExecutionContext.Builder> theSetup) throws ExecutionException {
        // No plan text, so the plan always comes from theGetPlan.
        return getExecutablePlan(theUpdate, theGetPlan, null, theMonitor, theSetup);
    }

    /**
     * With thePlanText (a query plan given as text), the plan is read from it with the query's reader and runs
     * as it stands, not optimized; else theGetPlan's plan is optimized.
     */
    private ExecutablePlan getExecutablePlan(boolean theUpdate, Supplier<Plan> theGetPlan, String thePlanText, ExecutionMonitor theMonitor,
                                             UnaryOperator<ExecutionContext.Builder> theSetup) throws ExecutionException {

        // Execution needs the connection to expose an IndexConnection.
        IndexConnection aIdxConn = mConnection.as(IndexConnection.class).orElse(null);
        if (aIdxConn == null) {
            throw new ExecutionException("Must provide a connection to the database in order to execute a query.");
        }
        // begin an index transaction if one isn't already active
        boolean aInTx = aIdxConn.isInTransaction();
        // An index transaction begun here is not ended in this method.
        if (!aInTx) {
            try {
                aIdxConn.begin();
            }
            catch (IndexException theE) {
                throw new ExecutionException(theE);
            }
        }
        // Taken before the branch so the finally can close it on every path.
        IndexReader aReader = aIdxConn.getReader();
        try {
            IndexConnection aOverrideConnection;

            boolean aUpdateQuery = theUpdate;

            if(aUpdateQuery){
                // updates use the connection's own dictionary directly
                aOverrideConnection = aIdxConn;
            }else{
                // Each read plan gets a new dictionary built from the reader's mappings. Plan
                // parsing and the execution context both reach it, through the override reader and
                // the override connection.
                QueryMappingDictionary aNewDict = SimpleQueryMappingDictionary.create(aReader.getMappings());
                // aReader is rebound to the wrapper, so the finally closes the wrapper.
                aReader = new OverrideMappingDictionaryIndexReader(aReader, aNewDict);
                aOverrideConnection = new OverrideMappingDictionaryIndexConnection(aIdxConn, aNewDict);
            }

            // Behaves like mConnection except that IndexConnection requests get
            // aOverrideConnection.
            ConnectableConnection aConnection = new QueryTransactionalConnectableConnection(mConnection, aOverrideConnection);

            // With plan text, the text is parsed over the override reader and theGetPlan is never
            // called.
            Plan aOrigPlan = thePlanText != null ? parsePlan(thePlanText, aReader) : theGetPlan.get();
            // The active-graph cache is built from the plan's own dataset. theSetup receives the
            // builder after these settings, so whatever it sets is applied on top of them.
            ExecutionContext aContext = theSetup.apply(ExecutionContext.builder(aConnection, aOrigPlan)
                                                                                  .monitor(theMonitor)
                                                                                  .setAll(mOptions)
                                                                                  .activeGraphCache(CachedActiveGraph.of(aOrigPlan.getQueryDataset()))
                                                                                  .graphFilter(mFilter)
                                                                                  .memoryContext(mMemoryContext)
                                                                                  .serviceRegistry(mServiceRegistry))
                                                                                  .build();
            // A plan given as text runs through create, without optimization.
            return thePlanText != null ? ExecutablePlanFactory.Instance.create(aContext) : ExecutablePlanFactory.Instance.createOptimized(aContext);
        }
        catch (DrasatorSecurityException e) {
            // Security failures keep their message as the ExecutionException message.
            throw new ExecutionException(e.getMessage(), e);
        }
        finally{
            // Runs on success and on failure; the index transaction is left as it is.
            IndexUtils.closeQuietly(aReader);
        }
    }

    /**
     * Reads a query plan given as text: the QUERYPLAN keyword, then the plan as explain renders it (its prefix
     * lines may stand before or after the keyword). With a reader, its constants take the reader's ids and its
     * nodes are costed.
     */
    static Plan parsePlan(String theQuery, IndexReader theReader) {
        // Removes only the first case-insensitive whole-word QUERYPLAN, with its trailing spaces
        // or tabs and one newline. For example, "queryplan \nProjection" becomes "Projection".
        return new PlanParser(theReader).parse(theQuery.replaceFirst("(?i)\\bQUERYPLAN\\b[ \\t]*\\n?", ""));
    }

    private static boolean isPlanText(String theQuery) {
        try {
            return SPARQLUtil.getType(theQuery) == SPARQLUtil.QueryType.PLAN;
        }
        catch (IllegalArgumentException e) {
            // no query keyword: the query parser reports it
            return false;
        }
    }

    private static long limit(Query theQuery){
        // Only an IndexQuery carries limit and offset; other queries get the -1 that planFor
        // skips.
        if(theQuery instanceof IndexQuery){
            return ((IndexQuery<?>)theQuery).limit();
        }
        return -1;
    }

    private static long offset(Query theQuery){
        if(theQuery instanceof IndexQuery){
            return ((IndexQuery<?>)theQuery).offset();
        }
        return -1;
    }

    private static Iterable<Namespace> getNamespaces(Query theQuery) {
        return SPARQLUtil.getNamespaces(theQuery.getQueryString());
    }

    protected void assertOpen() {
        // Thrown before any transaction is begun.
        if (!mConnection.isOpen()) {
            throw new IllegalStateException("Cannot query against a closed connection");
        }
    }

    private static final class QueryTransactionalConnectableConnection extends DelegatingTransactionalConnectableConnection {
        private final IndexConnection mIdxConn;

        QueryTransactionalConnectableConnection(TransactionalConnectableConnection theConn, IndexConnection theIdxConn) {
            super(theConn);
            mIdxConn = theIdxConn;
        }

        /**
         * IndexConnection or any subtype requested gets the override connection; every other type
         * goes to the wrapped connection.
         */
        @Override
        public <T>Optional<T> as(Class<T> theType) {
            if (IndexConnection.class.isAssignableFrom(theType)) {
                return Optional.<T>of((T) mIdxConn);
            }
            else {
                return super.as(theType);
            }
        }
    }

    /**
     * Readers and writers taken from this connection report the per-query dictionary instead of
     * the index's own.
     */
    private static class OverrideMappingDictionaryIndexConnection extends DelegatingIndexConnection {

        private final QueryMappingDictionary mDict;

        private OverrideMappingDictionaryIndexConnection(IndexConnection theIndexConnection, QueryMappingDictionary theDict) {
            super(theIndexConnection);
            mDict = theDict;
        }

        @Override
        public IndexReader getReader() {
            // Every reader is wrapped anew around the delegate's reader.
            return new OverrideMappingDictionaryIndexReader(super.getReader(), mDict);
        }

        @Override
        public IndexWriter getWriter() throws IndexException {
            return new OverrideMappingDictionaryIndexWriter(super.getWriter(), mDict);
        }
    }

    /**
     * Only getMappings is replaced; everything else goes to the wrapped reader.
     */
    private static class OverrideMappingDictionaryIndexReader extends DelegatingIndexReader {
        private final MappingDictionary mMappingDictionary;

        OverrideMappingDictionaryIndexReader(IndexReader theReader, MappingDictionary theMappingDictionary) {
            super(theReader);
            mMappingDictionary = theMappingDictionary;
        }

        @Override
        public MappingDictionary getMappings() {
            return mMappingDictionary;
        }
    }

    /**
     * Only getMappings is replaced; everything else goes to the wrapped writer.
     */
    private static class OverrideMappingDictionaryIndexWriter extends DelegatingIndexWriter {
        private final MappingDictionary mMappingDictionary;

        OverrideMappingDictionaryIndexWriter(IndexWriter theReader, MappingDictionary theMappingDictionary) {
            super(theReader);
            mMappingDictionary = theMappingDictionary;
        }

        @Override
        public MappingDictionary getMappings() {
            return mMappingDictionary;
        }
    }
}
