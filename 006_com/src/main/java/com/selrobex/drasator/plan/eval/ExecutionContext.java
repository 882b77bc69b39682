package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.Closeable;
import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.base.Optionals;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.memory.HeapPool;
import com.selrobex.common.memory.HeapPools;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.common.memory.OffHeap;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.db.UncloseableConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolution;
import com.google.common.base.Throwables;

/**
 * Context information for an execution that needs to be plumbed into the operator chain
 *
 */
public final class ExecutionContext implements Closeable {

    /**
     * The number of elements in each solution
     */
    private final int mSize;

    /**
     * The active connection over which the plan is being executed
     */
    private final ConnectableConnection mConnection;

    /**
     * The appropriate connection for use with execution
     */
    private final IndexConnection mIndexConnection;

    /**
     * A reader over the connection
     */
    private IndexReader mReader;

    /**
     * Execution monitor which provides information back to the user
     */
    private final ExecutionMonitor mExecutionMonitor;

    /**
     * The default solution factory
     */
    private final SolutionFactory mSolutionFactory = ArraySolution.createSolutionFactory();

    /**
     * The memory pool for use with Off Heap memory operations
     */
    private final OffHeap mMemoryPool = OffHeap.create(MemoryPools.systemChild());

    /**
     * The heap pool for use with heap memory operations
     */
    private final HeapPool mHeapPool = HeapPools.newPool();

    /**
     * Create a new {@link ExecutionContext} with the connection and solution size and a silent execution monitor
     *
     * @param theConnection     the connection that will be used for execution, may be null
     * @param theSize           the number of fields in each solution
     */
    public ExecutionContext(final ConnectableConnection theConnection, final int theSize) {
        // This public constructor always uses the silent monitor.
        this(theConnection, theSize, SilentExecutionMonitor.Instance);
    }

    /**
     * Create a new execution context with the connection and size
     *
     * @param theConnection the connection that will be used for execution
     * @param theSize       the number of fields in each solution
     * @param theExecutionMonitor the monitor for the execution, a silent one is used if null
     */
    ExecutionContext(final ConnectableConnection theConnection, final int theSize, final ExecutionMonitor theExecutionMonitor) {
        mConnection = theConnection;
        mSize = theSize;
        // Null is replaced so that the monitor is never null for the rest of the context's life.
        mExecutionMonitor = theExecutionMonitor == null ? SilentExecutionMonitor.Instance : theExecutionMonitor;
        // A null connection leaves the index connection null; getReader then returns null and
        // getMappings cannot be used.
        mIndexConnection = theConnection != null ? Optionals.require(theConnection.as(IndexConnection.class)) : null;
    }

    /**
     * Return the size of each solution stored by this context (ie the number of "columns")
     *
     * @return the solution size
     */
    public int solutionSize() {
        return mSize;
    }

    public OffHeap getMemoryPool() {
        return mMemoryPool;
    }

    public HeapPool getHeapPool() {
        return mHeapPool;
    }

    /**
     * Create a new solution of the size expected by this
     *
     * @return a new solution
     */
    public Solution newSolution() {
        // Every solution has exactly solutionSize() slots.
        return mSolutionFactory.newSolution(mSize);
    }

    public ConnectableConnection getConnection() {
        return mConnection;
    }

    /**
     * Return the reader for the connection
     *
     * @return a new reader over this connection
     */
    public IndexReader getReader() {
        // The reader is opened lazily on first use and reused afterwards; only close() releases
        // it.
        if (mReader == null && mIndexConnection != null) {
            mReader = mIndexConnection.getReader();
        }
        return mReader;
    }

    /**
     * Return the mapping dictionar for converting ids to and from values
     *
     * @return the mapping dictionary of the reader
     */
    public MappingDictionary getMappings() {
        return getReader().getMappings();
    }

    /**
     * Updates are allowed only when the connection is transactional; any other type, or null,
     * gives false.
     */
    public boolean canPerformUpdate() {
        return mConnection instanceof TransactionalConnectableConnection;
    }

    /**
     * Close all resources associated with this execution context
     * @throws OperatorException if closing any of the resources fails
     */
    @Override
    public void close() throws OperatorException {
        CloseableCloser aCloser = CloseableCloser.create();
        // mReader is still null here if getReader was never called.
        aCloser.register(mReader);
        aCloser.register(mMemoryPool);
        aCloser.register(mHeapPool);
        try {
            aCloser.close();
        }
        catch (Exception e) {
            // OperatorException is rethrown unchanged; any other failure is wrapped, so close only
            // ever throws OperatorException.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    /**
     * Transforms a logical plan into a stack of operators
     *
     * @param thePlan a logical plan ready for execution
     * @return a stack of operator
     */
    public Operator translate(final Plan thePlan) throws TranslateException {
        // nested plans require their own execution context to take into account variables
        return ExecutablePlanFactory.Instance.translate(new ExecutionContext(mConnection, thePlan.getVarInfo().getMaxVarId() + 1), thePlan);
    }

    /**
     * Executes a logical plan against the given store.
     *
     * @param thePlan a plan to execute
     * @return an iteration over the results
     * @throws ExecutionException if there is an error executing the plan
     */
    public Iteration<Solution, ExecutionException> exec(final Plan thePlan) throws ExecutionException {
        return exec(thePlan, true);
    }

    /**
     * Executes a logical plan against the given store.
     *
     * @param thePlan a plan to execute
     * @param theOptimize whether or not the plan should be optimized
     * @return an iteration over the results
     * @throws ExecutionException if there is an error executing the plan
     */
    public Iteration<Solution, ExecutionException> exec(final Plan thePlan, boolean theOptimize) throws ExecutionException {
        return executable(thePlan, theOptimize).execute();
    }

    /**
     * Create an executable plan for the specified logical plan
     *
     * @param thePlan       the plan to create an executable plan from
     * @param theOptimize   whether or not the plan should be optimized
     * @return the executable plan (ie, the physical operator plan that is ready to run)
     */
    public ExecutablePlan executable(final Plan thePlan, boolean theOptimize) throws ExecutionException {
        if (theOptimize) {
            // The nested plan runs over this context's connection through a wrapper rather than
            // taking it directly, and gets a child monitor labelled with its explain string.
            return ExecutablePlanFactory.Instance.createOptimized(new UncloseableConnectableConnection(mConnection), thePlan, mExecutionMonitor.child(PlanUtil.toExplainString(thePlan, Namespaces.DEFAULT)));
        }
        else {
            // Same as above but without optimization; the explain string is built even when the
            // monitor is silent.
            return ExecutablePlanFactory.Instance.create(new UncloseableConnectableConnection(mConnection), thePlan, mExecutionMonitor.child(PlanUtil.toExplainString(thePlan, Namespaces.DEFAULT)));
        }
    }

    /**
     * A silent execution monitor which does nothing
     *
     */
    private static enum SilentExecutionMonitor implements ExecutionMonitor {
        Instance;

        @Override
        public void executionStarted(Operator theOperator) {}

        @Override
        public void executionEnded(Operator theOperator) {}

        @Override
        public ExecutionMonitor child(Object o) {
            // Children are the same silent instance, so nested executions stay silent too.
            return this;
        }
    }
}
