/*
 * Evaluates a property path in the general case, where either end may be a constant or a variable
 * and the minimum length may be zero. On first use it picks a child: a zero-length operator when
 * the minimum is zero and the path node is Empty, and PathOp otherwise. PathOp runs a zero-length
 * step when the minimum is zero, then the one-step path, then expands each newly reached pair
 * breadth-first from a queue. Results are written into the shared template solution, and a visited
 * set of (start, end) pairs keeps any pair from being returned twice.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.timer.GlobalTimer;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Constant;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.Variables;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.openrdf.model.Value;

final class PropertyPathDefaultOp extends AbstractPropertyPathOperator {

    /**
     * Pairs (start id, end id) already emitted; also passed to the zero-length operator, cleared
     * on reset and set to null when PathOp closes.
     */
    private Set<UnaryCount> mVisited = Sets.newHashSet();

    private Operator mChildOperator;

    /**
     * Only forwarded to the zero-length operator; this class does not read it.
     */
    private final LongSet mFilteredValues;

    PropertyPathDefaultOp(ExecutionContext theIndex,
                          PlanNode theVargExpr,
                          long theMin,
                          QueryTerm theStartVar,
                          QueryTerm theEndVar,
                          QueryTerm theContext,
                          long[] theActiveGraph,
                          LongSet theFilteredValues,
                          PlanVarInfo theVarsInfo) {
        super(theIndex, theVargExpr, theMin, theStartVar, theEndVar, theContext, theActiveGraph, theVarsInfo);
        mFilteredValues = theFilteredValues;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws OperatorException {
        super.close();
        if (mChildOperator != null) {
            mChildOperator.close();
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        checkCanceled();

        if (mChildOperator == null) {

            // With minimum zero and an Empty path node, the dedicated zero-length operator is used
            // instead of the level-by-level walk.
            if (getMinLength() == 0L &&
            // only when pathExpr is pure {0,0} or {0,1}, check for zero length path
                getPath().getType() == PlanNodeType.Empty) {
                mChildOperator = zeroLengthPath();
            }
            else {
                mChildOperator = new PathOp(mExecutionContext);
            }
        }

        GlobalTimer.start("path.next");

        if (mChildOperator.hasNext()) {
            Solution next = mChildOperator.next();
            GlobalTimer.stop("path.next");
            return next;
        }

        // The timer is stopped on both branches so it is never left running.
        GlobalTimer.stop("path.next");
        return endOfData();
    }

    /**
     * Before the first computeNext there is no child to reset; it is still chosen lazily later.
     */
    protected void performReset() throws OperatorException {
        if (mChildOperator != null)
            mChildOperator.reset();
    }

    /**
     * Passes the same visited set and template solution that PathOp uses.
     */
    private Operator zeroLengthPath() {
        return new ZeroLengthPathOp(mExecutionContext,
                                    mPathExpr,
                                    getMinLength(),
                                    getPathStart(),
                                    getPathEnd(),
                                    getContext(),
                                    getActiveGraph(),
                                    mFilteredValues,
                                    mRootVarInfo,
                                    mVisited,
                                    mTemplateSolution);
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        if (mChildOperator != null)
            return mChildOperator.skipTo(theSoln);
        return super.skipTo(theSoln);
    }

    /**
     * Walks the path level by level; the solution it returns is always the outer template,
     * refilled by PathResultOperator.
     */
    private class PathOp extends AbstractOperator {

        /**
         * Starts at the minimum length; the values 0 and 1 select the zero-length and one-step
         * stages, and after that it only counts queue expansions.
         */
        private long currLength = 0L;

        private Queue<UnaryCount> mQueue = Queues.newArrayDeque();

        private SolutionIteration mOp;

        private PathOp(ExecutionContext theIndex) {
            super(theIndex, SortType.UNSORTED);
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

        /**
         * Restarts from the minimum length with an empty queue and visited set, so the walk is
         * repeated in full.
         */
        protected void performReset() throws OperatorException {
            currLength = getMinLength();
            mQueue.clear();
            mVisited.clear();
            if (mOp != null) {
                mOp.close();
            }
            mOp = null;
        }

        @Override
        protected Solution computeNext() throws OperatorException {
            // Each pass replaces an exhausted child with the next stage: zero-length, one-step,
            // then one expansion per queued pair; the loop ends once a child has a result or the
            // queue is empty.
            while (mOp == null || !mOp.hasNext()) {
                if (mOp != null) {
                    mOp.close();
                    mOp = null;
                }
                if (currLength == 0) {
                    // zero-length path first
                    mOp = zeroLengthPath();
                    currLength++;
                    continue;
                }
                else if (currLength == 1) {
                    // Handle depth = 1
                    final PlanNode node = getPath();

                    try {
                        mOp = new PathResultOperator(PropertyPathDefaultOp.this.createOp(node));
                    } finally {
                        currLength++;
                    }
                    continue;
                }
                else if (mQueue.isEmpty()) {
                    // An EmptyOp marks the end, so the check below returns end of data.
                    mOp = new EmptyOp(mExecutionContext);
                    break;
                }

                UnaryCount pair = mQueue.poll();

                PlanNode node = getPath();

                // Example with start :a and edges a→b and b→c: the one-step stage emits (a, b) and
                // queues it; popping it replaces :a with b, which yields c, and since
                // PathResultOperator still reads the outer constant a as the start, it emits (a,
                // c).
                if (getPathStart().isConstant()) {
                    // (:c p* ?x) -> (:c1 p* ?x)
                    final Value value = getMappings().getValue(pair.getCount());
                    final PlanNodeVarReplacer replacer = new PlanNodeVarReplacer(ImmutableMap.of(getPathStart(),
                                                                                                 Variables.of(value, pair.getCount())));

                    node = TransformingPlanNodeVisitor.transform(node, replacer);
                }
                else if (getPathEnd().isConstant()) {
                    // (?x p* :c) -> (?x p* :c1)
                    final Value value = getMappings().getValue(pair.getX());
                    // Here the end constant is replaced by the pair's start id, so the path is
                    // walked backwards from the node reached.
                    final PlanNodeVarReplacer replacer = new PlanNodeVarReplacer(ImmutableMap.of(getPathEnd(),
                                                                                                 Variables.of(value, pair.getX())));

                    node = TransformingPlanNodeVisitor.transform(node, replacer);
                }
                else {
                    // (?x p* ?y, graph ?g) -> (:c1 p* ?y, graph ?g)

                    MappingDictionary dict = getMappings();

                    // With both ends variable, the path is re-run from the pair's end id, and the
                    // bind node writes the pair's start id back into the start variable, so
                    // results read as (start, further end).
                    Value value = dict.getValue(pair.getCount());

                    Map<Integer, Constant> bindMap = ImmutableMap.of(getPathStart().getName(), Variables.of(value, pair.getCount()));

                    node = PlanNodes.applyBindings(node, bindMap);

                    node = PlanNodes.bind()
                                    .bindTo(getPathStart().getName(), Expressions.constant(dict.getValue(pair.getX()), pair.getX()))
                                    .arg(node)
                                    .build();
                }
                mOp = new PathResultOperator(PropertyPathDefaultOp.this.createOp(node));

                GlobalTimer.start("create");
                GlobalTimer.stop("create");

                currLength++;
            }

            // The template is returned instead of the value from next(); each call overwrites the
            // same object.
            if (!(mOp instanceof EmptyOp) && mOp.hasNext()) {
                mOp.next();
                return PropertyPathDefaultOp.this.mTemplateSolution;
            }

            return endOfData();
        }

        @Override
        public void accept(OperatorVisitor theVisitor) {
        }

        private class PathResultOperator
                extends AbstractIteration<Solution, OperatorException>
                implements SolutionIteration {
            private final SolutionIteration mOp;

            private PathResultOperator(SolutionIteration theOp) {
                super();
                mOp = theOp;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected Solution computeNext() throws OperatorException {
                // Loops past duplicate pairs, so each call returns at most one new pair.
                while (mOp.hasNext()) {
                    final Solution soln = mOp.next();

                    // The context is the constant's index, the solution's value for a graph
                    // variable, or -1 when there is no context.
                    final long context = getContext() != null ? getContext().isConstant()
                                                              ? getContext().getIndex()
                                                              : soln.get(getContext().getName())
                                                              : -1;

                    // Each end uses the query constant's index when constant, otherwise the
                    // solution's binding; on expansion runs the outer constant is still used, so
                    // the pair keeps the original start or end.
                    final UnaryCount pair = UnaryCounts.create(getPathStart().isConstant()
                                                               ? getPathStart().getIndex()
                                                               : soln.get(getPathStart().getName()),
                                                               getPathEnd().isConstant()
                                                               ? getPathEnd().getIndex()
                                                               : soln.get(getPathEnd().getName()));

                    if (mVisited.contains(pair)) {
                        continue;
                    }
                    mVisited.add(pair);

                    // Pairs with equal ends are not queued, since expanding (x, x) would only
                    // repeat a search already made from x.
                    if (pair.getX() != pair.getCount()) {
                        mQueue.offer(pair);
                    }

                    PropertyPathDefaultOp.this.mTemplateSolution.set(getPathStart().getName(), pair.getX());
                    PropertyPathDefaultOp.this.mTemplateSolution.set(getPathEnd().getName(), pair.getCount());
                    // Only a variable context needs a binding in the template.
                    if (getContext() != null && !getContext().isConstant()) {
                        PropertyPathDefaultOp.this.mTemplateSolution.set(getContext().getName(), context);
                    }

                    return PropertyPathDefaultOp.this.mTemplateSolution;
                }

                return endOfData();
            }

            @Override
            public void close() throws OperatorException {
                super.close();
                mOp.close();
            }

            @Override
            public SortType getSortType() {
                return mOp.getSortType();
            }
        }
    }
}
