/*
 * Merges two serialized solution records that each end with an aggregation block, and writes the
 * merged record through a ByteWriter. The block holds one eight-byte value per aggregate, followed
 * by one four-byte type per aggregate; a negative type marks an error. accept updates the value
 * and type slots of a record already in the target. acceptStreamed first copies the current
 * record's body and then appends the merged values and types in order. Both end in
 * calculateValues, which also sums the multiplicity longs when any aggregate needs a count.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.drasator.plan.aggregates.FixedSizeValueAggregate;
import com.selrobex.drasator.plan.aggregates.MathUtils;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.IOException;

public final class CombinedFunctor implements Functor {

    /**
     * Scratch array of mSpillingBufferSize bytes that acceptStreamed uses to copy the record body
     * in chunks.
     */
    private final byte[] mBuffer;

    private final int[] mPositions;

    /**
     * Merged type per aggregate, overwritten on each call and written out after all the values.
     */
    private final int[] mTargetTypes;

    private final int mTypesBufferSize;

    /**
     * True only when every aggregate is associative, so it is also true when there are none.
     */
    private final boolean mAssociative;

    private final boolean mRequireCount;

    private final int[] mTypesPositions;

    private final int mSpillingBufferSize;

    private final int mMultiplicityPosition;

    private final int mAggregationBufferSize;

    private final FixedSizeValueAggregate[] mAggregates;

    /**
     * @param theFixedSizeAggregates the fixed size aggregates
     * @param theSolutionIO          the solutions IO
     * @param theSpillingBufferSize  the spilling buffer size
     */
    CombinedFunctor(final FixedSizeValueAggregate[] theFixedSizeAggregates,
                    final SolutionIO<Solution> theSolutionIO,
                    final int theSpillingBufferSize) {

        int aPosition = 0;
        boolean aAssociative = true;
        this.mAggregates = new FixedSizeValueAggregate[theFixedSizeAggregates.length];
        this.mPositions = new int[mAggregates.length];
        this.mTypesPositions = new int[mAggregates.length];


        // Layout example: with three aggregates the data takes 24 bytes and the types take 12, so
        // mAggregationBufferSize is 36. mPositions become 0, 8, 16 and mTypesPositions become 24,
        // 28, 32, all measured from the start of the block.
        int aDataBufferSize = mAggregates.length * Long.BYTES;
        mTypesBufferSize = mAggregates.length * Integer.BYTES;
        this.mAggregationBufferSize = aDataBufferSize + mTypesBufferSize;


        boolean aRequireCount = false;
        for (FixedSizeValueAggregate aAggregate : theFixedSizeAggregates) {
            aRequireCount = aRequireCount || aAggregate.requireCount();
            this.mAggregates[aPosition] = aAggregate;
            aAssociative = aAssociative && aAggregate.isAssociative();
            this.mPositions[aPosition] = aPosition * Long.BYTES;
            this.mTypesPositions[aPosition] = aDataBufferSize + aPosition * Integer.BYTES;
            aPosition++;
        }

        this.mAssociative = aAssociative;
        this.mRequireCount = aRequireCount;
        this.mSpillingBufferSize = theSpillingBufferSize;
        this.mBuffer = new byte[this.mSpillingBufferSize];
        this.mTargetTypes = new int[theFixedSizeAggregates.length];
        // Offset of the multiplicity long from the start of a record, as the solution IO reports
        // it.
        this.mMultiplicityPosition = theSolutionIO.getMultiplicityIndex();
    }

    public boolean isAssociative() {
        return mAssociative;
    }

    public void acceptStreamed(final ByteReader theCurrentSourceByteReader,
                               final ByteReader theNextSourceByteReader,
                               final ByteWriter theTargetByteWriter, boolean theUseBigEndian) throws IOException {

        final long aCurrentPosition = theCurrentSourceByteReader.getPosition();
        final long aNextPosition = theNextSourceByteReader.getPosition();
        // Everything before the aggregation block is copied unchanged, starting at the current
        // reader's present position. After the copy, the writer position minus these bytes is
        // passed as the record's start in the target.
        final long aBytesToWrite = theCurrentSourceByteReader.length() - mAggregationBufferSize;

        // % copy data
        for (long aActualData = aBytesToWrite; aActualData > 0; ) {
            // Copies at most mSpillingBufferSize bytes per round, so a 10-byte body with a 4-byte
            // buffer goes in chunks of 4, 4 and 2.
            final int aBytesToRead = (int) Math.min(aActualData, mSpillingBufferSize);
            theCurrentSourceByteReader.read(mBuffer, 0, aBytesToRead);
            theTargetByteWriter.write(mBuffer, 0, aBytesToRead);
            aActualData -= aBytesToRead;
        }

        // % calculate aggregation values
        calculateValues(theCurrentSourceByteReader,
                aCurrentPosition,
                theNextSourceByteReader,
                aNextPosition,
                theTargetByteWriter,
                theTargetByteWriter.getPosition() - aBytesToWrite,
                true);
    }

    /**
     * Merges into a record that is already laid out in the target. Each merged value and the type
     * block are written at their slots, and the rest of the target is left as it is.
     */
    public void accept(final ByteReader theCurrentSourceByteReader,
                       final long theCurrentSourcePosition,
                       final ByteReader theNextSourceByteReader,
                       final long theNextSourcePosition,
                       final ByteWriter theTargetByteWriter,
                       final long theTargetPosition, boolean theUseBigEndian) throws IOException {

        calculateValues(theCurrentSourceByteReader,
                theCurrentSourcePosition,
                theNextSourceByteReader,
                theNextSourcePosition,
                theTargetByteWriter,
                theTargetPosition,
                false);
    }

    private void calculateValues(final ByteReader theCurrentSourceByteReader,
                                 final long theCurrentSourcePosition,
                                 final ByteReader theNextSourceByteReader,
                                 final long theNextSourcePosition,
                                 final ByteWriter theTargetByteWriter,
                                 final long theTargetPosition,
                                 final boolean theIsStreamer) throws IOException {

        //% here we aggregate actual values
        for (int aIndex = 0; aIndex < mAggregates.length; aIndex++) {
            try {
                // Slots are addressed from the end of each record: the relative offset is negative
                // and is added to the reader's length. With a 36-byte block, type 1 at offset 28
                // lies at length minus 8; the record's start position is then added.
                final long aRelativeTypePosition = mTypesPositions[aIndex] - mAggregationBufferSize;

                final long aCurrentTypePosition = theCurrentSourceByteReader.length() + aRelativeTypePosition;
                theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + aCurrentTypePosition);
                final int aCurrentType = theCurrentSourceByteReader.readInt();

                final long aNextTypePosition = theNextSourceByteReader.length() + aRelativeTypePosition;
                theNextSourceByteReader.setPosition(theNextSourcePosition + aNextTypePosition);
                final int aNextType = theNextSourceByteReader.readInt();

                final long aRelativeDataPosition = mPositions[aIndex] - mAggregationBufferSize;

                final long aCurrentDataPosition = theCurrentSourceByteReader.length() + aRelativeDataPosition;
                final long aNextDataPosition = theNextSourceByteReader.length() + aRelativeDataPosition;

                // The aggregate combines the two values only when both inputs have a non-negative
                // type.
                if (aCurrentType >= 0 && aNextType >= 0) {
                    theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + aCurrentDataPosition);
                    final long aCurrentValue = theCurrentSourceByteReader.readLong();

                    theNextSourceByteReader.setPosition(theNextSourcePosition + aNextDataPosition);
                    final long aNextValue = theNextSourceByteReader.readLong();

                    // In-place mode seeks the writer to this aggregate's value slot. Streamed mode
                    // relies on the writer already being there, because values are appended in
                    // order.
                    if (!theIsStreamer) {
                        final long aTargetDataPosition = theTargetByteWriter.length() + aRelativeDataPosition;
                        theTargetByteWriter.setPosition(theTargetPosition + aTargetDataPosition);
                    }

                    FixedSizeValueAggregate.PartialResult aAggregationResult = mAggregates[aIndex].aggregateInlined(aCurrentValue, aCurrentType, aNextValue, aNextType);

                    if (aAggregationResult.isError()) {
                        // On an error result the streamed writer still needs eight bytes in this
                        // slot, so the current value is copied. In place, the old target value
                        // stays and only the type is set to -1.
                        if (theIsStreamer) {
                            theTargetByteWriter.writeLong(aCurrentValue);
                        }
                        mTargetTypes[aIndex] = -1;
                    } else {
                        theTargetByteWriter.writeLong(aAggregationResult.mValue);
                        mTargetTypes[aIndex] = aAggregationResult.mDatatype;
                    }
                } else {
                    if (theIsStreamer) {
                        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + aCurrentDataPosition);
                        long aCurrentValue = theCurrentSourceByteReader.readLong();
                        theTargetByteWriter.writeLong(aCurrentValue);
                    }

                    // When either input already has an error type, the current type is kept only
                    // for aggregates that ignore errors; otherwise the result type is -1.
                    mTargetTypes[aIndex] = mAggregates[aIndex].ignoreOnError() ? aCurrentType : -1;
                }
            } catch (ArithmeticException theE) {
                if (theIsStreamer) {
                    theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + theCurrentSourceByteReader.length() + mPositions[aIndex] - mAggregationBufferSize);
                    theTargetByteWriter.writeLong(theCurrentSourceByteReader.readLong());
                }
                mTargetTypes[aIndex] = -1;
            }
        }

        if (!theIsStreamer) {
            // In place, the writer moves to the start of the type block; when streaming, it
            // already sits just after the last value.
            theTargetByteWriter.setPosition(theTargetPosition + theTargetByteWriter.length() - mTypesBufferSize);
        }

        for (int theType : mTargetTypes) {
            theTargetByteWriter.writeInt(theType);
        }

        if (mRequireCount) {

            // The two multiplicities are summed with MathUtils.safeAdd and written at
            // mMultiplicityPosition. The writer's position is saved beforehand and restored
            // afterwards, so it still sits just after the type block.
            long aTargetPosition = theTargetByteWriter.getPosition();

            theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + mMultiplicityPosition);
            long aCurrentMultiplicity = theCurrentSourceByteReader.readLong();

            theNextSourceByteReader.setPosition(theNextSourcePosition + mMultiplicityPosition);
            long aNextMultiplicity = theNextSourceByteReader.readLong();

            theTargetByteWriter.setPosition(theTargetPosition + mMultiplicityPosition);
            theTargetByteWriter.writeLong(MathUtils.safeAdd(aCurrentMultiplicity, aNextMultiplicity));

            theTargetByteWriter.setPosition(aTargetPosition);
        }

        if (theIsStreamer) {
            // Leaves the current reader positioned at its length.
            theCurrentSourceByteReader.setPosition(theCurrentSourceByteReader.length());
        }
    }
}
