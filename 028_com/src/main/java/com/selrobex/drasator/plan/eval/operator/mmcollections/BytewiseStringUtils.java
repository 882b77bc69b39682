/*
 * Compares two strings one char at a time and returns -1, 0 or 1, as a comparator does. One
 * overload reads the length and chars from a value packed into a long, using a LongInliner. The
 * other reads an int length prefix and then chars from two ByteReaders, and wraps the sign in
 * ValueOrError.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LongInliner;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.io.IOException;

public final class BytewiseStringUtils {

    private BytewiseStringUtils() {
    }

    /**
     * Compares the first min(length) chars, and the first differing pair decides; if none differs,
     * the shorter string sorts first. For "ab" against "abc" the limit is 2, no pair differs, and
     * 2 minus 3 is negative, so the result is -1.
     */
    static int lexicographicCompare(LongInliner theLongInliner,
                                    long theLeftInput,
                                    long theRightInput) {

        byte aLeftLength = theLongInliner.readStringLength(theLeftInput);
        byte aRightLength = theLongInliner.readStringLength(theRightInput);
        int aLimit = Math.min(aLeftLength, aRightLength);

        for (int aIndex = 0; aIndex < aLimit; aIndex++) {
            char aLeftChar = theLongInliner.readChar(theLeftInput, aIndex);
            char aRightChar = theLongInliner.readChar(theRightInput, aIndex);
            if (aLeftChar != aRightChar) {
                // Chars are unsigned, so the subtraction orders by code unit value and cannot
                // overflow an int.
                return (aLeftChar - aRightChar > 0) ? 1 : -1;
            }
        }

        if (aLeftLength == aRightLength) {
            return 0;
        }

        return ((aLeftLength - aRightLength) > 0) ? 1 : -1;
    }

    public static ValueOrError.Int lexicographicCompare(ByteReader theLeftInput,
                                    ByteReader theRightInput) {
        try {
            int aLeftLength = theLeftInput.readInt();
            int aRightLength = theRightInput.readInt();

            // A negative length prefix gives the error value. Empty strings are settled here
            // without reading any chars, and an empty string sorts before any non-empty one.
            if (aLeftLength < 0 || aRightLength < 0) {
                return ValueOrError.Int.Error;
            } else if (aLeftLength == 0 && aRightLength == 0) {
                return ValueOrError.Zero;
            } else if (aRightLength == 0) {
                return ValueOrError.One;
            } else if (aLeftLength == 0) {
                return ValueOrError.MinusOne;
            }

            int aLimit = Math.min(aLeftLength, aRightLength);

            for (int aIndex = 0; aIndex < aLimit; aIndex++) {
                char aLeftChar = ByteOrderUtil.readChar(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theLeftInput, theLeftInput.getPosition(), ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
                char aRightChar = ByteOrderUtil.readChar(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theRightInput, theRightInput.getPosition(), ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
                if (aLeftChar != aRightChar) {
                    return (aLeftChar - aRightChar > 0) ? ValueOrError.One : ValueOrError.MinusOne;
                }
            }

            if (aLeftLength == aRightLength) {
                return ValueOrError.Zero;
            }

            return ((aLeftLength - aRightLength) > 0) ? ValueOrError.One : ValueOrError.MinusOne;
        } catch (IOException theException) {
            throw Utilities.rethrow(theException);
        }
    }
}
