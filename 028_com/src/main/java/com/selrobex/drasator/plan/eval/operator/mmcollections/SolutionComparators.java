/*
 * Builds comparators and hashers for solutions stored as fixed-layout byte records, in which each
 * variable is a long id found through SolutionIO.getLongIndex. The key-based comparators (allVars,
 * multiKey, allEqual) compare raw ids and carry two separate hashers: a murmur-based one from
 * getHasher and a jenkins-based one from getPartitionHasher. The value-based comparators
 * (byExpressions, byVariables, byVariable) turn ids into Values through a MappingDictionary, order
 * them with ValueComparator.EXTENDED, and negate the result for descending keys. Checked
 * IOExceptions from the readers are passed out through Utilities.rethrow.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.List;

import org.openrdf.model.Value;

/**
 * Utility class
 *
 */
class SolutionComparators {

    /**
     * Moves the input to an absolute byte offset and reads the long stored there; multiKey uses
     * this with the offset of a key variable.
     */
    private static long readLong(TapeElementInput theTapeElementInput, long thePosition) {
        try {
            theTapeElementInput.setPosition(thePosition);
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        return theTapeElementInput.readLong();
    }


    /**
     * Reads the id of one variable through the SolutionIO layout.
     */
    private static long readVar(ByteReader theSolution, int theVar, SolutionIO< ? > theIO) {
        try {
            return theIO.getVariableValue(theVar, theSolution);
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }


    /**
     * A failed evaluation yields null, and that null becomes the sort value given to the value
     * comparator instead of failing the sort.
     */
    private static Value getSortValue(ValueSolution theSolution, Expression theExpression) {
        try {
            return theExpression.evaluate(theSolution);
        }
        catch (ExpressionEvaluationException e) {
            return null;
        }
    }


    /**
     * A single key is hashed with Longs.hashCode, which folds the high and low 32 bits of the id
     * together; two or more keys use the supplied hasher.
     */
    private static Hasher singleVarCheck(final int[] theKeyVars, SolutionIO< ? > theIO, Hasher theMultiVarHasher) {
        if (theKeyVars.length == 1) {
            int var = theKeyVars[0];
            return theReader -> Longs.hashCode(readVar(theReader, var, theIO));
        }
        else {
            return theMultiVarHasher;
        }
    }


    /**
     * Each key id is fed as two ints, high 32 bits first and then low 32 bits, so the id count
     * times two jenkins rounds run before the final mix.
     */
    private static Hasher multiKeyJenkins(final int[] theKeyVars, SolutionIO< ? > theIO) {
        return theReader -> {
            int aHash = 0;
            for (int aVarName : theKeyVars) {
                long aVar = readVar(theReader, aVarName, theIO);
                int k = (int) (aVar >> 32);
                aHash = HashUtils.jenkinsRound(aHash, k);
                k = (int) (aVar);
                aHash = HashUtils.jenkinsRound(aHash, k);
            }
            return HashUtils.jenkinsFinal(aHash);
        };
    }


    /**
     * Hashes every variable of the record with the same high-half then low-half jenkins rounds,
     * starting from 0, with jenkinsFinal as the finisher.
     */
    private static int allKeysJenkins(ByteReader theReader, SolutionIO< ? > theIO) {
        try {
            return theIO.hashCode(theReader, 0, (acc, var) -> {
                int k = (int) (var >> 32);
                int aHash = HashUtils.jenkinsRound(acc, k);
                k = (int) (var);
                return HashUtils.jenkinsRound(aHash, k);
            }, HashUtils::jenkinsFinal);
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * The length term counts 8 bytes per key, so for 3 keys aLength is 24 and h starts as seed ^
     * (24 * m).
     */
    private static Hasher multiKeyMurmur32(final int[] theKeyVars, SolutionIO< ? > theIO) {
        return theReader -> {
            final int seed = 0x9747b28c;
            final int m = 0x5bd1e995;
            final int r = 24;

            int aLength = theKeyVars.length << 3;

            int h = seed ^ (aLength * m);

            for (int aVar : theKeyVars) {
                long aNextValue = readVar(theReader, aVar, theIO);
                // Each id gives two murmur rounds, high 32 bits and then low 32 bits, in key
                // order, so the key order changes the hash.
                int k = (int) (aNextValue >> 32);
                h = HashUtils.murmurRound(m, r, h, k);
                k = (int) (aNextValue);
                h = HashUtils.murmurRound(m, r, h, k);
            }

            // Final avalanche: shifts and a multiply spread the high bits into the low bits.
            h ^= h >>> 13;
            h *= m;
            h ^= h >>> 15;

            return h;
        };
    }

    /**
     * Same rounds as multiKeyMurmur32, but over all variables; the starting value mixes in the
     * reader length, and no finisher is passed.
     */
    private static int allKeysMurmur32(ByteReader theSolutionData, SolutionIO< ? > theIO) {
        final long seed = 0x9747b28c;
        final int m = 0x5bd1e995;
        final int r = 24;
        try {
            return theIO.hashCode(theSolutionData, (int) (seed ^ (theSolutionData.length() * m)), (acc, var) -> {
                int k = (int) (var >> 32);
                int h = HashUtils.murmurRound(m, r, acc, k);
                k = (int) (var);
                return HashUtils.murmurRound(m, r, h, k);
            });
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }


    /**
     * Equality-only comparator over whole records: compare returns 0 when SolutionIO.equal holds
     * and 1 otherwise, so it gives no ordering.
     */
    static Comparator allVars(SolutionIO< ? > theIO) {
        return new Comparator() {
            private final Hasher mHasher = theReader -> allKeysMurmur32(theReader, theIO);
            private final Hasher mPartitionHasher = theReader -> allKeysJenkins(theReader, theIO);

            @Override
            public int compare(TapeElementInput theLeft, TapeElementInput theRight) {
                try {
                    return theIO.equal(theLeft, theRight) ? 0 : 1;
                }
                catch (IOException theE) {
                    throw Utilities.rethrow(theE);
                }
            }

            @Override
            public Hasher getHasher() {
                return mHasher;
            }

            @Override
            public Hasher getPartitionHasher() {
                return mPartitionHasher;
            }
        };
    }


    /**
     * With no key variables, every record counts as equal and allEqual is returned.
     */
    static Comparator multiKey(final int[] theKeyVars,
                               final SolutionIO< ? > theIO) {
        if (theKeyVars.length == 0) {
            return allEqual();
        }
        else return new Comparator() {
            private final Hasher mHasher = singleVarCheck(theKeyVars,
                                                          theIO,
                                                          multiKeyMurmur32(theKeyVars, theIO));
            private final Hasher mPartitionHasher = multiKeyJenkins(theKeyVars, theIO);

            @Override
            public int compare(TapeElementInput theLeft, TapeElementInput theRight) {
                int aResult = 0;
                for (int aKey : theKeyVars) {
                    // The long index is used directly as the byte position passed to readLong.
                    long aOffset = theIO.getLongIndex(aKey);
                    aResult = Longs.compare(readLong(theLeft, aOffset), readLong(theRight, aOffset));
                    if (aResult != 0) {
                        break;
                    }
                }

                return aResult;
            }

            @Override
            public Hasher getHasher() {
                return mHasher;
            }

            @Override
            public Hasher getPartitionHasher() {
                return mPartitionHasher;
            }
        };
    }


    /**
     * Constant hashers put every record in the same bucket and partition, which matches a compare
     * that always returns 0.
     */
    static Comparator allEqual() {
        return new Comparator() {
            private final Hasher mHasher = theReader -> 1;
            private final Hasher mPartitionHasher = theReader -> 2;

            @Override
            public int compare(TapeElementInput theLeft, TapeElementInput theRight) {
                return 0;
            }

            @Override
            public Hasher getHasher() {
                return mHasher;
            }

            @Override
            public Hasher getPartitionHasher() {
                return mPartitionHasher;
            }
        };
    }


    /**
     * The two Solutions and the ValueSolution are created once and reused by every call of the
     * returned comparator, and each call overwrites them.
     */
    static Comparator byExpressions(final List<OrderBy> theOrderByClauses, final MappingDictionary theMappings, SolutionFactory< ? > theFactory) {
        final ValueComparator aValueComparator = ValueComparator.EXTENDED;
        final ValueSolution aValueSolution = new ValueSolution();
        final Solution aLeft = theFactory.newSolution();
        final Solution aRight = theFactory.newSolution();

        final SolutionIO<Solution> aIO = theFactory.getSolutionIO();

        return (theLeft, theRight) -> {
            try {
                // Both inputs are rewound to 0 so that the whole record is decoded into the
                // reusable solutions.
                theLeft.setPosition(0);
                theRight.setPosition(0);

                aIO.writeTo(theLeft, aLeft);
                aIO.writeTo(theRight, aRight);
            }
            catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            int aResult = 0;

            for (OrderBy aBy : theOrderByClauses) {
                // The ValueSolution is pointed at each side in turn before its expression is
                // evaluated, because one instance serves both sides.
                aValueSolution.set(aLeft, theMappings);

                Value aFirst = getSortValue(aValueSolution, aBy.getExpression());

                aValueSolution.set(aRight, theMappings);

                Value aSecond = getSortValue(aValueSolution, aBy.getExpression());

                aResult = aValueComparator.compare(aFirst, aSecond);

                // The first clause that differs decides the result; a descending clause flips the
                // sign, for example 1 becomes -1.
                if (aResult != 0) {
                    if (!aBy.isAscending()) {
                        aResult = -aResult;
                    }
                    break;
                }
            }

            return aResult;
        };
    }


    static Comparator byVariables(final int[] theVars, final boolean[] theAscending, final MappingDictionary theMappings, final SolutionIO<Solution> theIO) {
        final ValueComparator aValueComparator = ValueComparator.EXTENDED;

        return (theLeft, theRight) -> {
            try {
                int aResult = 0;

                for (int i = 0; i < theVars.length; i++) {
                    final int aVar = theVars[i];
                    final boolean aAsc = theAscending[i];

                    final long aLeftVar = theIO.getVariableValue(aVar, theLeft);
                    final long aRightVar = theIO.getVariableValue(aVar, theRight);

                    // Equal ids skip the dictionary lookup; a different pair of ids can still
                    // compare as 0 and move on to the next variable.
                    if (aLeftVar == aRightVar) {
                        continue;
                    }

                    final Value aLeftValue = theMappings.getValue(aLeftVar);
                    final Value aRightValue = theMappings.getValue(aRightVar);

                    aResult = aValueComparator.compare(aLeftValue, aRightValue);

                    // theAscending is read at the same index as theVars, so it must be at least as
                    // long.
                    if (aResult != 0) {
                        if (!aAsc) {
                            aResult = -aResult;
                        }
                        break;
                    }
                }


                return aResult;
            }
            catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        };
    }


    /**
     * Compares two ids by their dictionary Values, and identical ids give 0 without a lookup.
     */
    static LongComparator byVariable(final MappingDictionary theMappings) {
        final ValueComparator aValueComparator = ValueComparator.EXTENDED;
        return (theLeft, theRight) -> {
            if (theLeft == theRight) {
                return 0;
            }
            Value aLeftValue = theMappings.getValue(theLeft);
            Value aRightValue = theMappings.getValue(theRight);
            return aValueComparator.compare(aLeftValue, aRightValue);
        };
    }
}
