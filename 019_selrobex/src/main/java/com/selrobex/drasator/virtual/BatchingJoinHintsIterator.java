/*
 * Joins the solutions of an argument operator with a virtual graph's service body by issuing one
 * service query per batch of solutions. computeNext drains the current query's iterator, closes
 * it, then asks nextIterator for another batch until the argument is exhausted. nextIterator gets
 * bindings from getNextBatchBindings, drops the consumed solutions from the buffer, and builds a
 * plan that joins the service body with a VALUES node via getPlanWithJoinBindings. Only variables
 * that occur in the service body are bound.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Issue a query per batch of join hints and join solutions to return joined results.
 */
public class BatchingJoinHintsIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {
    private static final int BATCH_SIZE = 100;
    /**
     * Evaluates to 110. The buffer fills to 111 solutions, or until the argument ends. At 111 or
     * more, a batch of 100 is taken. At 110 or fewer, the whole buffer is taken. With 150
     * solutions, the first batch is 100, leaving 11; the next call reads 39 more and sends one
     * batch of 50.
     */
    private static final int SPLIT_THRESHOLD = BATCH_SIZE + BATCH_SIZE/10;

    private ExecutionContext mContext;
    private PlanNode mServiceBody;
    private ExtendedVirtualGraph mVg;
    private Operator mArg;
    private List<Solution> mChildSolutions = new LinkedList<>();
    private SolutionIterator<Solution> mCurrentIterator;
    private Function<Solution, ValuesPlanNode.Bindings> mSolutionToBindings;

    public BatchingJoinHintsIterator(ExecutionContext theContext, PlanNode theServiceBody, ExtendedVirtualGraph theVg, Operator theArg) {
        mContext = theContext;
        mServiceBody = theServiceBody;
        mVg = theVg;
        mArg = theArg;
        ImmutableSet<Integer> aServiceVars = mServiceBody.getAllVars();
        // Converts each child solution into bindings, keeping only service-body variables and
        // resolving each value through the context's mappings.
        mSolutionToBindings = (s) -> {
            PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();
            s.forEach(v -> {
                if (aServiceVars.contains(v.name)) {
                    aBuilder.add(v.name, theContext.getMappings().getValue(v.value));
                }
            });
            return aBuilder.build();
        };
    }

    private List<ValuesPlanNode.Bindings> getNextBatchBindings() {
        // Batch the bindings from the join into query-sized chunks
        while (mChildSolutions.size() <= SPLIT_THRESHOLD && mArg.hasNext()) {
            mChildSolutions.add(mArg.next().copy());
        }

        // Null tells nextIterator, and through it computeNext, that no batches remain.
        if (mChildSolutions.size() == 0) {
            return null;
        }

        int aBatchSize = BATCH_SIZE;
        if (mChildSolutions.size() <= SPLIT_THRESHOLD) {
            aBatchSize = mChildSolutions.size();
        }

        return Streams
                .stream(Iterables.limit(mChildSolutions, aBatchSize))
                .map(mSolutionToBindings)
                .collect(Collectors.toList());
    }

    private SolutionIterator nextIterator() {
        List<ValuesPlanNode.Bindings> aBatchBindings = getNextBatchBindings();
        if (aBatchBindings == null) {
            return null;
        }
        // The consumed prefix is cut off after the bindings list is already collected, so the
        // batch is unaffected. The next fill appends to this sublist view.
        mChildSolutions = mChildSolutions.subList(aBatchBindings.size(), mChildSolutions.size());
        try {
            PlanNode aValuesQuery = getPlanWithJoinBindings(aBatchBindings);
            return mVg.createServiceQuery(aValuesQuery)
                    .evaluate(mContext, null, null);
        } catch (Exception e) {
            // Any failure while planning or evaluating the service query surfaces as a
            // DrasatorException.
            throw new DrasatorException(e);
        }
    }

    private PlanNode getPlanWithJoinBindings(Iterable<ValuesPlanNode.Bindings> theBindings) {
        // The column list comes from the first binding. getNextBatchBindings never returns an
        // empty list, so next() always finds one.
        List<Integer> aVars = Streams
                .stream(theBindings.iterator().next())
                .map(ValuesPlanNode.Binding::getVariable)
                .collect(Collectors.toList());
        PlanNode aNode = PlanNodes.join(mServiceBody,
                PlanNodes.values()
                        .setBindings(aVars, theBindings)
                        .build());
        // The join result is wrapped in a projection over all its variables unless it is already a
        // projection node.
        if (!ProjectionPlanNode.class.isAssignableFrom(aNode.getClass())) {
            aNode = PlanNodes.projection(
                    Projection.of(aNode.getAllVars()),
                    aNode
            );
        }
        return aNode;
    }

    @Override
    protected Solution computeNext() {
        // The loop keeps going past batches whose queries yield nothing, and ends only when
        // nextIterator returns null.
        do {
            if (mCurrentIterator != null && mCurrentIterator.hasNext()) {
                return (Solution)mCurrentIterator.next();
            }
            else if (mCurrentIterator != null) {
                // Each exhausted query iterator is closed before the next batch's query is
                // created.
                mCurrentIterator.close();
            }
            mCurrentIterator = nextIterator();
        } while (mCurrentIterator != null);
        return endOfData();
    }

    @Override
    public void close() throws RuntimeException {
        // Closes only the current query iterator. The argument operator is not closed here.
        if (mCurrentIterator != null) {
            mCurrentIterator.close();
        }
    }

    public SortType getSortType() {
        return SortType.UNSORTED;
    }
}
