/*
 * Builds in-memory solutions over a fixed, sorted set of global variable indexes and exposes each
 * one as a fixed-size binary record. A solution is a long array of n value registers followed by
 * one multiplicity register. A conversion table maps a global variable index to its register, or
 * to -1. The SolutionIO from getSolutionIO reads a solution as (n+1)*8 bytes through one reused
 * FlyweightSolutionReader, and decodes bytes back into one reused mutable solution, so each result
 * is valid only until the next call. createSolutionJoiner builds a LeanSolutionJoiner whose output
 * frame is the union of both sides' variables.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

/**
 * <p>Solution factory produce temporal independent solutions that collect values in buffers, buffered arrays are not visible from library user.
 * This factory works for projected variables plane, which means all of the returned solutions will project all of the allowed variables. This
 * solution has limitations that it is handler in memory, and has no persistence capabilities attached to it. Operations on solutions should
 * be performed locally and results should be persisted if future processing or data collapse is intended.</p>
 */
public class LeanSolutionFactory implements SolutionFactory<LeanSolution> {

    /**
     * Set of actual solution variables
     */
    private final int[] mVariables;

    /**
     * Translates global variables to local. Each switch translates some global variable index to local one.
     */
    private final int[] mConversionTable;

    /**
     * Copies the set into an array in the set's iteration order; the caller sorts it afterwards.
     */
    private static int[] initVariables(final Set<Integer> theVariables) {
        final int[] aVariables = new int[theVariables.size()];
        int i = 0;
        int aMaxVar = -1;

        for (int theVar : theVariables) {
            aVariables[i++] = theVar;
            aMaxVar = Math.max(aMaxVar, theVar);
        }

        return aVariables;
    }

    /**
     * Empty solution
     * Don't use unless you know exactly what you are doing
     */
    public LeanSolutionFactory() {
        mVariables = new int[0];
        mConversionTable = new int[0];
    }

    /**
     * Identity frame: global variables 0..theSize-1 map to registers with the same number, e.g.
     * size 3 gives variables [0, 1, 2] and table [0, 1, 2].
     */
    public LeanSolutionFactory(final int theSize) {
        mVariables = IntStream.range(0, theSize).toArray();
        mConversionTable = Arrays.copyOf(mVariables, mVariables.length);
    }

    public LeanSolutionFactory(final Set<Integer> theVariables) {
        mVariables = initVariables(theVariables);

        // The table must reach the largest index, so it gets 1 + max entries, or none for an empty
        // set.
        int aMaxVar = -1;
        for (int theVar : theVariables) {
            aMaxVar = Math.max(aMaxVar, theVar);
        }

        mConversionTable = new int[mVariables.length != 0 ? 1 + aMaxVar : 0];

        // Sorting before numbering makes registers follow ascending global index, which the
        // joiner's merge relies on. For {5, 2} the variables become [2, 5] and the table [-1, -1,
        // 0, -1, -1, 1]; -1 marks a variable outside this frame. Indexes must be non-negative or
        // the table write throws.
        Arrays.sort(mVariables);
        Arrays.fill(mConversionTable, -1);

        int aIdx = 0;
        for (int aIndex : mVariables) {
            mConversionTable[aIndex] = aIdx++;
        }
    }

    /**
     * Constructor for testing only
     */
    @VisibleForTesting
    LeanSolutionFactory(final int[] theConversionTable) {
        // The table is kept as given, and the variables are rebuilt from it as the ascending
        // global indexes with a non-negative entry.
        mConversionTable = theConversionTable;
        mVariables = IntStream.range(0, theConversionTable.length)
                .filter(i -> theConversionTable[i] >= 0).toArray();
    }

    int[] getConversionTable() {
        return mConversionTable;
    }

    @Override
    public int[] getVariables() {
        return mVariables;
    }

