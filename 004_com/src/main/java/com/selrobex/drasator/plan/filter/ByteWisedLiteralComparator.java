/*
 * Compares two literals directly in their serialized byte form. compare first reads a datatype for
 * each side from its type code and, where needed, from the stream. getTypeComparator then picks a
 * per-type comparator that consumes the rest of each value. A pair with no matching comparator
 * yields Error, or in extended mode falls back to lexicographic byte order. Both readers are
 * advanced as a side effect, so callers must position them at the start of a value.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.mmcollections.BytewiseStringUtils;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.XMLDatatypes;

import java.io.IOException;

public final class ByteWisedLiteralComparator {

    /**
     * The constructor is private, so this shared extended-mode instance is the only instance the
     * class creates.
     */
    public static ByteWisedLiteralComparator EXTENDED = new ByteWisedLiteralComparator(true);

    /**
     * These comparators hold no per-call state, so one shared instance of each serves every call.
     */
    private  static final BytewiseFixedTypeComparator BIGINT_COMPARATOR = new BytewiseBigIntComparator();
    private  static final BytewiseFixedTypeComparator INTEGER_COMPARATOR = new BytewiseIntegerComparator();
    private  static final BytewiseFixedTypeComparator LONG_COMPARATOR = new BytewiseLongComparator();
    private  static final BytewiseFixedTypeComparator FLOAT_COMPARATOR = new BytewiseFloatComparator();
    private  static final BytewiseFixedTypeComparator DOUBLE_COMPARATOR = new BytewiseDoubleComparator();
    private  static final BytewiseFixedTypeComparator DECIMAL_COMPARATOR = new BytewiseDecimalComparator();

    private  static final BytewiseFixedTypeComparator STRING_COMPARATOR = new BytewiseStringComparator();
    private  static final BytewiseFixedTypeComparator LANG_STRING_COMPARATOR = new BytewiseLangStringComparator();
    private  static final BytewiseFixedTypeComparator BOOLEAN_COMPARATOR = new BytewiseBooleanComparator();
    private  static final BytewiseFixedTypeComparator CALENDAR_COMPARATOR = new BytewiseCalendarComparator();
    private  static final BytewiseFixedTypeComparator DURATION_COMPARATOR = new BytewiseDurationComparator();


    /**
     * When true, datatype pairs without a dedicated comparator are ordered by their remaining
     * bytes instead of producing Error.
     */
    private  final boolean mExtended;

    private ByteWisedLiteralComparator(boolean isExtended) {
        this.mExtended = isExtended;
    }


    /**
     * For the two type codes checked here no id is stored. Otherwise an int id is read, which
     * moves the reader past it before the value comparator runs.
     */
    private Datatype getDataType(ByteReader theInput, byte theType) throws IOException {
        // lang strings are marked by their type code and carry no datatype id
        if (theType==0x08) {
            return Datatype.LANG_STRING;
        }
        if (theType==0x02) {
            return Datatype.LANG_STRING;
        }
        int aDatatypeId = theInput.readInt();
        return Datatype.of(aDatatypeId);

    }

    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight, byte theLeftType, byte theRightType) {
        try {
            // Each call consumes bytes from its own reader, so both datatypes must be read before
            // any comparator starts on the values.
            Datatype aLeftDataType = getDataType(theLeft, theLeftType);
            Datatype aRightDataType = getDataType(theRight, theRightType);


            BytewiseFixedTypeComparator aComparator = getTypeComparator(aLeftDataType, aRightDataType);
            if (aComparator!=null) {
                // The chosen comparator reads the value bytes of both sides and returns its
                // ValueOrError.Int result as is.
                return aComparator.compare(theLeft, theRight);
            }
            if (!mExtended) {
                return ValueOrError.Int.Error;
            }
            // This is the fallback ordering over the remaining bytes, and its result is mapped
            // back onto the shared Zero, MinusOne and One constants.
            ValueOrError.Int aCmp = BytewiseStringUtils.lexicographicCompare(theLeft, theRight);
            if (aCmp == ValueOrError.Zero) {
                aCmp = BytewiseStringUtils.lexicographicCompare(theLeft, theRight);
            }
            if (aCmp == ValueOrError.Zero) {
                return ValueOrError.Zero;
            }
            if (aCmp == ValueOrError.MinusOne) {
                return ValueOrError.MinusOne;
            }
            return ValueOrError.One;
        }
        catch (IOException theE) {
            // IOException is checked and this method declares none, so the exception is rethrown
            // through Utilities.rethrow.
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Returns null when no typed comparison applies, and compare turns null into Error or the byte
     * fallback.
     */
    private BytewiseFixedTypeComparator getTypeComparator(Datatype theLeftDatatype, Datatype theRightDatatype) {
        if (theLeftDatatype ==theRightDatatype) {
            // A same-type pair whose datatype is not listed in this switch leaves it and reaches
            // the final null.
            switch (theLeftDatatype) {

                case STRING:
                    return STRING_COMPARATOR;
                case LANG_STRING:
                    return LANG_STRING_COMPARATOR;
                case BOOLEAN:
                    return BOOLEAN_COMPARATOR;
                case INT:
                case SHORT:
                case BYTE:
                case UNSIGNED_INT:
                case UNSIGNED_BYTE:
                case UNSIGNED_SHORT:
                    return INTEGER_COMPARATOR;
                case LONG:
                case UNSIGNED_LONG:
                    return LONG_COMPARATOR;
                case DATE:
                case TIME:
                case DATETIME:
                case GMONTH:
                case GMONTHDAY:
                case GYEARMONTH:
                case GYEAR:
                case GDAY:
                    return CALENDAR_COMPARATOR;
                case DURATION:
                case DURATION_DAYTIME:
                case DURATION_YEARMONTH:
                    return DURATION_COMPARATOR;
                case FLOAT:
                    return FLOAT_COMPARATOR;
                case INTEGER:
                case NON_POSITIVE_INTEGER:
                case NEGATIVE_INTEGER:
                case NON_NEGATIVE_INTEGER:
                case POSITIVE_INTEGER:
                    return BIGINT_COMPARATOR;
                case DECIMAL:
                    return DECIMAL_COMPARATOR;
                case DOUBLE:
                    return DOUBLE_COMPARATOR;

            }
        } else {
            // A mixed numeric pair is resolved in a fixed order: DECIMAL is checked before FLOAT,
            // and FLOAT before DOUBLE. So INT vs DOUBLE uses the double comparator, DECIMAL vs
            // DOUBLE uses the decimal one, and any other numeric mix uses the int comparator.
            if (XMLDatatypes.isNumericDatatype(theLeftDatatype)&&XMLDatatypes.isNumericDatatype(theRightDatatype)) {
                if (theLeftDatatype==Datatype.DECIMAL||theRightDatatype==Datatype.DECIMAL) {
                    return DECIMAL_COMPARATOR;
                }
                if (theLeftDatatype==Datatype.FLOAT||theRightDatatype==Datatype.FLOAT) {
                    return FLOAT_COMPARATOR;
                }
                if (theLeftDatatype==Datatype.DOUBLE||theRightDatatype==Datatype.DOUBLE) {
                    return DOUBLE_COMPARATOR;
                }
                return INTEGER_COMPARATOR;
            }
            // Any two duration kinds, such as DURATION_DAYTIME vs DURATION, share one comparator.
            if (XMLDatatypes.isDurationDatatype(theLeftDatatype)&&XMLDatatypes.isDurationDatatype(theRightDatatype)) {

                    return DURATION_COMPARATOR;

            }
            if (theLeftDatatype==Datatype.DATE&&theRightDatatype==Datatype.DATETIME
                    ||theLeftDatatype==Datatype.DATETIME&&theRightDatatype==Datatype.DATE) {
                // DATE against DATETIME yields DateDateTimeComparison.Error whatever the bytes
                // hold; the value bytes are not read.
                return (l,r)->DateDateTimeComparison.Error;
            }
        }

        return null;
    }
}
