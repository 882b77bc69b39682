package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.impl.BooleanLiteral;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * Utility class for evaluating functions in a {@link ValueSolution}
 */
public final class EvalUtil {

    /**
     * Holds the IRI form of every datatype in XMLDatatypes.INTEGERS, built once when the class
     * loads.
     */
    private static final Set<IRI> INTEGER_DATATYPE_IRIS = toIRIs(XMLDatatypes.INTEGERS);

    private static final Set<IRI> CALENDAR_DATATYPE_IRIS = toIRIs(XMLDatatypes.CALENDAR);

    /**
     * Maps each datatype to its IRI and copies the result into an ImmutableSet, so duplicate IRIs
     * collapse and the set cannot be modified afterwards.
     */
    private static Set<IRI> toIRIs(Set<Datatype> theDatatypeSet) {

        return ImmutableSet.copyOf(theDatatypeSet.stream()
                                            .map(Datatype::iri)
                                            .iterator());
    }

    /**
     * Returns true iff the given literal is a {@code Datatype.STRING} or {@code Datatype.LANG_STRING}
     *
     * @param theLiteral the literal to process
     *
     * @return a boolean for whether the given literal is a {@code Datatype.STRING} or {@code Datatype.LANG_STRING}
     */
    public static boolean isStringLiteral(Literal theLiteral) {

        Datatype aDatatype = theLiteral.datatype();

        // Uses == rather than equals, so only the Datatype.STRING and Datatype.LANG_STRING
        // constants themselves match.
        return aDatatype == Datatype.STRING || aDatatype == Datatype.LANG_STRING;
    }

    /**
     * Returns true iff the given {@link Datatype} is {@code Datatype.STRING} or {@code Datatype.LANG_STRING}
     *
     * @param theDatatype the datatype to process
     *
     * @return a boolean for whether the given datatype is {@code Datatype.STRING} or {@code Datatype.LANG_STRING}
     */
    public static boolean isStringDatatype(Datatype theDatatype) {

        return theDatatype == Datatype.STRING || theDatatype == Datatype.LANG_STRING;
    }

    /**
     * Returns true iff the given {@link Literal} is a string datatype and is not a language literal
     *
     * @param theLiteral the literal to process
     *
     * @return true if the provided literal is a string datatype and is not a language literal
     *
     * @see Literal#isLanguageLiteral(Literal)
     */
    public static boolean isSimpleLiteral(Literal theLiteral) {

        // Both sides are always evaluated because & does not short-circuit; a language-tagged
        // literal fails even when its datatype is STRING.
        return !Literal.isLanguageLiteral(theLiteral) & Datatype.STRING == theLiteral.datatype();
    }

    /**
     * Returns true iff the given {@link IRI} represents a numeric datatype.  This method is safe to call on {@code null} values
     *
     * @param theDatatype the IRI of the datatype to process
     *
     * @return a boolean for whether the given datatype is a numeric datatype
     *
     * @see XMLDatatypes#isNumericDatatype(Datatype)
     */
    public static boolean isNumericDatatype(IRI theDatatype) {

        // Converts the IRI to a Datatype first, so the IRI overload answers the same way as the
        // Datatype overload.
        return XMLDatatypes.isNumericDatatype(Datatype.of(theDatatype));
    }

    /**
     * Returns true iff the given {@link Datatype} represents a numeric datatype.  This method is safe to call on {@code null} values
     *
     * @param theDatatype the IRI of the datatype to process
     *
     * @return a boolean for whether the given datatype is a numeric datatype
     *
     * @see XMLDatatypes#isNumericDatatype(Datatype)
     */
    public static boolean isNumericDatatype(Datatype theDatatype) {

        return XMLDatatypes.isNumericDatatype(theDatatype);
    }

    /**
     * Returns whether the provided datatype {@link IRI} represents a long datatype
     *
     * @param theDatatype the  IRI of the datatype
     *
     * @return true if the datatype IRI represents a long datatype
     */
    public static boolean isLongDatatype(IRI theDatatype) {

        // Null gives false. Only xsd:long and xsd:unsignedLong match; the other integer types do
        // not.
        return theDatatype != null && (theDatatype.equals(Datatype.LONG.iri()) || theDatatype.equals(Datatype.UNSIGNED_LONG.iri()));
    }