    /**
     * Produce new solution in this solution frame. Local solution-independent buffer
     * will be allocated and solution will be frozen to this buffer.
     *
     * @return solution in this frame
     */
    @Override
    public LeanSolutionImpl newSolution() {
        return newSolutionInternal();
    }

    private final LeanSolutionImpl newSolutionInternal() {
        Preconditions.checkArgument(mVariables != null, "Should specify variables indexes");
        // One extra register holds the multiplicity, which the LeanSolutionImpl constructor sets
        // to 1.
        return new LeanSolutionImpl(this, new long[mVariables.length + 1]);
    }

    @Override
    public LeanSolutionFactory variables(final Set<Integer> theVarIndexes) {
        return new LeanSolutionFactory(theVarIndexes);
    }

    @Override
    public LeanSolutionFactory variables(final int theVarNumber) {
        return new LeanSolutionFactory(theVarNumber);
    }

    @Override
    public SolutionJoiner createSolutionJoiner(final Set<Integer> theLeftVars, final Set<Integer> theRightVars) {

        final int[] aLeftIndexes = new int[theLeftVars.size()];
        final int[] aRightIndexes = new int[theRightVars.size()];
        int i = 0;

        for (int aLeft : theLeftVars) {
            aLeftIndexes[i++] = aLeft;
        }

        i = 0;
        for (int aRight : theRightVars) {
            aRightIndexes[i++] = aRight;
        }

        // Both sides are sorted so LeanSolutionJoiner can merge them in one pass. The joined
        // factory's variables are the sorted union, so the merge writes values in the order that
        // factory lays out its registers, e.g. left {1, 3} and right {3, 4} give registers for 1,
        // 3, 4.
        Arrays.sort(aLeftIndexes);
        Arrays.sort(aRightIndexes);

        final LeanSolutionFactory aJoinedFactory = new LeanSolutionFactory(Sets.union(theLeftVars, theRightVars));

        return new LeanSolutionJoiner(aLeftIndexes, aRightIndexes, aJoinedFactory);
    }

    @Override
    public SolutionExtender createSolutionExtender(final Set<Integer> theVars) {
        return new LeanSolutionExtender(theVars);
    }

    /**
     * Reads a solution as longs addressed by register position, not by global variable: position i
     * < n is the value of the i-th frame variable and position n is the multiplicity. Writes are
     * rejected.
     */
    private class LeanSolutionAccessStrategy implements SolutionIO.SolutionByteAccessor {
        static final int longMask = 0x07;

        @Override
        public long getLong(Solution solution, int varIndex) {

            if (varIndex < mVariables.length) {
                // Maps the register position back to its global variable, which get then
                // translates through the conversion table.
                return solution.get(mVariables[varIndex]);
            } else if (varIndex == mVariables.length) {
                return solution.getMultiplicity();
            } else {
                throw new IllegalArgumentException("Offset is out of range");
            }
        }

        long getLongAt(Solution solution, long offset) {
            // Converts a byte offset to a register position, so any offset inside a register
            // returns that whole register.
            return getLong(solution, (int) (offset >> 3));
        }

        @Override
        public byte getByte(Solution solution, long offset) {
            // Takes byte 0 as the least significant whatever the platform order, e.g. offset 11
            // selects register 1, byte 3, shift 24.
            final int varIndex = (int) (offset >> 3);
            final long value = getLong(solution, varIndex);
            final int bytePosition = (int) (offset & longMask);
            final int bitsPosition = bytePosition << 3;
            return (byte) (value >> bitsPosition);
        }

        @Override
        public void putByte(Solution solution, long offset, byte value) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Sequential ByteReader over one solution's (n+1)*8 bytes. One instance is shared by a
     * SolutionIO and re-pointed by setSolution, so it cannot serve two solutions at once.
     */
    public final class FlyweightSolutionReader implements ByteReader {

        final LeanSolutionAccessStrategy mStrategy = new LeanSolutionAccessStrategy();

        long mPosition = 0;

