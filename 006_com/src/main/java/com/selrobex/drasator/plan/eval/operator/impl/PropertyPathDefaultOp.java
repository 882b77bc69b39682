package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.timer.GlobalTimer;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.util.BindVarsToConstants;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Queue;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * <p>Run an unbounded (min 0 or 1) property path.  The algorithm for this expands the path until it closes up by repeated iterating.
 * It begins with the special case for where min length is 0, then by examing the current solution we set the template solution to have
 * the start and end values and then the context value so that each call to {@link #computeNext} we can simply set the values without
 * needing to create new solutions.  It then executes a normal path from the given start value to the end and computes all the results
 * from which it adds these pairs to a list as pairs.  Once this query has finished, we keep track of these pairs and iterate.  This will
 * lead to additions new pairs which we then check if we have already seen.  If not, then we run off of that new path and keep adding
 * the newly discovered pairs to run.  Rinse/repeat until a closure is reached</p>.
 *
 * <p>At this point, we also check the cancellation</p>.
 */
final class PropertyPathDefaultOp extends AbstractPropertyPathOperator {

    /**
     * Created lazily on the first computeNext: a zero-length operator when the minimum is 0 and
     * the path is Empty, otherwise a PathOp.
     */
    private Operator mChildOperator;
    /**
     * Used only by the zero-length operator.
     */
    private final Set<Long> mFilteredValues;

    PropertyPathDefaultOp(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength, Variable thePathStart, Variable thePathEnd, Variable theContext,
                          long[] theActiveGraph, Set<Long> theFilteredValues, PlanVarInfo theInfo) {
        super(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph, theInfo);

        mFilteredValues = theFilteredValues;
    }

    @Override
    public void close() throws OperatorException {
        super.close();
        if (mChildOperator != null) {
            mChildOperator.close();
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Cancellation is checked once per produced solution.
        checkCanceled();

        if (mChildOperator == null) {
            // if minLength == 0 and the path is just empty, then we fall back to looking for specific values
            // that match the filter
            if (getMinLength() == 0 && getPath().getType() == PlanNodeType.Empty) {
                mChildOperator = zeroLengthPath();
            } else {
                mChildOperator = new PathOp(mExecutionContext);
            }
        }

        GlobalTimer.start("path.next");
        // The timer is stopped on both branches so each start is paired with a stop.
        if (mChildOperator.hasNext()) {
            Solution aNext = mChildOperator.next();
            GlobalTimer.stop("path.next");
            return aNext;
        }
        GlobalTimer.stop("path.next");

        return endOfData();
    }

    /**
     * The zero-length operator is handed the same visited set and template solution that PathOp
     * uses.
     */
    private Operator zeroLengthPath() {
        return new ZeroLengthPathOp(mExecutionContext, mPathExpr, getMinLength(), getPathStart(), getPathEnd(),
                                                       getContext(), getActiveGraph(), mFilteredValues, mRootVarInfo, mVisited, mTemplateSolution);
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        // Once the child exists, skipping is delegated to it; before the first computeNext the
        // inherited skipTo is used.
        if (mChildOperator != null) {
            return mChildOperator.skipTo(theSoln);
        }

        return super.skipTo(theSoln);
    }

    // the (start, end) pairs already produced
    private Set<UnaryCount> mVisited = Sets.newHashSet();

    /**
     * The operator for computing the path
     */
    private class PathOp extends AbstractOperator {

        // the current length of the path
        private long currLength = 0;

        /**
         * Pairs whose far end has not been expanded yet; filled by PathResultOperator and drained
         * one pair per stage.
         */
        private Queue<UnaryCount> mQueue = Queues.newArrayDeque();

        // the current operator being iterated over
        private SolutionIteration mOp;

        private PathOp(ExecutionContext theIndex) {
            super(theIndex, SortType.UNSORTED);

            // Starting at the minimum length means a minimum of 0 runs the zero-length stage
            // first, and a minimum of 1 starts directly with the path.
            currLength = getMinLength();
        }

        @Override
        public void close() throws OperatorException {
            super.close();
            mVisited = null;

            if (mOp != null) {
                mOp.close();
            }
        }

        @Override
        protected Solution computeNext() throws OperatorException {
            // Each pass starts the next stage until one yields a result: 0 is the zero-length
            // step, 1 is the path itself, and from 2 on each pass expands one queued pair. Past 1
            // the counter counts expansions, not path length.
            while (mOp == null || !mOp.hasNext()) {
                if (mOp != null) {
                    mOp.close();
                    mOp = null;
                }

                if (currLength == 0) {
                    mOp = PropertyPathDefaultOp.this.zeroLengthPath();
                    currLength++;
                }
                else if (currLength == 1) {
                    PlanNode aNode = getPath();

                    try {
                        // The counter advances even if createOp throws, so this stage is not
                        // rebuilt.
                        mOp = new PathResultOperator(createOp(aNode));
                    }
                    finally {
                        currLength++;
                    }
                }
                else {
                    // An empty queue means every reachable pair has been expanded, so the closure
                    // is complete.
                    if (mQueue.isEmpty()) {
                        mOp = new EmptyOp();
                        break;
                    }

                    UnaryCount aPair = mQueue.poll();

                    PlanNode aNode;

                    aNode = getPath();
                    // With a constant start, the path is rerun from the pair's end. Emitted pairs
                    // keep the original start because PathResultOperator uses the constant's
                    // index.
                    if (getPathStart().hasValue()) {
                        Value aValue = getMappings().getValue(aPair.getCount());
                        PlanNodeVarReplacer v = new PlanNodeVarReplacer(ImmutableMap.<PlanNode.VariableOrValue, PlanNode.VariableOrValue> of(getPathStart(), Variable.of(aValue, aPair.getCount())));
                        aNode = TransformingPlanNodeVisitor.transform(aNode, v);
                    }
                    else if (getPathEnd().hasValue()) {
                        Value aValue = getMappings().getValue(aPair.getX());
                        PlanNodeVarReplacer v = new PlanNodeVarReplacer(ImmutableMap.<PlanNode.VariableOrValue, PlanNode.VariableOrValue> of(getPathEnd(), Variable.of(aValue, aPair.getX())));
                        aNode = TransformingPlanNodeVisitor.transform(aNode, v);
                    }
                    else {
                        // With both ends variables, the path is run from the pair's end and the
                        // start is then bound back to the pair's start. For example, pair (a, b)
                        // with an edge b to c yields (a, c).
                        MappingDictionary aDict = getMappings();
                        Value aValue = aDict.getValue(aPair.getCount());
                        BindVarsToConstants aBinder = new BindVarsToConstants(ImmutableMap.of(getPathStart().getName(), Variable.of(aValue, aPair.getCount())));
                        aNode = TransformingPlanNodeVisitor.transform(aNode, aBinder);

                        // have to reset the value since we did a transform above
                        aNode = PlanNodes.bind()
                                .bindTo(getPathStart().getName(), ValueProviders.constant(aDict.getValue(aPair.getX()), aPair.getX()))
                                .arg(aNode)
                                .build();
                    }


                    mOp = new PathResultOperator(createOp(aNode));

                    GlobalTimer.start("create");
                    GlobalTimer.stop("create");

                    currLength++;
                }
            }

            // The row from mOp is discarded. The result is the shared mTemplateSolution, which
            // PathResultOperator fills and which the zero-length stage is also given.
            if (!(mOp instanceof EmptyOp) && mOp.hasNext()) {
                mOp.next();
                return mTemplateSolution;
            }

            return endOfData();
        }

        @Override
        public void accept(OperatorVisitor theVisitor) {
        }

        /**
         * Produces the results of a path evaluation.
         */
        private class PathResultOperator extends AbstractIteration<Solution, OperatorException> implements SolutionIteration {

            private final SolutionIteration mOp;

            private PathResultOperator(SolutionIteration theOp) {
                mOp = theOp;
            }

            @Override
            protected Solution computeNext() throws OperatorException {
                while (mOp.hasNext()) {
                    Solution aSoln = mOp.next();

                    // The context is -1 when there is no context, the constant's index when it is
                    // bound, and otherwise is read from the row.
                    long aContext = getContext() != null ?
                                    getContext().hasValue() ?
                                        getContext().getIndex() :
                                        aSoln.get(getContext().getName()) : -1;

                    // A bound end contributes its constant index, so pairs from expansions keep
                    // the original fixed endpoint.
                    UnaryCount aPair = UnaryCounts.create(getPathStart().hasValue()?
                                                          getPathStart().getIndex() :
                                                          aSoln.get(getPathStart().getName()),
                                                          getPathEnd().hasValue() ?
                                                          getPathEnd().getIndex() :
                                                          aSoln.get(getPathEnd().getName()));
                    // already seen the pair, skip it
                    if (mVisited.contains(aPair)) {
                        continue;
                    }

                    mVisited.add(aPair);

                    // don't put it back on the queue if its both ends are the same, since we'll
                    // immediately find the match we just found below.
                    if (aPair.getX() != aPair.getCount()) {
                        // Expanding from a node back to itself would only repeat the search that
                        // produced this pair.
                        mQueue.offer(aPair);
                    }

                    // The same template object is overwritten and returned for every pair, so a
                    // consumer must copy it to keep earlier values.
                    mTemplateSolution.set(getPathStart().getName(), aPair.getX());
                    mTemplateSolution.set(getPathEnd().getName(), aPair.getCount());

                    // The context is written only when it is an unbound variable.
                    if (getContext() != null && !getContext().hasValue()) {
                        mTemplateSolution.set(getContext().getName(), aContext);
                    }
                    return mTemplateSolution;
                }

                return endOfData();
            }

            @Override
            public SortType getSortType() {
                return mOp.getSortType();
            }

            @Override
            public void close() throws OperatorException {
                try {
                    mOp.close();
                }
                finally {
                    super.close();
                }
            }
        }
    }
}