    /**
     * Returns whether the provided datatype {@link IRI} represents a decimal datatype
     *
     * @param theDatatype the  IRI of the datatype
     *
     * @return true if the datatype IRI is a decimal datatype.
     */
    public static boolean isDecimalDatatype(Datatype theDatatype) {

        // Every integer datatype also counts as decimal here, since XSD integer types are
        // restrictions of decimal.
        return theDatatype != null && (theDatatype == Datatype.DECIMAL || isIntegerDatatype(theDatatype));
    }

    /**
     * Returns whether the provided datatype {@link IRI} represents any integer datatype
     *
     * @param theDatatype the  IRI of the datatype
     *
     * @return true if the datatype IRI is an integer datatype.
     */
    public static boolean isIntegerDatatype(Datatype theDatatype) {
        return theDatatype != null && XMLDatatypes.INTEGERS.contains(theDatatype);
    }


    /**
     * Returns whether the provided datatype {@link IRI} represents a floating point datatype
     *
     * @param theDatatype the  IRI of the datatype
     *
     * @return true if the input {@link IRI} represents a floating point datatype
     */
    public static boolean isFloatingPointDatatype(Datatype theDatatype) {

        return theDatatype != null && (theDatatype == Datatype.DOUBLE || theDatatype == Datatype.FLOAT);
    }

    public static boolean isCalendarDatatype(Datatype theDatatype) {

        // Null gives false; otherwise true for any member of XMLDatatypes.CALENDAR.
        return theDatatype != null && XMLDatatypes.CALENDAR.contains(theDatatype);
    }

    public static boolean isBooleanDatatype(Datatype theDatatype) {

        return theDatatype != null && theDatatype == Datatype.BOOLEAN;
    }

    /**
     * Return the effective boolean value of the provided value.  This function assumes that the input is either a {@link Literal}, a
     * {@link BooleanLiteral}. or an {@link Error}
     *
     * @param theValue the value to process
     */
    public static ValueOrError.Boolean ebv(Value theValue) {

        // A missing value has no effective boolean value.
        if (theValue == null) {
            return ValueOrError.Boolean.Error;
        }

        // These identity checks only catch the shared TRUE and FALSE instances; other boolean
        // literals are handled by the label test below.
        if (BooleanLiteral.TRUE == theValue) {
            return ValueOrError.Boolean.True;
        }

        if (BooleanLiteral.FALSE == theValue) {
            return ValueOrError.Boolean.False;
        }

        // Any non-literal value has no effective boolean value and is an error.
        if (! (theValue instanceof Literal)) {
            return ValueOrError.Boolean.Error;
        }

        Literal aLiteral = (Literal) theValue;
        Datatype aDatatype = aLiteral.datatype();
        String aLabel = aLiteral.label();

        // Plain and language-tagged strings are true exactly when the label is non-empty, e.g. ""
        // is false and "0" is true.
        if (isStringLiteral(aLiteral)) {
            return aLabel.length() > 0 ? ValueOrError.Boolean.True : ValueOrError.Boolean.False;
        }

        if (aDatatype == Datatype.BOOLEAN) {
            // Only "1" and "true" in any letter case give true, and the label is not trimmed.
            // Every other label, malformed ones included, gives false rather than Error.
            return aLabel.equals("1") || aLabel.equalsIgnoreCase("true") ? ValueOrError.Boolean.True : ValueOrError.Boolean.False;
        } else {
            // The label must parse as a long or a double before the datatype decides how to test
            // for zero. A valid number whose datatype is not numeric still falls through to Error.
            boolean isValidNumber = isValidNumber(aLabel);
            if (isValidNumber) {
                if (aDatatype == Datatype.DECIMAL) {
                    // Uses compareTo rather than equals so that zero of any scale counts as zero,
                    // e.g. "0.00" is false.
                    return ValueOrError.Boolean.of(Literal.decimalValue(aLiteral)
                                                          .compareTo(BigDecimal.ZERO) != 0);
                } else if (isFloatingPointDatatype(aDatatype)) {
                    return ValueOrError.Boolean.of(Literal.doubleValue(aLiteral) != 0 && !Double.isNaN(Literal.doubleValue(aLiteral)));
                } else if (isIntegerDatatype(aDatatype)) {
                    return ValueOrError.Boolean.of(!Literal.integerValue(aLiteral)
                                                           .equals(BigInteger.ZERO));
                }
            }
        }

        // Reached for non-numeric datatypes and for numeric labels that fail to parse.
        return ValueOrError.Boolean.Error;
    }

