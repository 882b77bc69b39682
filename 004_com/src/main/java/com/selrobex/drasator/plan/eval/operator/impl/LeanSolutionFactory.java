/*
 * Builds lean solutions that keep each bound variable as a long in one array indexed by a local
 * slot, with the multiplicity in the final slot, and supplies the parts that move them to and from
 * bytes. A conversion table, shared by every solution from the same factory, maps a global
 * variable index to its slot or to -1, and slots follow ascending variable index. The solution IO
 * lays a solution out as one 8-byte long per variable in that order, followed by the multiplicity,
 * and reads it back either by copying the whole register array or variable by variable. Each IO
 * object has a single flyweight reader and a single mutable solution, so each getReader or
 * getElement call rebinds or overwrites what the previous call returned.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.base.SizeFunctions;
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
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.IntUnaryOperator;

/**
 * LeanSolutionFactory is a memory efficient implementation of SolutionFactory whose solutions
 * bind only numeric (long) values, stored in a flat array followed by the multiplicity.
 */
public class LeanSolutionFactory implements SolutionFactory<LeanSolution> {
    /**
     * Global variable indexes, in ascending order once construction finishes; position i here is
     * slot i in every solution's register array.
     */
    private final int[] mVariables;
    /**
     * Indexed by global variable and holds that variable's slot, or -1 if it is unbound. Its
     * length is one more than the largest variable, so any index beyond it is not bound here.
     */
    private final int[] mConversionTable;

    /**
     * A factory with no variables: its solutions hold only the multiplicity slot.
     */
    public LeanSolutionFactory() {
        mVariables = new int[0];
        mConversionTable = new int[0];
    }

    public LeanSolutionFactory(Collection<Integer> theVariables) {
        mVariables = new int[theVariables.size()];
        int i = 0;
        int aMaxVar = -1;
        for (int theVar : theVariables) {
            mVariables[i++] = theVar;
            aMaxVar = aMaxVar > theVar ? aMaxVar : theVar;
        }

        // Example: variables {5, 2} give a table of length 6, which becomes [-1, -1, 0, -1, -1, 1]
        // once the variables are sorted to [2, 5].
        mConversionTable = new int[mVariables.length != 0 ? 1 + aMaxVar : 0
                                                          ]; //conversionTable[globalIndex] = localIndex
        // Sorting must come before slots are assigned, so that slots follow ascending variable
        // index; the byte layout and getMultiplicityIndex rely on that order.
        Arrays.sort(mVariables);
        // Filled with -1 first because the default 0 would read as slot 0 for every unbound
        // variable.
        Arrays.fill(mConversionTable, -1);
        i = 0;
        for (int aIndex : mVariables) {
            mConversionTable[aIndex] = i++;
        }
    }

    /**
     * The size hint is ignored, because the solution size is fixed by the variables.
     */
    @Override
    public SolutionFactory size(int theSize) {
        return this;
    }

    @Override
    public int[] getVariables() {
        return mVariables;
    }

    @Override
    public LeanSolutionImpl newSolution() {
        Preconditions.checkArgument(mVariables != null, "Should specify variables indexes");
        // One register per variable plus one for the multiplicity, which the solution constructor
        // sets to 1.
        return new LeanSolutionImpl(mConversionTable, new long[mVariables.length + 1]);
    }

    @Override
    public LeanSolutionFactory variables(Collection<Integer> theVarIndexes) {
        // Returns a new factory, so this one and the solutions it has already made keep their
        // tables.
        return new LeanSolutionFactory(theVarIndexes);
    }

