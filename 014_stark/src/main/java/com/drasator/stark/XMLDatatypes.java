/*
 * Sorts XML Schema datatypes into fixed groups and decides whether a string label is a valid
 * lexical form of a given datatype. The is...Datatype predicates test membership in those sets;
 * the IRI overloads first map through Datatype.of. isValidValue switches on the datatype. Numbers
 * go through regular expressions, and bounded integers also go through inRange. Calendar and
 * duration types are parsed with the datatype factory held by Values. Any exception from a failed
 * parse becomes false.
 */
package com.drasator.stark;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Groups of the XML Schema datatypes, and parsing and checking of their lexical forms.
 */
public final class XMLDatatypes {

    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";

    /**
     * The datatypes derived from xsd:integer.
     */
    public static final Set<Datatype> INTEGERS = Collections.unmodifiableSet(EnumSet.of(Datatype.INTEGER, Datatype.LONG, Datatype.INT,
            Datatype.SHORT, Datatype.BYTE, Datatype.UNSIGNED_LONG, Datatype.UNSIGNED_INT, Datatype.UNSIGNED_SHORT,
            Datatype.UNSIGNED_BYTE, Datatype.POSITIVE_INTEGER, Datatype.NON_NEGATIVE_INTEGER, Datatype.NEGATIVE_INTEGER,
            Datatype.NON_POSITIVE_INTEGER));

    /**
     * Holds only double and float; decimal is numeric but is neither integer nor floating point.
     */
    public static final Set<Datatype> FLOATING_POINT = Collections.unmodifiableSet(EnumSet.of(Datatype.DOUBLE, Datatype.FLOAT));

    /**
     * The numeric datatypes: decimal, float, double and the integers.
     */
    public static final Set<Datatype> NUMERICS = Collections.unmodifiableSet(Sets.union(Sets.union(INTEGERS, FLOATING_POINT),
                                                                                        EnumSet.of(Datatype.DECIMAL)).immutableCopy());

    /**
     * The datatypes whose values are XML calendars.
     */
    public static final Set<Datatype> CALENDAR = Collections.unmodifiableSet(EnumSet.of(Datatype.DATETIME, Datatype.DATETIMESTAMP,
            Datatype.DATE, Datatype.TIME, Datatype.GYEAR, Datatype.GYEARMONTH, Datatype.GMONTH, Datatype.GMONTHDAY, Datatype.GDAY));

    public static final Set<Datatype> DURATIONS = Collections.unmodifiableSet(EnumSet.of(Datatype.DURATION, Datatype.DURATION_DAYTIME,
            Datatype.DURATION_YEARMONTH));