    /**
     * Get the {@link ValueOrError.Boolean} results of the {@link #ebv} of the provided {@link ValueOrError}.  Note that this can collapse
     * two error types into a single {@link ValueOrError.Boolean#Error}.
     *
     * @param theValue
     *
     * @return {@code ebv(theValue.get())} if not an error
     */
    public static ValueOrError.Boolean ebv(ValueOrError theValue) {

        // Null input and error input both become the single Boolean Error, so which error occurred
        // is lost.
        if (theValue == null || theValue.isError()) {
            return ValueOrError.Boolean.Error;
        }

        return ebv(theValue.value());
    }

    /**
     * Returns whether the given value is a valid number.  When comparing to
     * {@link #isFloatingPointDatatype(Datatype)} or {@link #isIntegerDatatype(Datatype)}, this method does not
     * consider the plain {@code decimal} type to be valid.
     *
     * @param theLabel the label of the literal to validate
     *
     * @see #isDecimalDatatype(Datatype)
     * @see XMLDatatypes#isNumericDatatype(Datatype)
     */
    public static boolean isValidNumber(String theLabel) {

        if (theLabel == null) {
            return false;
        }

        // Leading and trailing whitespace is ignored.
        String aValue = theLabel.trim();

        // Tries long first. Fractions, exponents and out-of-range integers fall through to the
        // double parse, e.g. "2.5", "1e3" and "99999999999999999999" are all valid.
        try {
            // check if we are a long, integer, or short
            DatatypeConverter.parseLong(aValue);

            return true;
        } catch (IllegalArgumentException aE) {
            try {
                // check if we are a float/double
                DatatypeConverter.parseDouble(aValue);

                return true;
            } catch (IllegalArgumentException aE2) {
                return false;
            }
        }
    }

    /**
     * Accepts exactly "1", "0", "true" and "false", letters in any case, after trimming.
     */
    private static boolean isValidBoolean(String theValue) {

        if (theValue == null) {
            return false;
        }

        String aValue = theValue.trim();

        return (aValue.equals("1") || aValue.equals("0") || aValue.equalsIgnoreCase("true") || aValue.equalsIgnoreCase("false"));
    }

    public static Optional<Boolean> booleanValue(String theValue) {

        if (theValue == null) {
            return Optional.empty();
        }

        String aValue = theValue.trim();

        // Empty for anything that is not a boolean form. For example, " TRUE " gives true and "0"
        // gives false.
        return isValidBoolean(aValue) ? Optional.of(aValue.equals("1") || aValue.equalsIgnoreCase("true")) : Optional.empty();
    }

    /**
     * Returns the provided String as an Int
     *
     * @param theValue the value to process
     *
     * @return the integer value of the provided String. If the provided string is not a valid {@code xsd:integer} then
     * {@link ValueOrError.Int#Error} is returned
     */
    public static ValueOrError.Int toInteger(String theValue) {

        if (theValue == null) {
            return ValueOrError.Int.Error;
        }

        // parseInt is limited to int range, so "3000000000" yields Error. NumberFormatException is
        // an IllegalArgumentException and is caught here.
        try {
            return ValueOrError.Int.of(DatatypeConverter.parseInt(theValue.trim()));
        } catch (IllegalArgumentException aE) {
            return ValueOrError.Int.Error;
        }
    }

    public static ValueOrError.Float toFloat(String theValue) {

        if (theValue == null) {
            return ValueOrError.Float.Error;
        }

        try {
            // The label is trimmed, and parse failures become Error rather than propagating.
            return ValueOrError.Float.of(DatatypeConverter.parseFloat(theValue.trim()));
        } catch (IllegalArgumentException aE) {
            return ValueOrError.Float.Error;
        }
    }

    public static ValueOrError.Double toDouble(String theValue) {

        if (theValue == null) {
            return ValueOrError.Double.Error;
        }

        try {
            return ValueOrError.Double.of(DatatypeConverter.parseDouble(theValue.trim()));
        } catch (IllegalArgumentException aE) {
            return ValueOrError.Double.Error;
        }
    }

    /**
     * Returns an indication of whether the provided String represents a valid {@code xsd:decimal}.  The lexical space of {@code xsd:double}
     * is an extension of the lexical space of {@code xsd:decimal}, so any {@code xsd:double} test of type {@code xsd:decimal} fails.
     *
     * @param theLabel the label to process
     *
     * @return whether {@code theLabel} is a valid {@code xsd:decimal}
     */
    public static boolean isValidDecimal(String theLabel) {
        return ! toDecimal(theLabel).isError();
    }

