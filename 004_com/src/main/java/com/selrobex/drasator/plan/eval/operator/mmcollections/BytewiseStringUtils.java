/*
 * Compares two strings by their UTF-16 char values, lexicographically. One overload reads lengths
 * and chars through a LongInliner from strings packed into longs and returns -1, 0 or 1. The other
 * reads an int length followed by chars from two ByteReaders and returns a ValueOrError result.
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
     * Chars are compared over the common prefix; if it matches, the shorter string sorts first,
     * e.g. "ab" against "abc" gives -1.
     */
    static int lexicographicCompare(LongInliner theLongInliner,long theLeftInput,long theRightInput) {
        byte aLeftLength=theLongInliner.readStringLength(theLeftInput);
        byte aRightLength = theLongInliner.readStringLength(theRightInput);
        int aLimit=Math.min(aLeftLength,aRightLength);

        for(int aIndex=0;aIndex<aLimit;aIndex++) {

            char aLeftChar=theLongInliner.readChar(theLeftInput,aIndex);
            char aRightChar=theLongInliner.readChar(theRightInput,aIndex);
            if(aLeftChar!=aRightChar) {
                return aLeftChar-aRightChar > 0 ? 1 : -1;
            }
        }

        if(aLeftLength==aRightLength) {
            return 0;
        }
        else {
            return aLeftLength-aRightLength > 0 ? 1 : -1;
        }

    }

    public static ValueOrError.Int lexicographicCompare(ByteReader theLeftInput, ByteReader theRightInput) {
        try {
            int aLeftLength = theLeftInput.readInt();
            int aRightLength = theRightInput.readInt();

            // If either length is zero or negative, no comparison is made and the method returns
            // Error.
            if (aLeftLength > 0 && aRightLength > 0) {
                int aLimit = Math.min(aLeftLength, aRightLength);

                for (int aIndex = 0; aIndex < aLimit; aIndex++) {
                    // Each char is read at the reader's current position in the platform's native
                    // byte order.
                    char aLeftChar = ByteOrderUtil.readChar(ByteAccessor.BYTE_READER_BYTE_ACCESSOR,theLeftInput,theLeftInput.getPosition(), ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
                    char aRightChar = ByteOrderUtil.readChar(ByteAccessor.BYTE_READER_BYTE_ACCESSOR,theRightInput,theRightInput.getPosition(), ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
                    if (aLeftChar != aRightChar) {
                        return aLeftChar - aRightChar > 0 ? ValueOrError.One : ValueOrError.MinusOne;
                    }
                }

                if (aLeftLength == aRightLength) {
                    return ValueOrError.Zero;
                } else {
                    return aLeftLength - aRightLength > 0 ? ValueOrError.One : ValueOrError.MinusOne;
                }
            }
        } catch (IOException theException) {
            // The IOException is rethrown unchecked, so callers see no checked exception.
            throw Utilities.rethrow(theException);
        }
        return ValueOrError.Int.Error;
    }
}
