/*
 * Groups the input's solutions and computes aggregates, producing one aggregated solution per
 * group. On the first computeNext the input is examined. An empty input yields a single aggregated
 * solution from a cleared seed with multiplicity 0. An input sorted on the sole grouping column is
 * grouped in one streaming pass. Any other input is loaded into a mutable table keyed on the group
 * columns, and that table's iteration supplies the groups.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.util.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.MutableMapSolutionTable;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.Map;

final class GroupOp extends AbstractUnaryOperator implements GroupByOperator {

    private final Collection<Integer> mGroupIndexes;
    /**
     * Aggregates keyed by integer index, handed to every AggregatedSolutionSequence this operator
     * creates.
     */
    private final Map<Integer, Aggregate<?>> mAggregates;

    private Iteration<Solution, OperatorException> mIterator;

    private final Solution mSoln;

    /**
     * Set by every branch of buildGroups, to an empty table on the empty and sorted paths, so
     * close can release it once groups exist.
     */
    private SolutionTable mGroups;

    public GroupOp(ExecutionContext theContext,
                   Operator theOp,
                   Collection<Integer> theGroups,
                   Map<Integer, Aggregate<?>> theAggregates) {
        super(theContext, theOp);
        mSoln = theContext.newSolution();
        mGroupIndexes = theGroups;
        mAggregates = theAggregates;
    }

    @Override
    public void close() throws OperatorException {
        try {
            super.close();
        }
        finally {
            // The iteration is closed quietly, and the table is closed even if the superclass
            // close threw. mGroups is still null if no result was ever requested.
            Iterations.closeQuietly(mIterator);

            if (mGroups != null) {
                mGroups.close();
            }
        }
    }

    @Override
    public Collection<Integer> getGroupVars() {
        return mGroupIndexes;
    }

    @Override
    public String toString() {
        StringBuilder aArgs = new StringBuilder();
        if (!mGroupIndexes.isEmpty()) {
            aArgs.append("by=[").append(Joiner.on(", ").join(mGroupIndexes)).append("]");
        }
        if (!mAggregates.isEmpty()) {
            aArgs.append(" aggregates=[").append(Joiner.on(", ").withKeyValueSeparator(" as ").join(mAggregates)).append("]");
        }
        return "Group(" + aArgs.toString().trim() + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        if (mIterator == null) {
            mIterator = buildGroups();
        }

        if (mIterator.hasNext()) {
            return mIterator.next();
        }
        else {
            return endOfData();
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    private Iteration<Solution, OperatorException> buildGroups() throws OperatorException {

        // An input with no solutions at all still yields exactly one aggregated row. An input
        // whose solutions all have multiplicity 0 does not take this branch, so it goes through
        // one of the other branches instead.
        if (!getArg().hasNext()) {
            mGroups = SolutionTables.empty();
            return buildEmptyGroup();
        }

        SortType aSortType = getArg().getSortType();
        int aSortKey = aSortType.getSingleSortKey();
        // Streaming applies only to a sorted input with exactly one grouping column that is also
        // the sort key. Example: groups {4} with the input sorted on 4 streams, while groups {4,
        // 5} fall through to the table.
        if (aSortType.isSorted() && mGroupIndexes.size() == 1 && mGroupIndexes.contains(aSortKey)) {
            return buildSortedGroups(aSortKey);
        }
        else {
            mGroups = buildUnsortedGroups();

            return mGroups.iteration();
        }
    }

    private Iteration<Solution, OperatorException> buildEmptyGroup() throws OperatorException {
        // The single output row starts from a copy of the template solution with no values and
        // multiplicity 0.
        final Solution s = mSoln.copy();
        s.clear();
        s.setMultiplicity(0);
        final AggregatedSolutionSequence aSolnSeq = createSolutionSequence(s);

        return Iterations.singletonIteration(aSolnSeq.getAggregatedSolution());
    }

    private AggregatedSolutionSequence createSolutionSequence(final Solution theSolution) {
        return new AggregatedSolutionSequence(theSolution, getMappings(), mAggregates);
    }



    private Iteration<Solution, OperatorException> buildSortedGroups(final int mSortKey)  throws OperatorException {

        mGroups = SolutionTables.empty();

        return new AbstractIteration<Solution, OperatorException>() {

            // Taken once; groups are read straight from the live input, so each computeNext
            // consumes exactly one group.
            final Operator mOp = getArg();

            @Override
            protected Solution computeNext() throws OperatorException {

                Solution aSoln = getFirstSolution(mOp);
                if (aSoln == null) {
                    return endOfData();
                }

                AggregatedSolutionSequence aSolnSeq = createSolutionSequence(aSoln);

                // The first kept solution's sort-key value defines the group, and later solutions
                // join it while their value matches.
                long aSortedValue = aSoln.get(mSortKey);

                while (mOp.hasNext()) {
                    // peek is used instead of next so that the first solution of the following
                    // group stays unread. Example: keys 1, 1, 2 give a group of two, and 2 starts
                    // the next call.
                    aSoln = mOp.peek();
                    // Solutions with zero multiplicity are stepped over without ending the group
                    // and are not added to it.
                    if (aSoln.getMultiplicity() > 0) {
                        if (aSoln.get(mSortKey) != aSortedValue) {
                            break;
                        }

                        aSolnSeq.add(aSoln);
                    }

                    mOp.next();
                }

                return aSolnSeq.getAggregatedSolution();
            }
        };
    }

    private Solution getFirstSolution(Operator theOp) throws OperatorException {
        while (theOp.hasNext()) {
            Solution aSoln = theOp.next();
            if (aSoln.getMultiplicity() > 0) {
                return aSoln;
            }
        }

        return null;
    }

    private SolutionTable buildUnsortedGroups() throws OperatorException {

        Supplier<MutableSolutionSequence> aSupplier = new Supplier<MutableSolutionSequence>() {

            @Override
            public MutableSolutionSequence get() {
                return createSolutionSequence(null);
            }
        };

        // With no group columns the table is built without key columns. Otherwise the grouping
        // indexes become its key columns, in the collection's iteration order.
        MutableMapSolutionTable aBuilder = mGroupIndexes.isEmpty() ?
                                           new MutableMapSolutionTable(aSupplier) :
                                           new MutableMapSolutionTable(aSupplier, Ints.toArray(mGroupIndexes));

        Solution s;
        while (getArg().hasNext()) {
            s = getArg().next();
            if (s.getMultiplicity() == 0) {
                continue;
            }

            s.setValue((long)0);
            aBuilder.add(s.copy());
        }

        return aBuilder;
    }
}
