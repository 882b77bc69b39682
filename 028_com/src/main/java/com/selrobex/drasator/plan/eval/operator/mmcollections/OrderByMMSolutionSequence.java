/*
 * Collects solutions into a sortable memory-managed array so they can be read back in ORDER BY
 * order. The Builder constructor keeps only the clauses whose variables all belong to the solution
 * factory. From those clauses it derives the sort directions, a long comparator and an
 * InlineSolutionObjectWriterFactory, which is used for every append. initSequence creates the
 * array, sets its comparable long offset to the solution byte size and installs an ascending
 * sorter with that comparator. build wraps the array, or returns an empty sequence when none was
 * created.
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

public class OrderByMMSolutionSequence extends AbstractMMSolutionSequence<Array> implements SolutionSequence {

    private OrderByMMSolutionSequence(final Array theArray, final ElementIO<Solution> theIO) {
        super(theArray, theIO);
    }

    public static Builder builder(final int theSpillingBufferSize,  final MemoryContext theMemoryContext,
                                  final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final OperationTracker theTracker,
                                  final SolutionFactory<?> theSolutionFactory, final List<OrderBy> theOrderClauses,
                                  final MappingDictionary theMappings) {
        return new Builder(theSolutionFactory, theOrderClauses, theMappings, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
    }

    public static SolutionSequence.BuilderFactory<?> factory(final int theSpillingBufferSize,
                                                             final MemoryContext theMemoryContext,
                                                             final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                             final SolutionFactory<?> theSolutionFactory,
                                                             final List<OrderBy> theOrderClauses,
                                                             final MappingDictionary theMappings) {
        // Unlike builder, the factory defers the OperationTracker until a Builder is requested,
        // and each call makes a new Builder.
        return (theTracker) -> new Builder(theSolutionFactory, theOrderClauses, theMappings, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
    }

    private static class Builder extends AbstractMMSolutionSequence.Builder<Array> implements SolutionSequence.Builder {

        private final int mSolutionSize;

        private final LongComparator mComparator;

        private final ObjectWriterFactory<Solution> mObjectWriterFactory;

        Builder(final SolutionFactory<?> theSolutionFactory, final List<OrderBy> theOrderByClauses, final MappingDictionary theMappings,
                final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                final OperationTracker theTracker) {
            super(theSolutionFactory.getSolutionIO(), theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);

            int aOrderedFieldsNumber = 0;
            // The array is sized for all clauses but filled from index 0 only for retained
            // clauses. Trailing slots stay false and are cut off by the subarray below.
            boolean[] aAsc = new boolean[theOrderByClauses.size()];
            List<OrderBy> aOrderedFields = new ArrayList<>(theOrderByClauses.size());
            for (OrderBy aClause: theOrderByClauses) {
                // For example, the clauses ?a DESC, ?x ASC and ?b ASC, where ?x is not a factory
                // variable, give aAsc = [false, true, false] and a count of 2. The comparator then
                // gets the subarray [false, true] and the first-direction flag false.
                if (isComparableVariable(theSolutionFactory, aClause)) {
                    aAsc[aOrderedFieldsNumber] = aClause.isAscending();
                    aOrderedFields.add(aClause);
                    aOrderedFieldsNumber++;
                }
            }

            mSolutionSize = theSolutionFactory.getSolutionIO().byteSize();
            // The first argument is the first retained clause's direction, or true when no clause
            // is retained. With no retained clauses, the inner comparator gets a count of 0 and an
            // empty direction array.
            mComparator = SolutionComparators.byVariable(
                    aOrderedFieldsNumber <= 0 || aAsc[0],
                    SolutionComparators.byVariableComparator(aOrderedFieldsNumber,
                                    ArrayUtils.subarray(aAsc, 0, aOrderedFieldsNumber),
                                    mSolutionSize,
                                    theMappings));
            // The writer gets the retained clauses only, the same clauses whose directions were
            // passed to the comparator.
            mObjectWriterFactory = new InlineSolutionObjectWriterFactory(theMappings, aOrderedFields, mSolutionIO);
        }


        @Override
        public boolean add(final Solution theSolution) throws OperatorException {
            try {
                checkSequence();
                // The guard skips the trace call entirely when tracing is off.
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Adding {} to {}", theSolution, getClass());
                }
                // Each solution is appended and counted, duplicates included, so add always
                // returns true.
                mSequence.append(theSolution, mObjectWriterFactory);
                mSize++;
                return true;
            } catch (final IOException theE) {
                // An IOException from the append is wrapped in OperatorException.
                throw new OperatorException(theE);
            }
        }

        @Override
        Array initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
            LongOptimizedSortableArray aArray = new LongOptimizedSortableArrayImpl(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
            int aId = aArray.createArray();
            aArray.gotoArray(aId);
            // The comparable long offset is set to the serialized solution size that the factory's
            // SolutionIO reports.
            aArray.setComparableLongOffset(mSolutionSize);
            // The sorter always runs ascending; clause directions reach the sort only through the
            // flags built into mComparator.
            aArray.initSorter(SortOrder.ASC, mComparator);
            return aArray;
        }

        @Override
        public SolutionSequence build() throws OperatorException {
            preBuild();
            // A null mSequence gives SolutionSequences.empty().
            return mSequence == null ?
                    SolutionSequences.empty() :
                    new OrderByMMSolutionSequence(mSequence, mSolutionIO);
        }
        
        private boolean isComparableVariable(SolutionFactory<?> theSolutionFactory, OrderBy theClause) {
            // The flag starts true, so an expression with no variables counts as comparable. Any
            // variable the visitor reaches that is missing from the factory's variables turns it
            // false.
            MutableBoolean aBound = new MutableBoolean(true);
            theClause.getExpression().accept(new BaseExpressionVisitor() {

                @Override
                public void visit(Variable theVar) {
                    // ArrayUtils.indexOf returns a negative value when the name is absent, which
                    // marks the clause as not comparable.
                    if (ArrayUtils.indexOf(theSolutionFactory.getVariables(), theVar.getName()) < 0) {
                        aBound.setFalse();
                    }
                }
                
            });
            return aBound.booleanValue();
        }
    }
}