    /**
     * Parses the provided label as an {@code xsd:decimal}.  The lexical space of {@code xsd:double} is an extension of the lexical space of
     * {@code xsd:decimal}, so any {@code xsd:double} test of type {@code xsd:decimal} is considered invalid.
     *
     * @param theLabel the label to process.
     *
     * @return the provided label as a decimal.
     */
    public static ValueOrError.BigDecimal toDecimal(String theLabel) {

        if (theLabel == null) {
            return ValueOrError.BigDecimal.Error;
        }

        // Every character is scanned, so "1.5e2" is rejected even though it would parse as a
        // double.
        for (char aC : theLabel.toCharArray()) {
            if (aC == 'e' || aC == 'E') {
                // in XSD, the exponent is part of the double type.  So if we see anything
                // that looks like an exponent we fail
                return ValueOrError.BigDecimal.Error;
            }
        }

        try {
            // Only IllegalArgumentException is mapped to Error; any other exception propagates.
            return ValueOrError.BigDecimal.of(DatatypeConverter.parseDecimal(theLabel));
        } catch (IllegalArgumentException aE) {
            return ValueOrError.BigDecimal.Error;
        }
    }

    /**
     * Parses the provided string as a calendar value
     *
     * @param theLabel the label to parse
     *
     * @return the calendar value of {@code theLabel}, or an error if it cannot be parsed
     */
    public static ValueOrError.Calendar toCalendar(String theLabel) {
        if (theLabel == null) {
            return ValueOrError.Calendar.Error;
        }

        try {
            // Parse failures signalled by IllegalArgumentException become Error; any other
            // exception propagates.
            return ValueOrError.Calendar.of(XMLDatatypes.parseCalendar(theLabel));
        }
        catch (IllegalArgumentException aE) {
            return ValueOrError.Calendar.Error;
        }
    }

    /**
     * Returns whether the provided string is a valid {@code xsd:dateTime}
     *
     * @param theLabel the label to test
     *
     * @return whether {@code theLabel} represents a valid {@code xsd:dateTime}
     */
    public static boolean isValidDateTime(String theLabel) {
        return ! toCalendar(theLabel).isError();
    }

    /**
     * Returns a boolean for whether the given literals are considered compatible.
     * <p>
     * Two literals are compatible if one of the following is true:
     * <p>
     * <ul> <li>Both arguments are simple literals</li> <li>First argument is a simple literal, second argument is an xsd:string
     * literal</li> <li>First argument is an xsd:string literal, second argument is simple literal</li> <li>Both arguments are language literal
     * with the same language	tag</li> <li>First argument is a language literal, second argument is simple literal</li> <li>First argument
     * is a language literal, second argument is an xsd:string literal</li> </ul>
     *
     * @param theLiteral      the first part of the comparison
     * @param theOtherLiteral the second part of the comparison
     *
     * @return a boolean for whether the given literals are considered compatible.
     *
     * @see <a href="https://www.w3.org/TR/sparql11-query/#func-compatible">SPARQL Query:  sameTerm</a>
     */
    public static boolean isCompatible(Literal theLiteral, Literal theOtherLiteral) {

        // The && guards lang().get() behind isLanguageLiteral. For example, "a"@en with "b"@en is
        // compatible and "a"@en with "b"@fr is not. "a"@en with "b" is compatible but "a" with
        // "b"@en is not, so argument order matters.
        return ((isSimpleLiteral(theLiteral) || isStringTypedLiteral(theLiteral)) && ((isSimpleLiteral(theOtherLiteral) || isStringTypedLiteral(theOtherLiteral)))
               ||
               (Literal.isLanguageLiteral(theLiteral) && theLiteral.lang()
                                                                   .get()
                                                                   .equals(theOtherLiteral.lang().orElse("")))
               ||

               Literal.isLanguageLiteral(theLiteral) && (isSimpleLiteral(theOtherLiteral) || isStringTypedLiteral(theOtherLiteral)));
    }

    private static boolean isStringTypedLiteral(Literal theLiteral) {
        // Checks the datatype only.
        return Datatype.STRING == theLiteral.datatype();
    }

    public static boolean isDurationDatatype(Datatype theDatatype) {
        // Null gives false; otherwise true for any member of XMLDatatypes.DURATIONS.
        return theDatatype != null && XMLDatatypes.DURATIONS.contains(theDatatype);
    }

    /**
     * True for dateTime, date and time.
     */
    public static boolean isDateTimeType(final Datatype theType) {
        return theType == Datatype.DATETIME || theType == Datatype.DATE || theType == Datatype.TIME;
    }
}
