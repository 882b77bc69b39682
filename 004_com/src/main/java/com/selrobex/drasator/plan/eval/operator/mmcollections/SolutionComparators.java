/*
 * Builds the comparators and hashers that the in-memory solution collections use to order, group
 * and partition solutions stored on tape. Key-based comparators read one 64-bit value per key
 * variable through a SolutionIO and compare or hash those values. Each comparator carries two
 * hashers: a Murmur-style one from getHasher and a Jenkins-style one from getPartitionHasher. The
 * ordering comparators skip past the fixed solution bytes to inlined sort values and fall back to
 * dictionary lookups when the inline bytes tie. byVariable wraps a tape comparator with a fast
 * path over packed long values.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.InlinedSolutionByteReader;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.BigEndianLongInliner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LittleEndianLongInliner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LongInliner;
import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.ByteWisedLiteralComparator;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Longs;
import com.drasator.stark.Value;

import java.io.IOException;

class SolutionComparators {

    /**
     * Moves the tape to an absolute offset before reading, so the value read depends only on the
     * offset given and not on where an earlier read left the tape.
     */
    private static long readLong(final TapeElementInput theTapeElementInput, long thePosition){
        try {
            theTapeElementInput.setPosition(thePosition);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        return theTapeElementInput.readLong();
    }

    /**
     * Turns the checked IOException from SolutionIO into the exception built by Utilities.rethrow,
     * so the hasher lambdas that call this need not declare it.
     */
    private static long readVar(ByteReader theSolution, int theVar, SolutionIO<?> theIO) {
        try {
            return theIO.getVariableValue(theVar, theSolution);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * With exactly one key variable, the hash is just Longs.hashCode of that value, which XORs its
     * high and low 32-bit halves, and the multi-variable mixer passed in is not used.
     */
    private static Hasher singleVarCheck(int[] theKeyVars, SolutionIO<?> theIO, Hasher theMultiVarHasher) {
        if (theKeyVars.length == 1) {
            int var = theKeyVars[0];
            return theReader -> Longs.hashCode(readVar(theReader, var, theIO));
        }
        return theMultiVarHasher;
    }

    // Hashers
    private static Hasher multiKeyJenkins(int[] theKeyVars, SolutionIO<?> theIO) {
        // Starts from 0 and feeds each key variable's value through two Jenkins rounds, then
        // applies the Jenkins final mix once after all keys.
        return (theReader) -> {
            int aHash = 0;
            for (int aVarName : theKeyVars) {
                long aVar = readVar(theReader, aVarName, theIO);
                // The high 32 bits go in first and the low 32 bits second, so both halves of the
                // 64-bit value affect the hash.
                int k = (int) (aVar >> 32);
                aHash = HashUtils.jenkinsRound(aHash, k);
                k = (int) aVar;
                aHash = HashUtils.jenkinsRound(aHash, k);
            }
            return HashUtils.jenkinsFinal(aHash);
        };
    }

    /**
     * Same high-then-low Jenkins rounds as multiKeyJenkins, but applied by SolutionIO.hashCode to
     * every variable in the solution, starting from 0 and finishing with jenkinsFinal.
     */
    private static int allKeysJenkins(ByteReader theReader, SolutionIO<?> theIO) {
        try {
            return theIO.hashCode(theReader, 0, (acc, var) -> {
                int k = (int) (var >> 32);
                int aHash = HashUtils.jenkinsRound(acc, k);
                k = (int) var;
                return HashUtils.jenkinsRound(aHash, k);
            }, HashUtils::jenkinsFinal);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    // MurmurHash2-style mixing of the key variable ids
    private static Hasher multiKeyMurmur32(int[] theKeyVars, SolutionIO<?> theIO) {
        // Reads each key value from the solution and mixes its two halves with murmurRound, using
        // the usual Murmur2 seed, multiplier and shift of 24.
        return (theReader) -> {
            int aSeed = 0x9747b28c;
            int m = 0x5bd1e995;
            int r = 24;
            // Length in bytes of the hashed input, eight per key variable; three keys give 24.
            int aLength = theKeyVars.length << 3;

            // Multiplication binds tighter than XOR, so this is seed XOR (length * m).
            int h = aSeed ^ aLength*m;

            for (int aVar : theKeyVars) {
                final long aNextValue = readVar(theReader, aVar, theIO);
                int k = (int) (aNextValue >> 32);
                h = HashUtils.murmurRound(m, r, h, k);
                k = (int) aNextValue;
                h = HashUtils.murmurRound(m, r, h, k);
            }

            // Final avalanche: shift-XOR by 13, multiply by m, shift-XOR by 15, so the last rounds
            // spread into all bits.
            h ^= h >>> 13;
            h *= m;
            h ^= h >>> 15;
            return h;
        };
    }

    /**
     * Hashes every variable through SolutionIO.hashCode with the same Murmur rounds; the start
     * value uses the byte length of the whole solution rather than a key count.
     */
    private static int allKeysMurmur32(final ByteReader theSolutionData, SolutionIO<?> theIO) {
        long seed = 0x9747b28c;
        final int m = 0x5bd1e995;
        final int r = 24;

        try {
            // The long seed XOR the length times m is cut to an int, so only the low 32 bits of
            // that start value are used.
            return theIO.hashCode(theSolutionData, (int) (seed ^ theSolutionData.length() * m), (acc, var) -> {
                int k = (int) (var >> 32);
                int h = HashUtils.murmurRound(m, r, acc, k);
                k = (int) var;
                h = HashUtils.murmurRound(m, r, h, k);
                return h;
            });
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Comparator over whole solutions that tests equality only, pairing an all-variable Murmur
     * hasher with an all-variable Jenkins partition hasher.
     */
    static Comparator allVars(SolutionIO<?> theIO) {
        return new Comparator() {
            private final Hasher mHasher = theReader -> allKeysMurmur32(theReader, theIO);
            private final Hasher mPartitionHasher = theReader -> allKeysJenkins(theReader, theIO);
            public int compare(final TapeElementInput theLeft, final TapeElementInput theRight) {
                try {
                    // Returns 0 for equal solutions and 1 otherwise, never a negative value, so it
                    // can group or deduplicate but does not give an order.
                    return theIO.equal(theLeft, theRight) ? 0 : 1;
                } catch (IOException theE) {
                    throw Utilities.rethrow(theE);
                }
            }

            public Hasher getHasher(){
                return mHasher;
            }

            public Hasher getPartitionHasher(){
                return mPartitionHasher;
            }
        };
    }

    /**
     * Compares solutions by the listed key variables in the order given, reading each value at its
     * long index on the tape.
     */
    static Comparator multiKey(final int[] theKeyVars, final SolutionIO<?> theIO) {
        // With no key variables every solution counts as equal, so the constant comparator is
        // returned.
        if (theKeyVars.length == 0) {
            return allEqual();
        }

        return new Comparator() {
            // A single key variable takes the plain Longs hash; two or more take the Murmur mixer.
            private final Hasher mHasher = singleVarCheck(theKeyVars, theIO, multiKeyMurmur32(theKeyVars, theIO));
            private final Hasher mPartitionHasher = multiKeyJenkins(theKeyVars, theIO);

            public int compare(final TapeElementInput theLeft, final TapeElementInput theRight) {
                int aResult = 0;

                // The first key whose values differ decides; with keys a and b, equal a values and
                // b values 5 and 9 give Longs.compare(5, 9), which is -1.
                for (int aKey : theKeyVars) {
                    final long aOffset = theIO.getLongIndex(aKey);
                    aResult = Longs.compare(readLong(theLeft, aOffset), readLong(theRight, aOffset));
                    if (aResult != 0) {
                        break;
                    }
                }

                return aResult;
            }

            public Hasher getHasher(){
                return mHasher;
            }

            public Hasher getPartitionHasher(){
                return mPartitionHasher;
            }
        };
    }

    /**
     * Treats all solutions as one group: compare always returns 0 and both hashers return fixed
     * constants.
     */
    private static Comparator allEqual(){
        return new Comparator() {
            private final Hasher mHasher = reader -> 1;
            private final Hasher mPartitionHasher = reader -> 2;

            public int compare(TapeElementInput theLeft, TapeElementInput theRight) {
                return 0;
            }

            public Hasher getHasher(){
                return mHasher;
            }

            public Hasher getPartitionHasher(){
                return mPartitionHasher;
            }
        };
    }

    /**
     * Reads one type tag from each side and orders by tag before content: tag 1 first, tag 0 next,
     * all other tags last. Two tags of 1, or two of 0, are compared byte by byte.
     */
    private static ValueOrError.Int compareValues(
            TapeElementInput theLeftElementInput,
            TapeElementInput theRightElementInput) {
        final byte aLeftType = theLeftElementInput.readByte();
        final byte aRightType = theRightElementInput.readByte();

        final boolean aIsLeftBNode = aLeftType == 1;
        final boolean aIsRightBNode = aRightType == 1;

        // Left tag 1 and right tag 0 return MinusOne here, before the tag-0 test is reached.
        if (aIsLeftBNode && aIsRightBNode ) {
            return BytewiseStringUtils.lexicographicCompare(theLeftElementInput, theRightElementInput);
        } else if (aIsLeftBNode) {
            return ValueOrError.MinusOne;
        } else if (aIsRightBNode) {
            return ValueOrError.One;
        }

        final boolean aIsLeftURI = aLeftType == 0;
        final boolean aIsRightURI = aRightType == 0;

        if (aIsLeftURI && aIsRightURI) {
            return BytewiseStringUtils.lexicographicCompare(theLeftElementInput, theRightElementInput);
        } else if (aIsLeftURI) {
            return ValueOrError.MinusOne;
        } else if (aIsRightURI) {
            return ValueOrError.One;
        }

        // Both tags are neither 0 nor 1, so the literal comparator receives both tags and the
        // positioned inputs.
        return ByteWisedLiteralComparator.EXTENDED.compare(theLeftElementInput, theRightElementInput, aLeftType, aRightType);
    }

    /**
     * Orders solutions by a sequence of sort variables stored after the solution body. Each entry
     * is a dictionary id long, an int length, then that many inline bytes. Ties on the inline
     * bytes fall back to comparing the Values fetched from the mapping dictionary.
     */
    static Comparator byVariableComparator(int theNumberOfOrderedVars, boolean[] theAscending, int theSolutionSize, MappingDictionary theMappings) {
        // These two readers are created once and reused by every call of the returned comparator,
        // so calls must not overlap.
        InlinedSolutionByteReader aLeftByteReader = new InlinedSolutionByteReader();
        InlinedSolutionByteReader aRightByteReader = new InlinedSolutionByteReader();
        ValueComparator aValueComparator = ValueComparator.EXTENDED;

        return (theLeft, theRight) -> {
            try {
                aLeftByteReader.setInput(theLeft);
                aRightByteReader.setInput(theRight);
                // Skips the solution body and the 8 bytes after it to reach the first sort entry.
                aLeftByteReader.setPosition(aLeftByteReader.getPosition() + theSolutionSize + 8);
                aRightByteReader.setPosition(aRightByteReader.getPosition() + theSolutionSize + 8);
                for (int i = 0; i < theNumberOfOrderedVars; i++) {
                    boolean aAsc = theAscending[i];
                    long aLeftSolutionLongValue = aLeftByteReader.readLong();
                    long aRightSolutionLongValue = aRightByteReader.readLong();
                    // Equal ids mean equal values for this variable, so only the inline bytes need
                    // skipping before the next variable is read.
                    if (aLeftSolutionLongValue == aRightSolutionLongValue) {
                        // With one sort variable there is nothing left to compare, so equal ids
                        // end the comparison.
                        if (theNumberOfOrderedVars == 1) {
                            return 0;
                        } else {
                            int aLeftLength = aLeftByteReader.readInt();
                            int aRightLength = aRightByteReader.readInt();
                            long aLeftPosition = aLeftByteReader.getPosition();
                            long aRightPosition = aRightByteReader.getPosition();
                            // Skipping only positive lengths keeps the reader at the next entry
                            // when no inline bytes follow.
                            if (aLeftLength > 0) {
                                aLeftByteReader.setPosition(aLeftPosition + aLeftLength);
                            }
                            if (aRightLength > 0) {
                                aRightByteReader.setPosition(aRightPosition + aRightLength);
                            }

                        }
                    } else {
                        // The positions after the lengths mark where the inline bytes start, so
                        // the next entry can be reached after a partial read.
                        int aLeftLength = aLeftByteReader.readInt();
                        int aRightLength = aRightByteReader.readInt();
                        long aLeftPosition = aLeftByteReader.getPosition();
                        long aRightPosition = aRightByteReader.getPosition();
                        // No inline bytes: the value is unbound (or an error), which orders lowest; when
                        // both sides have none, this variable counts as equal and the next one decides.
                        if (aLeftLength == 0 || aRightLength == 0) {
                            if (aLeftLength != aRightLength) {
                                return handleComparisonResult(aAsc, aLeftLength == 0 ? ValueOrError.MinusOne : ValueOrError.One);
                            }
                            if (aLeftLength > 0) {
                                aLeftByteReader.setPosition(aLeftPosition + aLeftLength);
                            }
                            if (aRightLength > 0) {
                                aRightByteReader.setPosition(aRightPosition + aRightLength);
                            }
                            continue;
                        }

                        // compare resources
                        if (aLeftLength != Utilities.DUMMY_INDEX && aRightLength != Utilities.DUMMY_INDEX) {
                            ValueOrError.Int aResult = compareValues(aLeftByteReader, aRightByteReader);
                            if (aResult.intValue() != 0) {
                                return handleComparisonResult(aAsc, aResult);
                            }
                            aLeftByteReader.setPosition(aLeftPosition + aLeftLength);
                            aRightByteReader.setPosition(aRightPosition + aRightLength);
                        }

                        // The ids are resolved through the dictionary, and the readers are then
                        // set to the end of this entry so the next variable starts in the right
                        // place.
                        Value aLeftValue = theMappings.getValue(aLeftSolutionLongValue);
                        Value aRightValue = theMappings.getValue(aRightSolutionLongValue);
                        if (aLeftLength > 0) {
                            aLeftByteReader.setPosition(aLeftPosition + aLeftLength);
                        }
                        if (aRightLength > 0) {
                            aRightByteReader.setPosition(aRightPosition + aRightLength);
                        }

                        // The ValueComparator result decides here; a tie moves on to the next sort
                        // variable, and if all of them tie the result is 0.
                        ValueOrError.Int aResult = aValueComparator.compare(aLeftValue, aRightValue);
                        if (aResult.intValue() != 0) {
                            return handleComparisonResult(aAsc, aResult);
                        }
                    }
                }
                return 0;
            } catch (IOException theEx) {
                throw Utilities.rethrow(theEx);
            }
        };
    }

    /**
     * Flips the sign for a descending variable, so 1 becomes -1; 0 stays 0.
     */
    private static int handleComparisonResult(boolean aAsc, ValueOrError.Int aResult) {
        int aIntResult = aResult.intValue();
        if (!aAsc) {
            aIntResult = -aIntResult;
        }
        return aIntResult;
    }

    /**
     * LongComparator for a single sort variable whose value is packed into a long, with
     * theComparator used for full tape elements.
     */
    static LongComparator byVariable(final boolean theSingleVarAsc, final Comparator theComparator) {
        final LongInliner aLongInliner;
        // The inliner must match the platform byte order so that type tags and packed values are
        // read from the right bytes.
        if (ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN) {
            aLongInliner = new BigEndianLongInliner();
        } else {
            aLongInliner = new LittleEndianLongInliner();
        }

        return new LongComparator() {

            // Tag 2 and tags 1, 7, 8 and 9 compare bytewise, and tags 3 to 6 compare as boolean,
            // int, long and float. Any other tag returns 0.
            private int compareInlined(final long theLeft, final long theRight, final byte theType) {
                final boolean aIsBNode = theType == 2;

                if (aIsBNode) {
                    return BytewiseStringUtils.lexicographicCompare(aLongInliner, theLeft, theRight);
                }

                final boolean aIsIRIOrString = theType == 8 || theType == 1 || theType == 9 || theType == 7;

                if (aIsIRIOrString) {
                    return BytewiseStringUtils.lexicographicCompare(aLongInliner, theLeft, theRight);
                } else if (theType == 3) {
                   return Boolean.compare(aLongInliner.readBoolean(theLeft), aLongInliner.readBoolean(theRight));
                } else if (theType == 4) {
                    return Integer.compare(aLongInliner.readInt(theLeft), aLongInliner.readInt(theRight));
                } else if (theType == 5) {
                    return Long.compare(aLongInliner.readLong(theLeft), aLongInliner.readLong(theRight));
                } else if (theType == 6) {
                    return Float.compare(aLongInliner.readFloat(theLeft), aLongInliner.readFloat(theRight));
                }

                // Unknown or unexpected type is always equal
                return 0;
            }

            public int compare(final long theLeft, final long theRight) {
                // Identical longs hold identical packed values, so no decoding is needed.
                if (theLeft == theRight) {
                    return 0;
                }

                final byte aLeftType = aLongInliner.readType(theLeft);
                final byte aRightType = aLongInliner.readType(theRight);

                if(aLeftType == 10 || aRightType == 10){
                    // values of type 10 are not compared inline
                    return 0;
                }

                // Values with different tags are reported equal, so their order is not decided by
                // this inline comparison.
                if(aLeftType != aRightType){
                    return 0;
                }

                int aResult = compareInlined(theLeft, theRight,aLeftType);
                return handleCompareResult(aResult);
            }

            // Applies the single variable's direction: a descending variable turns
            // Integer.compare(3, 7), which is -1, into 1.
            private int handleCompareResult(int theResult) {
                if (theResult != 0) {
                    int aIntResult = theResult;
                    if (!theSingleVarAsc) {
                        aIntResult = -aIntResult;
                    }
                    return aIntResult;
                }

                return 0;
            }

            // Always true, so callers may compare the packed longs with compare(long, long).
            public boolean isInlined(){
                return true;
            }

            // Full tape elements are compared by the wrapped comparator, and the sort direction is
            // not applied here.
            public int compare(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput){
                return theComparator.compare(theLeftTapeElementInput, theRightTapeElementInput);
            }
        };
    }
}