    /**
     * An optional sign, then one or more digits, and nothing else: '+42' and '007' match, while
     * '4.0' does not.
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");
    /**
     * Digits with an optional fraction, or a fraction alone: '1.', '.5' and '-3.25' match, while
     * '.' and '1e3' do not.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");
    /**
     * The decimal form with an optional exponent, or 'INF' with an optional sign, or an unsigned
     * 'NaN': '1.5E-3' and '-INF' match, while '-NaN' does not.
     */
    private static final Pattern FLOATING = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?|[+-]?INF|NaN");
    /**
     * Hex digits in whole pairs only, so an odd-length label such as 'abc' fails.
     */
    private static final Pattern HEX = Pattern.compile("([0-9a-fA-F]{2})*");
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/= ]*");

    private XMLDatatypes() {
        throw new AssertionError();
    }

    public static boolean isNumericDatatype(final Datatype theDatatype) {
        // A null datatype gives false before the set is consulted.
        return theDatatype != null && NUMERICS.contains(theDatatype);
    }

    public static boolean isNumericDatatype(final IRI theDatatype) {
        // Maps the IRI to a Datatype and reuses the overload above, so a null result from the
        // mapping also gives false.
        return isNumericDatatype(Datatype.of(theDatatype));
    }

    public static boolean isIntegerDatatype(final Datatype theDatatype) {
        return theDatatype != null && INTEGERS.contains(theDatatype);
    }

    public static boolean isIntegerDatatype(final IRI theDatatype) {
        return isIntegerDatatype(Datatype.of(theDatatype));
    }

    public static boolean isFloatingPointDatatype(final Datatype theDatatype) {
        return theDatatype != null && FLOATING_POINT.contains(theDatatype);
    }

    public static boolean isDurationDatatype(final Datatype theDatatype) {
        return theDatatype != null && DURATIONS.contains(theDatatype);
    }

    public static boolean isCalendarDatatype(final Datatype theDatatype) {
        return theDatatype != null && CALENDAR.contains(theDatatype);
    }

    /**
     * Parse the lexical form of an XML Schema date/time value.
     *
     * @throws IllegalArgumentException if the label is not a valid lexical form
     */
    @Nonnull
    public static XMLGregorianCalendar parseCalendar(@Nonnull final String theLabel) {
        // Trims first, so surrounding whitespace is accepted. The factory throws
        // IllegalArgumentException on a bad form.
        return Values.DATATYPE_FACTORY.newXMLGregorianCalendar(theLabel.trim());
    }

    /**
     * Normalize the lexical form of a boolean: "1" gives "true", "0" gives "false"; other labels are trimmed and
     * lower-cased.
     */
    @Nonnull
    public static String normalizeBoolean(@Nonnull final String theLabel) {
        final String aLabel = theLabel.trim();
        // Checks '1' and '0' before lower-casing: ' 1 ' gives 'true' and 'TRUE' gives 'true'. Any
        // other label, such as 'yes', is returned lower-cased without a check.
        if ("1".equals(aLabel)) {
            return "true";
        }
        if ("0".equals(aLabel)) {
            return "false";
        }
        return aLabel.toLowerCase();
    }

    /**
     * Whether the label is a valid lexical form of the datatype. Datatypes that are not built in, and string-like
     * datatypes, accept any label.
     */
    public static boolean isValidValue(@Nonnull final String theLabel, @Nonnull final Datatype theDatatype) {
        try {
            // Branches that parse may throw, and the catch at the end maps those exceptions to
            // false, so any label gets a boolean answer.
            switch (theDatatype) {
                case BOOLEAN: {
                    final String aLabel = theLabel.trim();
                    // Case-sensitive after trimming: 'TRUE' is rejected here, even though
                    // normalizeBoolean lowers it to 'true'.
                    return "true".equals(aLabel) || "false".equals(aLabel) || "1".equals(aLabel) || "0".equals(aLabel);
                }
                case DECIMAL:
                    return DECIMAL.matcher(theLabel.trim()).matches();
                case DOUBLE:
                case FLOAT:
                    return FLOATING.matcher(theLabel.trim()).matches();
                case INTEGER:
                    return INTEGER.matcher(theLabel.trim()).matches();
                case LONG:
                    // Bounded types call inRange with their inclusive limits: for BYTE, '127'
                    // passes and '128' fails.
                    return inRange(theLabel, Long.MIN_VALUE, Long.MAX_VALUE);
                case INT:
                    return inRange(theLabel, Integer.MIN_VALUE, Integer.MAX_VALUE);
                case SHORT:
                    return inRange(theLabel, Short.MIN_VALUE, Short.MAX_VALUE);
                case BYTE:
                    return inRange(theLabel, Byte.MIN_VALUE, Byte.MAX_VALUE);
                case UNSIGNED_LONG:
                    // This upper bound lies beyond the range of long, so the BigInteger overload
                    // is called directly.
                    return inRange(theLabel, BigInteger.ZERO, new BigInteger("18446744073709551615"));
                case UNSIGNED_INT:
                    return inRange(theLabel, 0, 4294967295L);
                case UNSIGNED_SHORT:
                    return inRange(theLabel, 0, 65535);
                case UNSIGNED_BYTE:
                    return inRange(theLabel, 0, 255);
                case POSITIVE_INTEGER:
                    // A null bound leaves that side open: '1' passes and '0' fails.
                    return inRange(theLabel, BigInteger.ONE, null);
                case NON_NEGATIVE_INTEGER:
                    return inRange(theLabel, BigInteger.ZERO, null);
                case NEGATIVE_INTEGER:
                    return inRange(theLabel, null, BigInteger.ONE.negate());
                case NON_POSITIVE_INTEGER:
                    return inRange(theLabel, null, BigInteger.ZERO);
                case DATETIME:
                case DATETIMESTAMP:
                case DATE:
                case TIME:
                case GYEAR:
                case GYEARMONTH:
                case GMONTH:
                case GMONTHDAY:
                case GDAY: {
                    // The parsed fields must form exactly the requested type, as judged by
                    // Values.calendarDatatype: a date-only label is valid for DATE but not for
                    // DATETIME. DATETIMESTAMP also accepts a value shaped like DATETIME, but only
                    // when it has a timezone.
                    final XMLGregorianCalendar aCal = parseCalendar(theLabel);
                    final Datatype aType = Values.calendarDatatype(aCal);
                    return aType == theDatatype || (theDatatype == Datatype.DATETIMESTAMP && aType == Datatype.DATETIME
                                                    && aCal.getTimezone() != javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED);
                }
                case DURATION:
                    // Only whether the factory throws matters; the Duration it builds is
                    // discarded.
                    Values.DATATYPE_FACTORY.newDuration(theLabel.trim());
                    return true;
                case DURATION_DAYTIME:
                    Values.DATATYPE_FACTORY.newDurationDayTime(theLabel.trim());
                    return true;
                case DURATION_YEARMONTH:
                    Values.DATATYPE_FACTORY.newDurationYearMonth(theLabel.trim());
                    return true;
                case HEXBINARY:
                    return HEX.matcher(theLabel.trim()).matches();
                case BASE64BINARY:
                    return BASE64.matcher(theLabel.trim()).matches();
                case ANYURI:
                    // Unlike the other branches, this one checks the label without trimming it.
                    return !Values.containsInvalidIRICharacters(theLabel);
                default:
                    return true;
            }
        }
        catch (IllegalArgumentException | UnsupportedOperationException | NullPointerException e) {
            // The NumberFormatException that the BigDecimal parse in inRange can throw is an
            // IllegalArgumentException, so it also lands here.
            return false;
        }
    }

    private static boolean inRange(final String theLabel, final long theMin, final long theMax) {
        return inRange(theLabel, BigInteger.valueOf(theMin), BigInteger.valueOf(theMax));
    }

    private static boolean inRange(final String theLabel, final BigInteger theMin, final BigInteger theMax) {
        final String aLabel = theLabel.trim();
        // The label must match INTEGER first, so '1.0' or '1e2' is rejected, although BigDecimal
        // could parse them.
        if (!INTEGER.matcher(aLabel).matches()) {
            return false;
        }
        // For a label that matched INTEGER, this conversion is exact: '+0042' becomes 42.
        final BigInteger aValue = new BigDecimal(aLabel).toBigInteger();
        // Both ends are inclusive, and a null bound skips that comparison.
        return (theMin == null || aValue.compareTo(theMin) >= 0) && (theMax == null || aValue.compareTo(theMax) <= 0);
    }
}