    @Override
    public LeanSolutionJoiner createSolutionJoiner(Collection<Integer> theLeftVars,
                                                   Collection<Integer> theRightVars) {
        // Builds a conversion table over the union of the left and right variables by merging the
        // two sorted index arrays, giving each distinct variable the next slot in ascending order.
        // Example: left {1, 4} and right {4, 6} give [-1, 0, -1, -1, 1, -1, 2]; 4 appears on both
        // sides but gets one slot, and the register array is 3 + 1 longs.
        int[] aLeftIndexes = new int[theLeftVars.size()];
        int[] aRightIndexes = new int[theRightVars.size()];
        int i = 0;
        for (int aLeft : theLeftVars) {
            aLeftIndexes[i++] = aLeft;
        }
        i = 0;
        for (int aRight : theRightVars) {
            aRightIndexes[i++] = aRight;
        }
        Arrays.sort(aLeftIndexes);
        Arrays.sort(aRightIndexes);

        // The table length is one more than the largest index on either side, or 0 when both sides
        // are empty.
        int[] aJoinedConversion = new int[1 + Math.max(aLeftIndexes.length == 0 ? -1 :
                                                       aLeftIndexes[aLeftIndexes.length - 1],
                                                       aRightIndexes.length == 0 ? -1 :
                                                       aRightIndexes[aRightIndexes.length - 1])];
        int leftPos = 0;
        int rightPos = 0;
        int aLocalIndex = 0;
        // aPos is the first global index not yet written, so the gap up to the next variable can
        // be filled with -1.
        int aPos = 0;
        while (true) {
            // Once one side is used up, the rest of the other side is appended in order.
            if (leftPos >= aLeftIndexes.length) {
                for (int j = rightPos; j < aRightIndexes.length; j++) {
                    setIndexInConversionTable(aJoinedConversion, aRightIndexes[j], aLocalIndex,
                                              aPos);
                    aLocalIndex++;
                    aPos = aRightIndexes[j] + 1;
                }
                break;
            }
            if (rightPos >= aRightIndexes.length) {
                for (int j = leftPos; j < aLeftIndexes.length; j++) {
                    setIndexInConversionTable(aJoinedConversion, aLeftIndexes[j], aLocalIndex,
                                              aPos);
                    aLocalIndex++;
                    aPos = aLeftIndexes[j] + 1;
                }
                break;
            }

            int aLeft = aLeftIndexes[leftPos];
            int aRight = aRightIndexes[rightPos];
            int aIndex;
            if (aLeft < aRight) {
                aIndex = aLeft;
                ++leftPos;
            }
            else if (aRight < aLeft) {
                aIndex = aRight;
                ++rightPos;
            }
            else {
                // A variable on both sides gets a single slot, and both cursors move past it.
                aIndex = aRight;
                ++leftPos;
                ++rightPos;
            }
            setIndexInConversionTable(aJoinedConversion, aIndex, aLocalIndex, aPos);
            aLocalIndex++;
            aPos = aIndex + 1;
        }
        // The extra register holds the multiplicity.
        return new LeanSolutionJoiner(aLeftIndexes, aRightIndexes, aJoinedConversion,
                                      new long[aLocalIndex + 1]);
    }

    private void setIndexInConversionTable(int[] theTable, int theGlobalIndex, int aLocalIndex,
                                           int thePos) {
        // Writes -1 for every index from thePos up to theGlobalIndex, then writes the slot. Calls
        // must come in ascending global index, with thePos just past the previous index.
        for (int j = thePos; j < theGlobalIndex; j++) {
            theTable[j] = -1;
        }
        theTable[theGlobalIndex] = aLocalIndex;
    }

    @Override
    public SolutionExtender createSolutionExtender(Set<Integer> theVars) {
        return SolutionExtenders.lean(theVars);
    }

    @Override
    public int getSolutionSize() {
        Preconditions.checkArgument(mVariables != null, "Should specify variables indexes");
        return mVariables.length;
    }

    @Override
    public SizeFunction<Solution> getSizeFunction() {

        // estimated fixed per-solution overhead plus the register array
        final int aAbstractSolnSize = 4 + 8 + 32;
        // Constant estimate of 44 bytes per solution, plus 8 per variable and 12 for the array;
        // for example, 3 variables give 44 + 24 + 12 = 80.
        final int aArraySize = (8 * mVariables.length)
                               + 12;
        return SizeFunctions.constantSize(aAbstractSolnSize + aArraySize);
    }