        final boolean mBigEndian;

        final long mLength = Utilities.multiplyIntPowerOfTwoAsLong(mVariables.length + 1, 3);

        LeanSolutionImpl mSolution = null;

        FlyweightSolutionReader(boolean theBigEndian) {
            mBigEndian = theBigEndian;
        }

        /**
         * Resets the position so each new solution is read from its first byte.
         */
        void setSolution(LeanSolutionImpl theSolution) {
            mSolution = theSolution;
            mPosition = 0;
        }

        @Override
        public long length() {
            return mLength;
        }

        @Override
        public long getPosition() {
            return mPosition;
        }

        @Override
        public void setPosition(long thePosition) {
            mPosition = thePosition;
        }

        @Override
        public int read(byte[] theData) {
            return read(theData, 0, theData.length);
        }

        /**
         * Byte-array reads and native reads both go through writeToResource, each with its own
         * byte accessor.
         */
        @Override
        public int read(byte[] theData, int offset, int theLength) {
            return this.writeToResource(ByteArrayAccessor.INSTANCE, theData, offset, theLength);
        }

        @Override
        public int readNative(long address, int theLength) {
            return this.writeToResource(ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR, SystemMemoryAccessor.NATIVE_MEMORY, address, theLength);
        }

        @Override
        public long readBuffer(long[] theBuffer, long theOffset, long theLength) {
            // The bulk copy moves whole registers straight from the solution's array, so position,
            // offset and length must all be multiples of 8. For example, position 8 with length 16
            // copies registers 1 and 2, and the multiplicity is copied too when the range reaches
            // it.
            if (Utilities.modPowerOfTwo(mPosition, 8) != 0 ||
                    Utilities.modPowerOfTwo(theOffset, 8) != 0 ||
                    Utilities.modPowerOfTwo(theLength, 8) != 0) {
                throw new UnsupportedOperationException("unsupported for non aligned longs");
            } else {
                System.arraycopy(this.mSolution.getRegistersInternal(), (int)(mPosition >> 3), theBuffer, (int)(theOffset >> 3), (int)(theLength >> 3));
                mPosition += theLength;
                return theLength;
            }
        }

        @Override
        public byte readByte() {
            final byte value = mStrategy.getByte(mSolution, mPosition);
            mPosition += 1;
            return value;
        }

        @Override
        public int readInt() {
            // Ints, doubles, floats and shorts are decoded by ByteOrderUtil from the strategy in
            // this reader's byte order; each read advances by its width.
            final int value = ByteOrderUtil.readInt(mStrategy, mSolution, mPosition, mBigEndian);
            mPosition += 4;
            return value;
        }

        @Override
        public int readVInt() {
            // Variable-length reads fall back to the fixed-width forms, since every field in the
            // record has a fixed width.
            return readInt();
        }

        @Override
        public long readLong() {
            // Returns the register holding the current position and advances 8 bytes, so positions
            // used with readLong must stay at multiples of 8.
            final long value = mStrategy.getLongAt(mSolution, mPosition);
            mPosition += 8;
            return value;
        }

        @Override
        public long readVLong() {
            return readLong();
        }

        @Override
        public double readDouble() {
            final double value = ByteOrderUtil.readDouble(mStrategy, mSolution, mPosition, mBigEndian);
            mPosition += 8;
            return value;
        }

        @Override
        public float readFloat() {
            final float value = ByteOrderUtil.readFloat(mStrategy, mSolution, mPosition, mBigEndian);
            mPosition += 4;
            return value;
        }

        @Override
        public short readShort() {
            final short value = ByteOrderUtil.readShort(mStrategy, mSolution, mPosition, mBigEndian);
            mPosition += 2;
            return value;
        }

        @Override
        public String readString() {
            throw new UnsupportedOperationException("");
        }
        
