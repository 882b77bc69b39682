/*
 * Turns grouped aggregation results stored on a tape back into solutions. Each tape element is
 * decoded into a solution whose group-by variables are copied into the aggregated solution; the
 * raw value and datatype of each fixed-size aggregate are then read from slots at the element's
 * tail, finalized with the element's multiplicity, and bound as dictionary IDs to that aggregate's
 * target variable. Iteration ends when the tape is exhausted, and closing closes the tape.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.FixedSizeValueAggregate;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

public final class AggregatingFunctorIterator extends BaseAggregationIterator {

    private final SolutionIO<Solution> mIO;

    private final TapeIterator mTapeIterator;

    private final FixedSizeValueAggregate[] mFixedSizeValueAggregates;

    private final ValueInliner mValueInliner;

    public AggregatingFunctorIterator(SolutionIO<Solution> theIO, TapeIterator theTapeIterator, SolutionFactory<?> theFactory, final ObjectIntMap<Aggregate> theAggregates,
                                      FixedSizeValueAggregate[] theFixedSizeValueAggregates, final int[] theGroupByVars, final MappingDictionary theDictionary) {
        super(theFactory, theAggregates, theGroupByVars, theDictionary);

        mValueInliner = ValueInlinerFactory.create();

        mIO = theIO;
        mTapeIterator = theTapeIterator;

        mFixedSizeValueAggregates = theFixedSizeValueAggregates;
    }

    @Override
    protected Solution computeNext() {
        try {
            if (!mTapeIterator.hasNext()) {
                return endOfData();
            }

            TapeElementInput aData = mTapeIterator.next();

            Solution aNext = mIO.getElement(aData);

            for (final int aVar: mGroupByVars) {
                mAggregatedSolution.set(aVar, aNext.get(aVar));
            }

            // the inlined aggregate values and their types are stored at the end of the element
            final int aInlineSlotsDataSize = mAggregates.length * Long.BYTES;
            final int aInlineSlotsTypeSize = mAggregates.length * Integer.BYTES;
            final int aInlineSlotsSize = aInlineSlotsDataSize + aInlineSlotsTypeSize;

            // Slot sizes follow mAggregates.length, with all long values first and all int types
            // after them. For example, with 3 aggregates and a 100-byte element the slots take 24
            // + 12 = 36 bytes, so aggregate 1 reads its value at 100 - 36 + 8 = 72 and its type at
            // 100 - 12 + 4 = 92.
            for (int aIndex = 0; aIndex < mFixedSizeValueAggregates.length; aIndex++) {
                FixedSizeValueAggregate aFixedSizeValueAggregate = mFixedSizeValueAggregates[aIndex];

                aData.setPosition(aData.length() - aInlineSlotsSize + aIndex * Long.BYTES);
                long aLongValue = aData.readLong();

                aData.setPosition(aData.length() - aInlineSlotsTypeSize + aIndex * Integer.BYTES);
                int aType = aData.readInt();

                // A negative stored type skips finalization and binds the target to 0.
                if (aType < 0) {
                    mAggregatedSolution.set(mTargetVars[aIndex], 0L);
                }
                else {
                    Datatype aDataType = Datatype.of(aType);

                    // The decoded solution's multiplicity goes into finalization together with the
                    // raw long and its datatype.
                    ValueOrError aValueOrError = aFixedSizeValueAggregate.finalizeAggregation(mValueInliner, aLongValue, aDataType, aNext.getMultiplicity());

                    // An error result is bound as 0 rather than thrown; otherwise the value is
                    // added to the dictionary and its ID is bound.
                    if (aValueOrError.isError()) {
                        mAggregatedSolution.set(mTargetVars[aIndex], 0L);
                    }
                    else {
                        mAggregatedSolution.set(mTargetVars[aIndex], mDictionary.add(aValueOrError.value()));
                    }
                }
            }

            // Each call rewrites the group-by and target bindings of this field, so a caller must
            // read it before asking for the next element.
            return mAggregatedSolution;
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void close() {
        try {
            mTapeIterator.close();
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }
}
