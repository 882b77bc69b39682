package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.BatchingIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.IRI;

import java.util.Iterator;
import java.util.Set;

/**
 * A query where we evaluate a set of values at a time.
 */
public abstract class BatchingJoinArgServiceQuery extends PlanNodeBodyServiceQuery {

    /**
     * The number of solutions to bind at once.
     */
    public static final int BATCH_SIZE = 100;

    /**
     * The query to evaluate.  This is updated each time evaluate batch is called.
     */
    private PlanNode mCurrBatchBody;

    public BatchingJoinArgServiceQuery(IRI theServiceIri, PlanNode body) {
        super(theServiceIri, body);
        // Until the first batch is evaluated, body() returns the unscoped body, so a call without
        // a join argument evaluates it as given.
        mCurrBatchBody = body;
    }

    /**
     * Evaluate a batch of arguments.
     *
     * @param theContext the query context to evaluate with
     * @param theVarInfo extra var info
     * @return a solution iterator with the solutions.
     */
    protected abstract SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, PlanVarInfo theVarInfo);

    /**
     * Evaluate the batch of arguments.
     *
     * @param theContext the query context to evaluate with
     * @param theBatch the batch of arguments
     * @param theVarInfo extra var info
     * @return a solution iterator with the solutions of the batch
     */
    protected SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, ValuesPlanNode theBatch, PlanVarInfo theVarInfo) {
        // Each batch is scoped over super.body(), the original body, not body(). This way values
        // from an earlier batch are never nested inside the next one.
        mCurrBatchBody = PlanNodes.scopeOf(theBatch, super.body());
        // The subclass reads the scoped body through body(), so the assignment above must come
        // first.
        return evaluateBatch(theContext, theVarInfo);
    }

    /**
     * Called before any body is evaluated in evaluate.
     *
     * @throws OperatorException if the query cannot be evaluated
     */
    protected void preevaluate() throws OperatorException { }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        preevaluate();

        // With no join argument, the whole body runs once, with no values bound.
        if (theArg == null) {
            return evaluateBatch(theContext, theVarInfo);
        }
        else {
            return new BatchingJoinArgIterator(theContext, theArg, theVarInfo);
        }
    }

    @Override
    public PlanNode body() {
        return mCurrBatchBody;
    }

    @Override
    public boolean supportsJoinArgument() {
        return true;
    }

    /**
     * Convert an iterator of solutions to a values node
     *
     * @param theSolns the solutions to convert
     * @param theVars the variables to project
     * @param theDict the dictionary used to look up the values of the bindings
     * @return the values node
     */
    private static ValuesPlanNode solutionsToValues(Iterator<Solution> theSolns, Set<Integer> theVars, MappingDictionary theDict) {
        // The solutions are read only when the bindings supplier is invoked. That supplier can
        // yield results just once, because invoking it drains the iterator.
        return PlanNodes.values().setBindings(theVars,
                                              () -> Streams.stream(theSolns)
                                                           .map(soln -> {
                                                               PlanNodes.BindingsBuilder tuple = PlanNodes.bindingsBuilder();
                                                               // Every variable in theVars is bound in each row,
                                                               // with its ID translated to a value through the
                                                               // dictionary.
                                                               theVars.forEach(var -> tuple.add(var, theDict.getValue(soln.get(var))));
                                                               return tuple.build();
                                                           })
                                                           .iterator()).build();
    }

    /**
     * Solution iterator that wraps the evaluateBatch operation
     */
    private final class BatchingJoinArgIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

        private final ExecutionContext mContext;

        private final Operator mArg;

        private final PlanVarInfo mVarInfo;

        private SolutionIterator<Solution> mSolnIterator;

        private final Iterator<Iterator<Solution>> mArgBatchIterator;

        public BatchingJoinArgIterator(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) {
            // Starting empty makes the first computeNext pull the first batch, and gives the first
            // close call a non-null target.
            mSolnIterator = SolutionIterator.empty();
            mContext = theContext;
            mArg = theArg;
            mVarInfo = theVarInfo;
            // For example, 250 argument solutions give batches of 100, 100 and 50, each evaluated
            // separately.
            mArgBatchIterator = BatchingIterator.sized(theArg, BATCH_SIZE);
        }

        private SolutionIterator<Solution> nextIterator() {
            if (!mArgBatchIterator.hasNext()) {
                return null;
            }

            Iterator<Solution> solnBatch = mArgBatchIterator.next();

            ValuesPlanNode values = solutionsToValues(solnBatch, mArg.getVars(), mContext.getMappings());
            return evaluateBatch(mContext, values, mVarInfo);
        }

        @Override
        protected Solution computeNext() {
            // This is a loop because a batch may yield no solutions. Batches keep being pulled
            // until one has results or the arguments run out.
            while (!mSolnIterator.hasNext()) {
                // Each exhausted batch iterator is closed before it is replaced.
                mSolnIterator.close();

                mSolnIterator = nextIterator();

                // Null marks that no batches remain. mSolnIterator is left null afterwards, which
                // is why close checks for it.
                if (mSolnIterator == null) {
                    return endOfData();
                }
            }

            return mSolnIterator.next();
        }

        @Override
        public void close() throws RuntimeException {
            if (mSolnIterator != null) {
                mSolnIterator.close();
            }
        }

        @Override
        public SortType getSortType() {
            // Batch results are concatenated in argument order, and no sort order is claimed.
            return SortType.UNSORTED;
        }
    }
}