        private <R> int writeToResource(ByteAccessor<R> theStrategy, R theResource, long theOffset, int theLength) {
            // Copies at most the bytes left before the end of the record, and returns 0 once the
            // end is reached.
            int lengthToCopy = (int) Math.min(theLength, length() - mPosition);

            int length = lengthToCopy;
            long offset = theOffset;

            if (length == 0) {
                return length;
            }

            // offset is in bytes
            int aLastIndex = Utilities.divideLongPowerOfTwoAsInt(mPosition, 3);

 
            // Copying runs in three steps: the rest of a partly read register, then whole
            // registers, then a leading part of one more register. For example, position 5 and
            // length 12 in a 24-byte record copy bytes 5..7 of register 0, all of register 1 and
            // byte 0 of register 2, leaving the position at 17.
            int bytesOffset = (int) Utilities.modPowerOfTwo(mPosition, 8);
            int remainingBytesToWrite = Math.min(8 - bytesOffset, theLength);
            if (remainingBytesToWrite < 8) {
                long aLongValue = mStrategy.getLong(mSolution, aLastIndex);
                ByteOrderUtil.writeLong(theStrategy, theResource, offset, bytesOffset, aLongValue, remainingBytesToWrite, mBigEndian);
                length -= remainingBytesToWrite;
                if (length <= 0) {
                    mPosition += remainingBytesToWrite;
                    return remainingBytesToWrite;
                }
                aLastIndex++;
                offset += remainingBytesToWrite;
            }

            final int longCount = Utilities.divideIntPowerOfTwoAsInt(length, 3);
            for (int i = 0; i < longCount; i++) {
                ByteOrderUtil.writeLong(theStrategy, theResource,
                        offset + Utilities.multiplyIntPowerOfTwoAsLong(i, 3), mStrategy.getLong(mSolution, aLastIndex + i), mBigEndian);
            }
       
            remainingBytesToWrite = Utilities.modPowerOfTwo(length, 8);
            if (remainingBytesToWrite != 0) {
                ByteOrderUtil.writeLong(theStrategy, theResource,
                        offset + Utilities.multiplyIntPowerOfTwoAsLong(longCount, 3), 0, mStrategy.getLong(mSolution, aLastIndex + longCount), remainingBytesToWrite, mBigEndian);
            }
            // The position advances by the clamped count, not by the requested one.
            mPosition += lengthToCopy;
            return lengthToCopy;
        }
    }

