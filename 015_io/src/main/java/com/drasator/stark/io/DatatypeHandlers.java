/*
 * One shared anonymous handler serves every built-in datatype, and handlerFor returns it for all
 * datatypes except UDF. Normalization always validates the label first, then trims it and picks a
 * canonical rewrite by datatype: integer types, boolean, decimal, floating point, date/time kinds
 * and durations. Any other datatype keeps its label unchanged.
 */
package com.drasator.stark.io;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.annotation.Nonnull;

/**
 * The {@link DatatypeHandler}s of the XML Schema datatypes.
 */
public final class DatatypeHandlers {

    /**
     * Verifies labels with {@link XMLDatatypes#isValidValue}; normalizes numbers, booleans, date/times and durations to
     * their canonical forms and keeps other labels.
     */
    private static final DatatypeHandler XSD = new DatatypeHandler() {
        @Override
        public boolean verifyDatatype(@Nonnull final String theLabel, @Nonnull final Datatype theDatatype) {
            return XMLDatatypes.isValidValue(theLabel, theDatatype);
        }

        @Nonnull
        @Override
        public Literal normalizeDatatype(@Nonnull final String theLabel, @Nonnull final Datatype theDatatype) {
            // Validation runs before any parsing below, so an invalid label raises InvalidLiteral
            // with the label and datatype in its message instead of a parser's
            // NumberFormatException.
            if (!XMLDatatypes.isValidValue(theLabel, theDatatype)) {
                throw new InvalidLiteral("'" + theLabel + "' is not a valid " + theDatatype);
            }
            // Surrounding white space is dropped for parsing, but the default branch still returns
            // the untrimmed label.
            final String aLabel = theLabel.trim();
            if (XMLDatatypes.isIntegerDatatype(theDatatype)) {
                // Applies to every integer datatype and keeps that datatype. A leading '+' is
                // removed and BigInteger drops leading zeros, so "+007" becomes "7".
                return Values.literal(new BigInteger(aLabel.startsWith("+") ? aLabel.substring(1) : aLabel).toString(), theDatatype);
            }
            switch (theDatatype) {
                case BOOLEAN:
                    // parseBoolean yields true only for "true" in any case, so the value depends
                    // on what normalizeBoolean returns for the label.
                    return Values.literal(Boolean.parseBoolean(XMLDatatypes.normalizeBoolean(aLabel)));
                case DECIMAL: {
                    // Trailing zeros are stripped and a whole number gets one decimal place.
                    // "1.500" gives 1.5 and stays "1.5". "100" strips to 1E+2 with scale -2, which
                    // setScale(1) writes as "100.0".
                    BigDecimal aValue = new BigDecimal(aLabel).stripTrailingZeros();
                    String aStr = aValue.scale() <= 0 ? aValue.setScale(1).toPlainString() : aValue.toPlainString();
                    return Values.literal(aStr, Datatype.DECIMAL);
                }
                case DOUBLE:
                case FLOAT:
                    // Java's parsers do not accept the XML spellings "INF" and "-INF", so these
                    // special values keep their label, minus a leading '+'.
                    if (aLabel.endsWith("INF") || aLabel.equals("NaN")) {
                        return Values.literal(aLabel.startsWith("+") ? aLabel.substring(1) : aLabel, theDatatype);
                    }
                    // Java's own toString gives the canonical text: as a double, "1" becomes "1.0"
                    // and "1e3" becomes "1000.0". Floats go through Float, so "0.1" stays "0.1"
                    // instead of showing widened double digits.
                    return Values.literal(theDatatype == Datatype.DOUBLE ? Double.toString(Double.parseDouble(aLabel))
                                                                         : Float.toString(Float.parseFloat(aLabel)), theDatatype);
                case DATETIME:
                case DATETIMESTAMP:
                case DATE:
                case TIME:
                case GYEAR:
                case GYEARMONTH:
                case GMONTH:
                case GMONTHDAY:
                case GDAY:
                    // Every date and time kind is parsed to a calendar value and written back with
                    // its toXMLFormat.
                    return Values.literal(XMLDatatypes.parseCalendar(aLabel).toXMLFormat(), theDatatype);
                case DURATION:
                case DURATION_DAYTIME:
                case DURATION_YEARMONTH:
                    // All three duration kinds are parsed by the shared datatype factory and
                    // written back with its toString.
                    return Values.literal(Values.DATATYPE_FACTORY.newDuration(aLabel).toString(), theDatatype);
                default:
                    // Datatypes without a canonical rewrite keep the original label, including any
                    // surrounding white space.
                    return Values.literal(theLabel, theDatatype);
            }
        }
    };

    private DatatypeHandlers() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError();
    }

    /**
     * The handler of the datatype, or null for a datatype that is not built in.
     */
    public static DatatypeHandler handlerFor(@Nonnull final Datatype theDatatype) {
        // Callers must check for null before calling verify or normalize for a user-defined
        // datatype.
        return theDatatype == Datatype.UDF ? null : XSD;
    }
}