    @Override
    public SolutionIO<Solution> getSolutionIO() {
        boolean aBigEndian = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
        final LeanSolutionFactory.FlyweightSolutionReader aReader =
                new LeanSolutionFactory.FlyweightSolutionReader(aBigEndian);
        final LeanSolutionImpl aMutableSolution = newSolution();
        // Byte offset of each bound global variable within the serialized solution, equal to its
        // slot times 8.
        final int[] aVariableOffsets = new int[mConversionTable.length];
        for (int i = 0; i < mConversionTable.length; i++) {
            aVariableOffsets[i] = mConversionTable[i] << 3; // * 8
        }
        final LeanSolutionAccessStrategy mStrategy = new LeanSolutionAccessStrategy();

        // All calls on this IO object share the reader and the mutable solution captured above.
        return new SolutionIO<Solution>() {

            @Override
            public int byteSize() {
                // (n + 1) * 8 bytes; for example, 2 variables give 24.
                return Utilities.multiplyIntPowerOfTwoAsInt(mVariables.length + 1,
                                                            3); // mVariables.length +  multiplicity
            }

            @Override
            public SolutionByteAccessor getSolutionLongAndByteAccessor() {
                // This is the reader's own strategy, but it reads whatever solution is passed to
                // it, not the one bound to the reader.
                return aReader.mStrategy;
            }

            @Override
            public int getLongIndex(int theAttributeIndex) {
                return aVariableOffsets[theAttributeIndex];
            }

            @Override
            public int getMultiplicityIndex() {
                // The largest variable has the last slot, n - 1, so its offset plus 8 is n * 8,
                // the position of the multiplicity. For example, variables {2, 5} give 8 + 8 = 16;
                // with no variables the multiplicity is at 0.
                return aVariableOffsets.length == 0 ? 0 : aVariableOffsets[aVariableOffsets.length - 1] + 8;
            }

            @Override
            public void readFrom(ByteWriter theTargetWriter, Solution theSourceSolution)
            throws IOException {
                assert theSourceSolution instanceof LeanSolutionImpl;
                // Writes n + 1 longs: the variables in ascending index order, then the
                // multiplicity.
                long aLength = Utilities
                        .multiplyIntPowerOfTwoAsLong(mVariables.length + 1, 3); // mVariables.length * 8  + mult size
                int aLongCount = Utilities
                        .divideLongPowerOfTwoAsInt(aLength, 3); //divides by 8
                for (int i = 0; i < aLongCount; i++) {
                    theTargetWriter.writeLong(mStrategy.getLong(theSourceSolution, i));
                }
            }

            @Override
            public ByteReader getReader(Solution theElement) {
                assert theElement instanceof LeanSolutionImpl;
                // Rebinds the one shared reader and resets its position to 0, so any reader
                // returned earlier now reads this solution.
                aReader.setSolution((LeanSolutionImpl) theElement);
                return aReader;
            }

            @Override
            public LeanSolution getElement(ByteReader theBinaryData) {

                // Overwrites the single mutable solution, so a caller that keeps the result must
                // copy it before the next call.
                try {
                    theBinaryData.setPosition(0);
                    writeTo(theBinaryData, aMutableSolution);
                } catch (IOException theE) {
                    throw Utilities.rethrow(theE);
                }
                return aMutableSolution;
            }

            @Override
            public void writeTo(ByteReader theBinaryData, Solution theTarget) throws IOException {
                assert theTarget instanceof LeanSolutionImpl;
                LeanSolutionImpl aSolution = (LeanSolutionImpl) theTarget; // memory to be filled
                // Bulk-copies byteSize() bytes, multiplicity included, straight into the register
                // array, so the source must use this factory's layout.
                theBinaryData.readBuffer(aSolution.getRegistersInternal(), 0, byteSize());
            }

            @Override
            public void writeTo(ByteReader theBinaryData, Solution theTarget, int[] theVars)
            throws IOException {
                assert theTarget instanceof LeanSolutionImpl;
                LeanSolutionImpl aSolution = (LeanSolutionImpl) theTarget; // memory to be filled
                // Offsets are relative to the reader's position on entry, and the reader is left
                // just after the last variable read. The target's own conversion table decides
                // where each value lands, so every entry of theVars must be bound in the target.
                long aPosition = theBinaryData.getPosition();
                for (int aVar : theVars) {
                    theBinaryData.setPosition(aPosition + aVariableOffsets[aVar]);
                    long aValue = theBinaryData.readLong();
                    aSolution.set(aVar, aValue);
                }
            }

            @Override
            public boolean equal(ByteReader theLeftData, ByteReader theRightData)
            throws IOException {
                // Compares only the variable longs and ignores the multiplicity, so two solutions
                // that differ only in multiplicity are equal.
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
            public int hashCode(ByteReader theData, int theBase, HashCombinator theCombinator,
                                IntUnaryOperator theFinalizer) throws IOException {
                // Like equal, hashes only the variables, starting from theBase; the finalizer is
                // applied only when one is given.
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

    /**
     * Reads a solution as a sequence of longs. Index i < n is variable mVariables[i], fetched
     * through the solution's own get; index n is the multiplicity. Writing is not supported.
     */
    private class LeanSolutionAccessStrategy implements SolutionIO.SolutionByteAccessor {


        static final int longMask = 0x7;

        @Override
        public long getLong(Solution solution, int varIndex) {
            if (varIndex < mVariables.length) {
                return solution.get(mVariables[varIndex]);
            }
            else if (varIndex == mVariables.length) {
                return solution.getMultiplicity();
            }
            else {
                throw new IllegalArgumentException("Offset is out of range");
            }
        }

        /**
         * The offset is in bytes and must be a multiple of 8; the shift drops any low bits.
         */
        long getLongAt(Solution solution, long offset) {//offset should % 8 == 0 !
            return getLong(solution, (int) (offset >> 3)); // / 8
        }

        @Override
        public byte getByte(Solution solution, long offset) {
            // Byte k of a long is its k-th least significant byte, whatever the byte order. For
            // example, offset 10 reads long 1 shifted right by 16.
            int varIndex = (int) (offset >> 3);
            long value = getLong(solution, varIndex);
            int bytePosition = (int) (longMask & offset);
            int bitsPosition = (bytePosition << 3); // *8
            return (byte) (value >> bitsPosition);
        }

        @Override
        public void putByte(Solution solution, long offset, byte value) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * A ByteReader over one bound solution in the IO layout that presents it as (n + 1) * 8 bytes
     * without copying; setSolution must be called before any read.
     */
    public final class FlyweightSolutionReader implements ByteReader {
        final LeanSolutionFactory.LeanSolutionAccessStrategy mStrategy =
                new LeanSolutionFactory.LeanSolutionAccessStrategy();
        long mPosition = 0;
        final boolean mBigEndian;
        final long mLength =
                Utilities.multiplyIntPowerOfTwoAsLong(LeanSolutionFactory.this.mVariables.length + 1,
                                                      3); //variables.size * 8 * + multiplicity (*8)
        LeanSolutionImpl mSolution = null;

        FlyweightSolutionReader(boolean theBigEndian) {
            mBigEndian = theBigEndian;
        }

        void setSolution(LeanSolutionImpl theSolution) {
            mSolution = theSolution;
            mPosition = 0;
        }

        @Override
        public long length() throws IOException {
            return mLength;
        }

        @Override
        public long getPosition() throws IOException {
            return mPosition;
        }

        @Override
        public void setPosition(long thePosition) {
            this.mPosition = thePosition;
        }

        public int read(byte[] theData) throws IOException {
            return read(theData, 0, theData.length);
        }

        public int read(byte[] theData, int offset, int theLength) throws IOException {
            return writeToResource((ByteAccessor<byte[]>) ByteArrayAccessor.INSTANCE, theData,
                                   offset, theLength);
        }

        public int readNative(long address, int theLength) throws IOException {
            return writeToResource(ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                                   SystemMemoryAccessor.NATIVE_MEMORY, address, theLength);
        }


        @Override
        public long readBuffer(long[] theBuffer, long theOffset, long theLength) {
            // Only a long-aligned position, offset and length are accepted, all in bytes. The
            // registers are then copied directly; for example, position 8 and length 16 copy
            // registers 1 and 2.
            if (Utilities.modPowerOfTwo(mPosition, 8) == 0 &&
                Utilities.modPowerOfTwo(theOffset, 8) == 0 &&
                Utilities.modPowerOfTwo(theLength, 8) == 0) {

                System.arraycopy(mSolution.getRegistersInternal(), (int) (mPosition >> 3),
                                 //  / 8
                                 theBuffer, (int) (theOffset >> 3), //  / 8
                                 (int) (theLength >> 3)); // / 8
                mPosition += theLength;
                return theLength;
            }
            else {
                throw new UnsupportedOperationException("unsupported for non aligned longs");
            }

        }

        @Override
        public byte readByte() throws IOException {
            byte value = mStrategy.getByte(mSolution, mPosition);
            mPosition += 1;
            return value;
        }

        @Override
        public int readInt() throws IOException {
            // Multi-byte reads go through ByteOrderUtil over the strategy's byte view and advance
            // the position by the value's width.
            int value = ByteOrderUtil.readInt(mStrategy, mSolution, mPosition, mBigEndian);
            mPosition += 4;
            return value;
        }

        @Override
        public int readVInt() throws IOException {
            // No variable-length encoding is used here; the fixed-width read serves for both.
            return readInt();
        }

        @Override
        public long readLong() throws IOException {
            long value = mStrategy.getLongAt(mSolution, mPosition);
            mPosition += 8;
            return value;
        }

        @Override
        public long readVLong() throws IOException {
            return readLong();
        }

        @Override
        public double readDouble() throws IOException {
            double value = ByteOrderUtil.readDouble(mStrategy, mSolution, mPosition, mBigEndian);
            mPosition += 8;
            return value;
        }

        @Override
        public float readFloat() throws IOException {

            float value = ByteOrderUtil.readFloat(mStrategy, mSolution, mPosition, mBigEndian);
            mPosition += 4;
            return value;
        }

        @Override
        public short readShort() throws IOException {
            short value = ByteOrderUtil.readShort(mStrategy, mSolution, mPosition, mBigEndian);
            mPosition += 2;
            return value;
        }

        @Override
        public String readString() throws IOException {
            throw new UnsupportedOperationException("");
        }

        private <R> int writeToResource(ByteAccessor<R> theStrategy, R theResource, long theOffset,
                                        int theLength) throws IOException {
            // Copies min(theLength, bytes left) bytes from the current position in three parts: a
            // partial head from the long that holds the position, then whole longs, then a partial
            // tail. Example: position 3 and length 20 give 5 bytes from long 0, all of long 1 and
            // 7 bytes from long 2, and the position ends at 23.
            final int aLengthToCopy = (int) Math.min(theLength, length() - mPosition);
            int aLength = aLengthToCopy;
            long aOffset = theOffset;

            if (aLength == 0) {
                return aLength;
            }

            int aLastIndex = Utilities.divideLongPowerOfTwoAsInt(mPosition, 3); //divides on 8
            int aBytesOffset = (int) Utilities.modPowerOfTwo(mPosition, 8); //mod 8
            int aRemainingBytesToWrite = Math.min(8 - aBytesOffset, theLength);

            // A head write is needed when the position falls inside a long or when fewer than 8
            // bytes are requested.
            if (aRemainingBytesToWrite < 8) {
                ByteOrderUtil
                        .writeLong(theStrategy, theResource, aOffset, aBytesOffset,
                                   mStrategy.getLong(mSolution, aLastIndex), aRemainingBytesToWrite,
                                   mBigEndian);

                aLength -= aRemainingBytesToWrite;
                // The whole request fitted in the head.
                if (aLength <= 0) {
                    mPosition += aRemainingBytesToWrite;
                    return aRemainingBytesToWrite;
                }
                aLastIndex += 1;
                aOffset += aRemainingBytesToWrite;
            }

            int aLongCount = Utilities.divideIntPowerOfTwoAsInt(aLength, 3); //divides on 8
            for (int i = 0; i < aLongCount; i++) {
                ByteOrderUtil.writeLong(theStrategy, theResource, aOffset +
                                                                  Utilities.multiplyIntPowerOfTwoAsLong(i, 3),
                                        mStrategy.getLong(mSolution, aLastIndex + i), mBigEndian);
            }
            // Bytes left over after the whole longs are taken from the start of the next long.
            aRemainingBytesToWrite = (int) Utilities.modPowerOfTwo(aLength, 8);
            if (aRemainingBytesToWrite != 0) {
                ByteOrderUtil.writeLong(theStrategy, theResource, aOffset +
                                                                  Utilities.multiplyIntPowerOfTwoAsLong(aLongCount, 3),
                                        0, mStrategy.getLong(mSolution, aLastIndex + aLongCount),
                                        aRemainingBytesToWrite, mBigEndian);
            }

            mPosition += aLengthToCopy;
            return aLengthToCopy;
        }
    }

}