    @Override
    public SolutionIO<Solution> getSolutionIO() {
        // Multi-byte reads use the platform's native byte order.
        final boolean aBigEndian = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
        final FlyweightSolutionReader aReader = new FlyweightSolutionReader(aBigEndian);

        // This single solution receives every getElement result and is overwritten on each call.
        final LeanSolutionImpl mutableSolution = newSolutionInternal();

        // Holds the byte offset of each global variable's register; for {2, 5}, variable 5 maps to
        // 8. Variables outside the frame get -1 << 3, that is -8.
        final int[] variableOffsets = new int[mConversionTable.length];
        for (int i = 0; i < mConversionTable.length; i++) {
            variableOffsets[i] = mConversionTable[i] << 3;
        }

        // A separate strategy instance, used by readFrom rather than the reader's own.
        final LeanSolutionAccessStrategy mStrategy = new LeanSolutionAccessStrategy();

        return new SolutionIO<Solution>() {
            @Override
            public int byteSize() {
                // For {2, 5}, three registers make 24 bytes.
                return Utilities.multiplyIntPowerOfTwoAsInt(mVariables.length + 1, 3);
            }

            @Override
            public SolutionIO.SolutionByteAccessor getSolutionLongAndByteAccessor() {
                return aReader.mStrategy;
            }

            @Override
            public int getLongIndex(int theAttributeIndex) {
                // Returns a byte offset, not a register number.
                return variableOffsets[theAttributeIndex];
            }

            @Override
            public int getMultiplicityIndex() {
                // The multiplicity register comes just after the n variable registers. For {2, 5}
                // that is 2 * 8 = 16.
                return Utilities.multiplyIntPowerOfTwoAsInt(mVariables.length, 3);
            }

            @Override
            public void readFrom(ByteWriter theTargetWriter, Solution theSourceSolution) throws IOException {
                assert theSourceSolution instanceof LeanSolutionImpl;

                // All n+1 registers are written in order with the multiplicity last, which is the
                // same layout the reader produces.
                final long aLength = Utilities.multiplyIntPowerOfTwoAsLong(mVariables.length + 1, 3);
                final int aLongCount = Utilities.divideLongPowerOfTwoAsInt(aLength, 3);

                for (int i = 0; i < aLongCount; i++) {
                    theTargetWriter.writeLong(mStrategy.getLong(theSourceSolution, i));
                }
            }

            @Override
            public ByteReader getReader(Solution theElement) {
                assert theElement instanceof LeanSolutionImpl;
                aReader.setSolution((LeanSolutionImpl) theElement);
                return aReader;
            }

            @Override
            public LeanSolution getElement(ByteReader theBinaryData) {
                try {
                    // Reads from the start of the record into the shared mutable solution, so a
                    // caller who keeps the result must copy it. IOException is rethrown unchecked.
                    theBinaryData.setPosition(0);
                    this.writeTo(theBinaryData, mutableSolution);
                } catch (IOException theE) {
                    throw Utilities.rethrow(theE);
                }
                return mutableSolution;
            }

            @Override
            public void writeTo(ByteReader theBinaryData, Solution theTarget) throws IOException {
                assert theTarget instanceof LeanSolutionImpl;
                final LeanSolutionImpl aSolution = (LeanSolutionImpl) theTarget;

                // Bulk copies the full record, multiplicity included, from the reader's current
                // position into the target's registers. The target must have this frame's register
                // count, and with the flyweight reader the position must be 8-aligned.
                theBinaryData.readBuffer(aSolution.getRegistersInternal(), 0, byteSize());
            }

            @Override
            public void writeTo(ByteReader theBinaryData, Solution theTarget, final int[] theVars) throws IOException {
                assert theTarget instanceof LeanSolutionImpl;
                final LeanSolutionImpl aSolution = (LeanSolutionImpl) theTarget;

                // Offsets are relative to the starting position. Only the listed variables are
                // set, and the reader is left just after the last value read. Each listed variable
                // must belong to the target's frame.
                final long aPosition = theBinaryData.getPosition();
                for (int aVar : theVars) {
                    theBinaryData.setPosition(aPosition + variableOffsets[aVar]);
                    final long aValue = theBinaryData.readLong();
                    aSolution.set(aVar, aValue);
                }
            }

            @Override
            public boolean equal(ByteReader theLeftData, ByteReader theRightData) throws IOException {
                // Only the n value registers are compared, so records that differ only in
                // multiplicity are equal; an empty frame makes all records equal.
                if (mVariables.length == 0) {
                    return true;
                }

                theLeftData.setPosition(0);
                theRightData.setPosition(0);
                for (int i = 0; i < mVariables.length; i++) {
                    long aLeftVar = theLeftData.readLong();
                    long aRightVar = theRightData.readLong();
                    if (Longs.compare(aLeftVar, aRightVar) != 0) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public int hashCode(ByteReader theData, int theBase, SolutionIO.HashCombinator theCombinator, IntUnaryOperator theFinalizer) throws IOException {
                // Hashes the same registers that equal compares, so equal records hash alike; with
                // a null finalizer the combined value is returned as is.
                int aResult = theBase;
                theData.setPosition(0);
                for (int i = 0; i < mVariables.length; i++) {
                    long aVar = theData.readLong();
                    aResult = theCombinator.apply(aResult, aVar);
                }
                return theFinalizer != null ? theFinalizer.applyAsInt(aResult) : aResult;
            }
        };
    }
}
