/*
 * Turns one value into a stream of sparse features whose ids fall in the range from zero up to the
 * configured modulus. Numbers and booleans give one feature in the slot equal to their position,
 * strings give one feature per whitespace token, arrays give one per element, and any other value
 * gives one feature keyed by its dictionary id. Tokens, elements and ids are hashed with murmur3
 * seeded by the position, so equal tokens at different positions usually land in different slots.
 */
package com.selrobex.drasator.analytics.utils;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.google.common.hash.Hashing;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class FeatureHashing {

    private final int mBits;

    /**
     * Every feature id is taken modulo this value, so it must be positive; for example, 1024 gives
     * ids 0 to 1023.
     */
    public FeatureHashing(final int theBits) {
        mBits = theBits;
    }

    public Stream<Feature> asFeatures(Value theValue,
                                long theValueID,
                                int theFeatureIndex) {

        if (theValue == null) {
            return Stream.empty();
        }

        if (theValue instanceof Literal) {
            Literal aLiteral = (Literal) theValue;

            // A UDF-typed literal whose datatype IRI is the analytics array type is coerced so
            // that the array branch below can handle it.
            if (aLiteral.datatype() == Datatype.UDF && !(aLiteral instanceof ArrayLiteral) && aLiteral.datatypeIRI().equals(AnalyticsVocabulary.array)) {
                aLiteral = ArrayLiteral.coerce(aLiteral);
            }
            // The position alone picks the slot, so with 1024 slots, numeric features at positions
            // 3 and 1027 share an id.
            if (EvalUtil.isNumericDatatype(aLiteral.datatype())) {
                return Stream.of(new Feature(hash(theFeatureIndex), Literal.floatValue(aLiteral)));
            }

            if (EvalUtil.isStringLiteral(aLiteral)) {
                // StringUtils.split breaks on whitespace and drops empty tokens, so a blank label
                // yields no features.
                String[] aTokens = StringUtils.split(aLiteral.label());
                return Arrays.stream(aTokens).map(x -> new Feature(hash(theFeatureIndex, x), 1f));
            }

            if (EvalUtil.isBooleanDatatype(aLiteral.datatype())) {
                int aValue = Literal.booleanValue(aLiteral) ? 1 : 0;
                return Stream.of(new Feature(hash(theFeatureIndex), aValue));
            }

            if (aLiteral instanceof ArrayLiteral) {
                ArrayLiteral aArray = (ArrayLiteral) aLiteral;
                return Arrays.stream(aArray.getValues()).mapToObj(x -> new Feature(hash(theFeatureIndex, x), 1f));
            }
        }

        // Fallback for non-literals and for literals matching no branch above.
        return Stream.of(new Feature(hash(theFeatureIndex, theValueID), 1f));
    }

    private int hash(int thePosition, String theFeature) {
        return intMod(Hashing.murmur3_32(thePosition).hashUnencodedChars(theFeature).asInt());
    }

    private int hash(int thePosition, long theFeature) {
        return intMod(Hashing.murmur3_32(thePosition).hashLong(theFeature).asInt());
    }

    private int hash(int thePosition) {
        return intMod(thePosition);
    }

    private int intMod(int theHashcode) {
        // Masking the sign bit keeps the remainder non-negative; for example, a hash of -5 becomes
        // 2147483643, which mod 1024 gives 1019.
        return (theHashcode & Integer.MAX_VALUE) % mBits;
    }

    public static class Feature {
        public final int mId;

        public final float mValue;

        private Feature(final int theId, final float theValue) {
            mId = theId;
            mValue = theValue;
        }
    }
}
