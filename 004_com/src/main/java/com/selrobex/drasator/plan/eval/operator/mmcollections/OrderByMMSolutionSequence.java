/*
 * Orders solutions for ORDER BY by appending them, together with their sort data, to one
 * memory-managed sortable array. The Builder keeps only the order clauses whose variables all
 * exist in the solution factory and records their ascending flags. From those clauses it makes a
 * LongComparator and a writer factory that serializes each solution along with its key data.
 * initSequence sets up the array with that comparator and with the comparable long located at an
 * offset equal to the solution byte size. add appends through the writer, and build wraps the
 * array as the result sequence.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.LongOptimizedSortableArrayImpl;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.InlineSolutionObjectWriterFactory;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Order By operator builds one sorted Array with all results.
 */
public class OrderByMMSolutionSequence extends AbstractMMSolutionSequence<Array> implements SolutionSequence {

    private OrderByMMSolutionSequence(Array theArray, ElementIO<Solution> theIO) {
        super(theArray, theIO);
    }

    public static OrderByMMSolutionSequence.Builder builder(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CancelHook theCancelHook, SolutionFactory<?> theSolutionFactory, List<OrderBy> theOrderClauses, MappingDictionary theMappings) {
        return new OrderByMMSolutionSequence.Builder(theSolutionFactory, theOrderClauses, theMappings, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCancelHook);
    }

    public static BuilderFactory<?> factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theSolutionFactory, List<OrderBy> theOrderClauses, MappingDictionary theMappings) {
        return theHook -> new OrderByMMSolutionSequence.Builder(theSolutionFactory, theOrderClauses, theMappings, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theHook);
    }

    private static class Builder extends AbstractMMSolutionSequence.Builder<Array> implements SolutionSequence.Builder {

        /**
         * Byte size of a serialized solution; used as the comparable-long offset in each array
         * element and passed to the comparator.
         */
        private final int mSolutionSize;

        /**
         * Holds the directions of the kept clauses only; clauses skipped as not comparable have no
         * effect on the order.
         */
        private final LongComparator mComparator;

        private final ObjectWriterFactory<Solution> mObjectWriterFactory;

        private boolean isComparableVariable(SolutionFactory<?> theSolutionFactory, OrderBy theClause) {

            // Starts true, so an expression that references no variable is kept as comparable.
            MutableBoolean aBound = new MutableBoolean(true);

            theClause.getExpression().accept(new BaseExpressionVisitor() {
                @Override
                public void visit(Variable theVar) {
                    // Any variable missing from the factory's variables clears the flag, so a
                    // clause with several variables is kept only when every one of them is bound.
                    if (ArrayUtils.indexOf(theSolutionFactory.getVariables(), theVar.getName()) < 0) {
                        aBound.setFalse();
                    }
                }
            });

            return aBound.booleanValue();
        }

        Builder(SolutionFactory<?> theSolutionFactory, List<OrderBy> theOrderByClauses, MappingDictionary theMappings, int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CancelHook theHook) {

            super(theSolutionFactory.getSolutionIO(), theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theHook);

            int aOrderedFieldsNumber = 0;
            // Sized for all clauses, but filled only up to aOrderedFieldsNumber, in the order of
            // the kept clauses. Example: ?a ASC, ?x DESC, ?b DESC with ?x unknown gives true,
            // false and a count of 2.
            boolean[] aAsc = new boolean[theOrderByClauses.size()];

            List<OrderBy> aOrderedFields = new ArrayList<>(theOrderByClauses.size());

            for (OrderBy aClause : theOrderByClauses) {
                // Filter order by clauses that reference variables that do not appear
                // in the workspace bindings
                if (isComparableVariable(theSolutionFactory, aClause)) {
                    aAsc[aOrderedFieldsNumber] = aClause.isAscending();
                    aOrderedFields.add(aClause);
                    aOrderedFieldsNumber++;
                }
            }

            this.mSolutionSize = theSolutionFactory.getSolutionIO().byteSize();

            // The outer direction comes from the first kept clause, or is true when none is kept;
            // subarray trims the flags to exactly the kept count before they are passed on.
            mComparator = SolutionComparators.byVariable(aOrderedFieldsNumber <= 0 || aAsc[0],
                    SolutionComparators.byVariableComparator(aOrderedFieldsNumber,
                            ArrayUtils.subarray(aAsc, 0, aOrderedFieldsNumber),
                            mSolutionSize,
                            theMappings));

            // Built from the same kept clauses, in the same order, that the comparator flags were
            // taken from.
            this.mObjectWriterFactory = new InlineSolutionObjectWriterFactory(theMappings, aOrderedFields, mSolutionIO);
        }

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            try {
                checkSequence();
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Adding {} to {}", theSolution, getClass());
                }

                // Every call appends and counts toward mSize, with no duplicate filtering; an
                // IOException from writing is wrapped in OperatorException.
                mSequence.append(theSolution, mObjectWriterFactory);
                mSize++;
                return true;
            } catch (IOException theE) {
                throw new OperatorException(theE);
            }
        }

        @Override
        Array initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {

            LongOptimizedSortableArray aArray = new LongOptimizedSortableArrayImpl(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);

            int aId = aArray.createArray();

            aArray.gotoArray(aId);

            // Comparison reads the long stored at the solution's byte size within each element.
            aArray.setComparableLongOffset(mSolutionSize);
            // The sorter always runs ascending by mComparator; per-clause directions are carried
            // inside the comparator.
            aArray.initSorter(SortOrder.ASC, mComparator);

            return aArray;
        }

        @Override
        public SolutionSequence build() throws OperatorException {

            preBuild();

            // A builder whose array was never initialised yields the empty sequence, as in
            // MMSolutionSequence.
            return mSequence == null
                    ? SolutionSequences.empty()
                    : new OrderByMMSolutionSequence(mSequence, mSolutionIO);
        }
    }
}
