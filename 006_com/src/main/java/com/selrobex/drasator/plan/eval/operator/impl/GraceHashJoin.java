/*
 * Joins two inputs by splitting both into two in-memory partitions by the hash of each solution's
 * key columns, then running a HashJoinOp on each partition in turn and streaming the results one
 * after another. Partitioning happens on the first computeNext call and drains both inputs fully,
 * right before left. Each partition pairs a build relation from the right input with a probe
 * relation from the left. close releases the result iteration and every partition, logging their
 * failures instead of rethrowing them.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.ImmutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.SolutionFunnels;
import com.selrobex.drasator.plan.eval.operator.util.SolutionKeySink;
import com.selrobex.drasator.plan.eval.operator.util.SolutionKeySinks;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.Funnel;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GraceHashJoin extends AbstractHashJoinOp {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraceHashJoin.class);

    /**
     * Starts as an empty iteration so close can close it even before any results exist.
     */
    private Iteration<Solution, OperatorException> mResults = Iterations.emptyIteration();

    /**
     * Null until partition runs; computeNext treats null as meaning the inputs have not yet been
     * consumed.
     */
    private Iterable<Partition> mPartitions;

    /**
     * Column whose value is copied into each partitioned solution's value slot, and which is
     * passed on to each per-partition HashJoinOp.
     */
    private final int mJoinKey;

    /**
     * Create a new GraceHashJoin.
     *
     * @param theContext             the database to eval the join against
     * @param theLeft                the left arg
     * @param theRight               the right arg
     * @param theOuterFlag           a flag indicating if this is an optional (outer) join
     * @param theCondition           the join condition
     * @param theJoinKey             the join key
     * @param theCommonVars          the variables hashed for all solutions
     * @param theBuilderFactory      the factory for the solution tables used by the join
     */
    public GraceHashJoin(ExecutionContext theContext,
                         Operator theLeft,
                         Operator theRight,
                         boolean theOuterFlag,
                         ValueProvider theCondition,
                         int theJoinKey,
                         int[] theCommonVars,
                         SolutionTable.SolutionTableBuilderFactory theBuilderFactory) {
        super(theContext,
              theLeft,
              theRight,
              theOuterFlag,
              theCondition, theCommonVars,
              theBuilderFactory);
        mJoinKey = theJoinKey;
    }

    @Override
    public void close() throws OperatorException {
        try {
            // The superclass close runs first. The finally block still closes the results and the
            // partitions if it throws, and their own failures are only logged, so any superclass
            // exception is the one that propagates.
            super.close();
        }
        finally {
            try {
                mResults.close();
            }
            catch (OperatorException e) {
                LOGGER.warn("There was an error closing the join results.", e);
            }
            if (mPartitions != null) {
                for (Partition aPartition : mPartitions) {
                    try {
                        aPartition.close();
                    }
                    catch (OperatorException e) {
                        LOGGER.warn("There was an error closing a partition in the join.", e);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {

        // On the first call only, both inputs are read to the end, so the first result costs a
        // full pass over each input.
        if (mPartitions == null) {
            partition();
            initializeResults();
        }

        if (mResults.hasNext()) {
            return mResults.next();
        }
        else {
            return endOfData();
        }

    }

    private void initializeResults() throws OperatorException {

        // The partition iterator is taken once, so the result iteration visits each partition
        // once, in list order.
        final Iterator<Partition> aPartitionIterator = mPartitions.iterator();

        mResults = new AbstractIteration<Solution, OperatorException>() {

            // Holds the current partition's join results; it starts empty so the first computeNext
            // moves straight on to the first partition.
            private Iteration<Solution, OperatorException> mIter = Iterations.emptyIteration();

            @Override
            protected Solution computeNext() throws OperatorException {
                // Drains the current partition's join before building the next one. Example:
                // partitions giving 3 and 0 rows return three rows, then an empty join, and then
                // the loop ends.
                while (mIter.hasNext() || aPartitionIterator.hasNext()) {

                    if (mIter.hasNext()) {
                        return mIter.next();
                    }
                    else if (aPartitionIterator.hasNext()) {
                        // The finished join is closed before it is replaced, so at most one
                        // per-partition join is open at a time.
                        mIter.close();
                        Partition aPartition = aPartitionIterator.next();
                        // The left partition is passed as the left argument and the right
                        // partition as the right argument, each keeping its input's sort type. The
                        // outer flag, condition, join key, hash columns and table factory pass
                        // through unchanged.
                        mIter = new HashJoinOp(mExecutionContext,
                                               new IterationOperator(aPartition.getProbeRelation().iteration(),
                                                                     getLeftArg().getSortType()),
                                               new IterationOperator(aPartition.getHashRelation().iteration(),
                                                                     getRightArg().getSortType()),
                                               isOuter(),
                                               getCondition(),
                                               mJoinKey,
                                               mHashIndexes,
                                               mTableBuilderFactory);
                    }
                }

                return endOfData();
            }

            @Override
            public void close() throws OperatorException {
                try {
                    mIter.close();
                }
                finally {
                    super.close();
                }
            }
        };
    }

    private void partition() throws OperatorException {

        // Fixed at two partitions. The builder array length is also written as 2, so the two
        // values must change together.
        final int aNumPartitions = 2;

        PartitionBuilder[] aBuilders = new PartitionBuilder[2];
        for (int i = 0; i < aNumPartitions; i++) {
            aBuilders[i] = new PartitionBuilder(ImmutableSolutionSequence.builder(),
                                                ImmutableSolutionSequence.builder());
        }

        // One key column uses the single-value sink, and more than one uses a sink sized to the
        // column count. One sink serves every solution on both sides, and each key is used for its
        // hash right away.
        SolutionKeySink aKeySink = mHashIndexes.length <= 1 ? SolutionKeySinks.one() : SolutionKeySinks.many(mHashIndexes.length);

        final Funnel<Solution> aSolutionFunnel = SolutionFunnels.of(mHashIndexes);

        Solution aInput;
        Solution aSoln;
        SolutionKey aKey;

        while (getRightArg().hasNext()) {
            aInput = getRightArg().next();
            // Solutions with zero multiplicity are dropped before partitioning and never reach the
            // per-partition join.
            if (aInput.getMultiplicity() == 0) {
                continue;
            }

            // A copy is stored because the builders keep every solution until the partitions are
            // built; the join key value is written into the copy, not the input.
            aSoln = aInput.copy();

            aSoln.setValue(aInput.get(mJoinKey));
            aSolutionFunnel.funnel(aSoln, aKeySink);
            aKey = aKeySink.getKey();

            // The partition index is the absolute hashCode mod 2. For example, hashCode -7 gives 7
            // % 2 = 1, so the solution goes to partition 1. Integer.MIN_VALUE stays negative under
            // Math.abs, but its remainder is 0.
            aBuilders[Math.abs(aKey.hashCode()) % aNumPartitions].addToBuildRelation(aSoln);
        }

        // The left input is read only after the right one is exhausted. Its solutions fill the
        // probe side of the same partitions through the same funnel and modulus.
        while (getLeftArg().hasNext()) {
            aInput = getLeftArg().next();
            if (aInput.getMultiplicity() == 0) {
                continue;
            }

            aSoln = aInput.copy();

            aSoln.setValue(aInput.get(mJoinKey));
            aSolutionFunnel.funnel(aSoln, aKeySink);
            aKey = aKeySink.getKey();

            aBuilders[Math.abs(aKey.hashCode()) % aNumPartitions].addToProbeRelation(aSoln);
        }

        ImmutableList.Builder<Partition> aListBuilder = new ImmutableList.Builder<Partition>();
        for (PartitionBuilder aBuilder : aBuilders) {
            aListBuilder.add(aBuilder.build());
        }

        // Assigned only after both inputs are drained and all partitions are built.
        mPartitions = aListBuilder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "GraceHashJoin(keys=" + mJoinKey + (isOuter() ? " outer" : "") + (mCondition != null ? ", " + mCondition : "") + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * Holds one partition's two built sequences: the hash relation comes from the right input and
     * the probe relation from the left.
     */
    private static class Partition {
        private final SolutionSequence mHashRelation;
        private final SolutionSequence mProbeRelation;

        private Partition(SolutionSequence theHashPartition, SolutionSequence theProbePartition) {
            mHashRelation = theHashPartition;
            mProbeRelation = theProbePartition;
        }

        private SolutionSequence getHashRelation() {
            return mHashRelation;
        }

        private SolutionSequence getProbeRelation() {
            return mProbeRelation;
        }

        public void close() throws OperatorException {
            try {
                mHashRelation.close();
            }
            finally {
                mProbeRelation.close();
            }
        }
    }

    /**
     * Collects one partition's solutions into two separate sequence builders until build turns
     * them into a Partition.
     */
    private static class PartitionBuilder {

        private final SolutionSequence.Builder mBuildRelationBuilder;
        private final SolutionSequence.Builder mProbeRelationBuilder;

        private PartitionBuilder(final SolutionSequence.Builder theBuildRelationBuilder, final SolutionSequence.Builder theProbeRelationBuilder) {
            mBuildRelationBuilder = theBuildRelationBuilder;
            mProbeRelationBuilder = theProbeRelationBuilder;
        }

        public PartitionBuilder addToBuildRelation(Solution theSolution) throws OperatorException {
            mBuildRelationBuilder.add(theSolution);
            return this;
        }

        public PartitionBuilder addToProbeRelation(Solution theSolution) throws OperatorException {
            mProbeRelationBuilder.add(theSolution);
            return this;
        }

        public Partition build() throws OperatorException {
            return new Partition(mBuildRelationBuilder.build(), mProbeRelationBuilder.build());
        }
    }

    /**
     * Wraps a partition's iteration as an operator so it can be passed as an argument to
     * HashJoinOp. It has no execution context and cannot be visited.
     */
    private static final class IterationOperator extends AbstractOperator {

        private final Iteration<Solution, OperatorException> mIteration;

        private IterationOperator(final Iteration<Solution, OperatorException> theIteration, final SortType theSortType) {
            super(null, theSortType);
            mIteration = theIteration;
        }

        @Override
        public void accept(final OperatorVisitor theVisitor) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Solution computeNext() throws OperatorException {
            return mIteration.hasNext() ? mIteration.next() : endOfData();
        }

        @Override
        public void close() throws OperatorException {
            // Closing this operator closes the partition iteration; GraceHashJoin.close closes the
            // partition's sequences separately.
            mIteration.close();
        }
    }
}
