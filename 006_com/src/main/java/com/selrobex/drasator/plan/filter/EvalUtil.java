package com.selrobex.drasator.plan.filter;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.DrasatorValueFactory.XSD;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>
 * A collection of utility methods for dealing with evaluation of {@link Value}s in expressions and
 * functions.
 * </p>
 */
public final class EvalUtil {

	/**
	 * Set of recognized integer datatypes in XSD that are compared as java ints
	 */
	public static final Set<URI> INT_DATATYPES = ImmutableSet.of(XSD.INT, XSD.INTEGER, XSD.SHORT,
	        XSD.BYTE, XSD.NON_POSITIVE_INTEGER, XSD.NEGATIVE_INTEGER, XSD.NON_NEGATIVE_INTEGER,
	        XSD.POSITIVE_INTEGER, XSD.UNSIGNED_INT, XSD.UNSIGNED_BYTE, XSD.UNSIGNED_SHORT);

	/**
	 * Set of recognized datatypes in XSD which are compared as java longs
	 */
	public static final Set<URI> LONG_DATATYPES = ImmutableSet.of(XSD.LONG, XSD.UNSIGNED_LONG);

	/**
	 * Set of recognized datatypes in XSD that are used to represent a moment or period of time
	 */
	public static final Set<URI> CALENDAR_DATATYPES = ImmutableSet.of(XSD.DATE, XSD.TIME, XSD.DATETIME,
	        XSD.GMONTH, XSD.GMONTHDAY, XSD.GYEARMONTH, XSD.GYEAR, XSD.GDAY);

	/**
	 * Set of recognized datatypes in XSD that are used to represent durations of time
	 */
	public static final Set<URI> DURATION_DATATYPES = ImmutableSet.of(XSD.DURATION, XSD.DURATION_DAYTIME, XSD.DURATION_YEARMONTH);

	/**
	 * The boolean literal <code>true</code>
	 */
	public static final Value TRUE = DrasatorValueFactory.instance().createLiteral(true);

	/**
	 * Returns <code>true</code> if this literal has no datatype or is explicitly typed as xsd:string.
	 * 
	 * @param theValue
	 * @return <code>true</code> if this literal has no datatype or is explicitly typed as xsd:string,
	 *         <code>false</code> otherwise
	 */
	public static boolean isStringLiteral(final Literal theValue) {
		final URI aDatatype = theValue.getDatatype();

		// Any literal without a datatype counts, whatever its language tag.
		return isPlainLiteral(theValue) || aDatatype != null && aDatatype.equals(XSD.STRING);
	}

	/**
	 * Returns <code>true</code> if this literal does not have a datatype.
	 * 
	 * @param theLiteral
	 * @return <code>true</code> if this literal does not have a datatype, <code>false</code> otherwise
	 */
	public static boolean isPlainLiteral(final Literal theLiteral) {
		return theLiteral.getDatatype() == null;
	}

	/**
	 * Tests whether the supplied literal is a 'simple' RDF literal. That is, its datatype and language
	 * are both <code>null</code>
	 * 
	 * @param theLiteral
	 * @return <code>true</code> if the literal is a 'simple' literal, <code>false</code> otherwise
	 */
	public static boolean isSimpleLiteral(final Literal theLiteral) {
		return theLiteral.getDatatype() == null && theLiteral.getLanguage() == null;
	}

	/**
	 * Returns <code>true</code> if the supplied datatype is considered a numeric datatype according to
	 * XSD
	 * 
	 * @param theDatatype
	 * @return <code>true</code> if the supplied datatype is considered to be numeric, <code>false</code>
	 *         otherwise
	 */
	public static boolean isNumericDatatype(final URI theDatatype) {
		// Integer subtypes are covered through isDecimalDatatype, which accepts every type
		// isIntegerDatatype does.
		return isLongDatatype(theDatatype) || isDecimalDatatype(theDatatype) || isFloatingPointDatatype(theDatatype);
	}

	public static boolean isLongDatatype(final URI theDatatype) {
		return theDatatype != null && (theDatatype.equals(XSD.LONG) || theDatatype.equals(XSD.UNSIGNED_LONG));
	}

	public static boolean isDecimalDatatype(final URI theDatatype) {
		return theDatatype != null && (theDatatype.equals(XSD.DECIMAL) || isIntegerDatatype(theDatatype));
	}

	/**
	 * Tests if the supplied datatype is an integer datatype according to XML Schema
	 * 
	 * @param theDatatype
	 * @return <code>true</code> if the supplied datatype is an integer datatype, <code>false</code>
	 *         otherwise
	 */
	public static boolean isIntegerDatatype(final URI theDatatype) {
		// This includes xsd:long and xsd:unsignedLong, which INT_DATATYPES leaves to
		// LONG_DATATYPES.
		return theDatatype != null && (theDatatype.equals(XSD.INT) || theDatatype.equals(XSD.INTEGER) || isLongDatatype(theDatatype)
		        || theDatatype.equals(XSD.SHORT) || theDatatype.equals(XSD.BYTE) || theDatatype.equals(XSD.NON_POSITIVE_INTEGER)
		        || theDatatype.equals(XSD.NEGATIVE_INTEGER) || theDatatype.equals(XSD.NON_NEGATIVE_INTEGER) || theDatatype.equals(XSD.POSITIVE_INTEGER)
		        || theDatatype.equals(XSD.UNSIGNED_INT) || theDatatype.equals(XSD.UNSIGNED_BYTE) || theDatatype.equals(XSD.UNSIGNED_SHORT));
	}

	/**
	 * <p>
	 * Returns <code>true</code> if the specified datatype is one of the floating point datatypes according to XSD.
	 * </p>
	 * 
	 * @param theDatatype
	 * @return <code>true</code> if the specified datatype is one of the floating point datatypes according to XSD, <code>false</code> otherwise
	 */
	public static boolean isFloatingPointDatatype(final URI theDatatype) {
		return theDatatype != null && (theDatatype.equals(XSD.DOUBLE) || theDatatype.equals(XSD.FLOAT));
	}

	/**
	 * <p>
	 * Returns <code>true</code> if the specified datatype is one of the calendar types according to XSD.
	 * </p>
	 * 
	 * @param theDatatype
	 * @return <code>true</code> if the specified datatype is one of the calendar datatypes according to XSD, <code>false</code> otherwise
	 */
	public static boolean isCalendarDatatype(final URI theDatatype) {
		return theDatatype != null && (theDatatype.equals(XSD.DATE) || theDatatype.equals(XSD.TIME) || theDatatype.equals(XSD.DATETIME) || theDatatype.equals(XSD.GMONTH) || theDatatype.equals(XSD.GMONTHDAY) || theDatatype.equals(XSD.GYEARMONTH) || theDatatype.equals(XSD.GYEAR) || theDatatype.equals(XSD.GDAY));
	}

	/**
	 * <p>
	 * Return the boolean effective value of the specified Value according to the rules in XPath
	 * </p>
	 * 
	 * @param theValue
	 * @return the boolean effective value
	 * @throws ValueProviderException
	 */
	public static boolean bev(final Value theValue) throws ValueProviderException {
		// A null and an IRI or blank node have no effective boolean value, so each is an error
		// rather than false.
		if (theValue == null) {
			throw new ValueProviderException("Cannot determine boolean effective value of a null value");
		}
		else if (theValue instanceof Resource) {
			throw new ValueProviderException("Cannot determine boolean effective value of a non-Literal value");
		}

		// The identity test short-cuts the shared constants. The equals call still catches other
		// literals with the same label and type.
		if (Values.TRUE == theValue || Values.TRUE.equals(theValue)) {
			return true;
		}
		else if (Values.FALSE == theValue || Values.FALSE.equals(theValue)) {
			return false;
		}

		final Literal aLiteral = (Literal) theValue;
		final URI aDatatype = aLiteral.getDatatype();
		final String aLabel = aLiteral.getLabel();
		// Only an empty label is false here. This includes literals with a language tag, since any
		// literal without a datatype is treated as a string.
		if (isStringLiteral(aLiteral)) {
			return aLabel.length() > 0; // "" false, else true
		}
		else if (aDatatype != null && aDatatype.equals(XSD.BOOLEAN)) {
			// Any other label, even one that is not a valid boolean form, gives false rather than
			// an error.
			return aLabel.equals("1") || aLabel.equalsIgnoreCase("true"); // "1" | "true" true, else false
		}
		else if (aDatatype != null) {
			// A malformed numeric label, or a typed literal that is neither string, boolean nor
			// numeric, reaches the indeterminate error below.
			final boolean isValidNumber = isValidNumber(aLabel);
			if (isValidNumber) {
				// "+0" | "-0" | "0" false, else true
				if (aDatatype.equals(XSD.DECIMAL)) {
					return aLiteral.decimalValue().compareTo(BigDecimal.ZERO) != 0;
				}
				else if (isFloatingPointDatatype(aDatatype)) {
					// -0.0 compares equal to 0, so negative zero is false too.
					return aLiteral.doubleValue() != 0 && !Double.isNaN(aLiteral.doubleValue());
				}
				else if (isIntegerDatatype(aDatatype)) {
					return !aLiteral.integerValue().equals(BigInteger.ZERO);
				}
			}
		}
		throw new ValueProviderException("Indeterminate boolean effective value");
	}

	/**
	 * Trims the label first. A null label is never a number.
	 */
	public static boolean isValidNumber(final String theLabel) {
		if (theLabel == null) {
			return false;
		}
		final String aValue = theLabel.trim();
		try {
			DatatypeConverter.parseLong(aValue);
			return true;
		}
		catch (IllegalArgumentException ex) {
			// not a long, try it as a double
		}

		// Labels outside the long range, or with a fraction or exponent such as "1.5e3", are
		// accepted by this second attempt.
		try {
			DatatypeConverter.parseDouble(aValue);
			return true;
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * <p>
	 * Returns <code>true</code> if the specified label is a valid boolean value.
	 * </p>
	 * 
	 * @param theValue
	 * @return <code>true</code> if the specified label is a valid boolean value, <code>false</code>
	 *         otherwise
	 */
	public static boolean isValidBoolean(final String theValue) {
		// After trimming, the accepted forms are "1", "0", and "true" or "false" in any letter
		// case. For example, " TRUE " is valid.
		if (theValue == null) {
			return false;
		}

		final String aValue = theValue.trim();
		return aValue.equals("1") || aValue.equals("0") || aValue.equalsIgnoreCase("true") || aValue.equalsIgnoreCase("false");
	}

	/**
	 * <p>
	 * Converts the specified label into a boolean value
	 * </p>
	 * 
	 * @param theValue
	 * @return the boolean specified by theValue
	 * @throws FunctionEvaluationException
	 *             if theValue is not a valid boolean value: { 1, 0, true, false }
	 */
	public static boolean toBoolean(final String theValue) throws FunctionEvaluationException {
		if (theValue == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a boolean");
		}
		final String aValue = theValue.trim();

		// Unlike bev, a label outside the four accepted forms is an error, not false.
		if (isValidBoolean(aValue)) {
			return aValue.equals("1") || aValue.equalsIgnoreCase("true");
		}
		else {
		  throw new FunctionEvaluationException("Not a valid boolean value");
		}
	}

	/**
	 * Same rules as toBoolean, but null and invalid labels give absent instead of an exception.
	 */
	public static Optional<Boolean> booleanValue(final String theValue) {
		if (theValue == null) {
			return Optional.absent();
		}
		final String aValue = theValue.trim();

		return isValidBoolean(aValue) ? Optional.of(aValue.equals("1") || aValue.equalsIgnoreCase("true")) : Optional.<Boolean>absent();
	}

	// Integer

	public static boolean isValidInteger(final String theValue) {
		// Only labels within the java int range pass, so "2147483648" is rejected.
		if (theValue == null) {
			return false;
		}
		final String aValue = theValue.trim();

		try {
			DatatypeConverter.parseInt(aValue);
		}
		catch (IllegalArgumentException ex) {
			return false;
		}

		return true;
	}

	public static int toInteger(final String theValue) throws FunctionEvaluationException {
		if (theValue == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to an integer");
		}
		final String aValue = theValue.trim();
		try {
			return DatatypeConverter.parseInt(aValue);
		}
		catch (Exception ex) {
			throw new FunctionEvaluationException("Cannot convert to a valid integer", ex);
		}
	}

	public static Optional<Integer> intValue(final String theValue) {
		if (theValue == null) {
			return Optional.absent();
		}
		final String aValue = theValue.trim();
		try {
			return Optional.of(DatatypeConverter.parseInt(aValue));
		}
		catch (IllegalArgumentException ex) {
			return Optional.absent();
		}
	}

	// Float

	public static boolean isValidFloat(final String theValue) {
		// The float and double helpers all trim first and treat null as invalid. Depending on the
		// variant, that gives false, absent or a FunctionEvaluationException.
		if (theValue == null) {
			return false;
		}
		final String aValue = theValue.trim();

		try {
			DatatypeConverter.parseFloat(aValue);
		}
		catch (IllegalArgumentException ex) {
			return false;
		}

		return true;
	}

	public static float toFloat(final String theValue) throws FunctionEvaluationException {
		if (theValue == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a float");
		}
		final String aValue = theValue.trim();
		try {
			return DatatypeConverter.parseFloat(aValue);
		}
		catch (IllegalArgumentException ex) {
			throw new FunctionEvaluationException("Cannot convert to a valid float", ex);
		}
	}

	public static Optional<Float> floatValue(final String theValue) {
		if (theValue == null) {
			return Optional.absent();
		}

		final String aValue = theValue.trim();
		try {
			return Optional.of(DatatypeConverter.parseFloat(aValue));
		}
		catch (IllegalArgumentException ex) {
			return Optional.absent();
		}
	}

	// Double

	public static boolean isValidDouble(final String theValue) {
		if (theValue == null) {
			return false;
		}
		final String aValue = theValue.trim();

		try {
			DatatypeConverter.parseDouble(aValue);
		}
		catch (IllegalArgumentException ex) {
			return false;
		}

		return true;
	}

	public static Optional<Double> doubleValue(final String theValue) {
		if (theValue == null) {
			return Optional.absent();
		}

		final String aValue = theValue.trim();
		try {
			return Optional.of(DatatypeConverter.parseDouble(aValue));
		}
		catch (IllegalArgumentException ex) {
			return Optional.absent();
		}
	}

	public static double toDouble(final String theValue) throws FunctionEvaluationException {
		if (theValue == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a double");
		}
		final String aValue = theValue.trim();
		try {
			return DatatypeConverter.parseDouble(aValue);
		}
		catch (IllegalArgumentException ex) {
			throw new FunctionEvaluationException("Cannot convert to a valid double", ex);
		}
	}

	// Decimal

	public static boolean isValidDecimal(final String theLabel) {
		if (theLabel == null) {
			return false;
		}
		// Any label containing 'e' or 'E' is rejected after a successful parse, so "1.5E2" fails
		// while "12.50" passes. The label is not trimmed.
		try {
			DatatypeConverter.parseDecimal(theLabel);
			// jaxb parseDecimal will parse exponential format, but exponential format isn't allowed with decimal values
			return theLabel.toLowerCase().indexOf("e") == -1;
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static BigDecimal toDecimal(final String theLabel) throws FunctionEvaluationException {
		if (theLabel == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a decimal");
		}
		// There is no exponent check here: whatever parseDecimal accepts is returned. The label is
		// not trimmed.
		try {
			return DatatypeConverter.parseDecimal(theLabel);
		}
		catch (IllegalArgumentException e) {
			throw new FunctionEvaluationException("Cannot convert to a valid decimal string", e);
		}
	}

	public static Optional<BigDecimal> decimalValue(final String theValue) {
		// Any 'e' or 'E' rules the label out before parsing, so "1E2" gives absent.
		if (theValue == null || theValue.toLowerCase().contains("e")) {
			return Optional.absent();
		}

		final String aValue = theValue.trim();
		try {
			return Optional.of(DatatypeConverter.parseDecimal(aValue));
		}
		catch (IllegalArgumentException ex) {
			return Optional.absent();
		}
	}

	// DateTime
	public static String toDateTime(final String theLabel) throws FunctionEvaluationException {
		if (theLabel == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a dateTime");
		}
		try {
			// Round-tripping through a Calendar returns the printed form of the parsed value,
			// which may differ textually from the input.
			final Calendar aCal = DatatypeConverter.parseDateTime(theLabel);
			return DatatypeConverter.printDateTime(aCal);
		}
		catch (IllegalArgumentException e) {
			throw new FunctionEvaluationException("Cannot convert to a valid dateTime", e);
		}
	}

	public static boolean isValidDateTime(final String theLabel) {
		if (theLabel == null) {
			return false;
		}
		// The label is parsed as given, without trimming.
		try {
			DatatypeConverter.parseDateTime(theLabel);
			return true;
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Returns <code>true</code> if the two supplied literals are compatible according to the definition
	 * of the same name in the SPARQL specification
	 * 
	 * @param theLiteral
	 * @param theOtherLiteral
	 * @return <code>true</code> if the two supplied literals are compatible, <code>false</code>
	 *         otherwise
	 */
	public static boolean isCompatible(final Literal theLiteral, final Literal theOtherLiteral) {
		// Compatible when both are simple or xsd:string, when both carry the same language tag, or
		// when the left is tagged and the right is simple or xsd:string. A simple left with a
		// tagged right is not compatible.
		return (isSimpleLiteral(theLiteral) || isStringTypedLiteral(theLiteral))
		        && (isSimpleLiteral(theOtherLiteral) || isStringTypedLiteral(theOtherLiteral)) || theLiteral.getLanguage() != null
		        && theLiteral.getLanguage().equals(theOtherLiteral.getLanguage()) || theLiteral.getLanguage() != null
		        && (isSimpleLiteral(theOtherLiteral) || isStringTypedLiteral(theOtherLiteral));
	}

	/**
	 * Returns <code>true</code> if the supplied literal's datatype is xsd:string. Note that this method
	 * does NOT include simple literals (which do not have a datatype).
	 * 
	 * @param theLiteral
	 * @return <code>true</code> if the supplied literal's datatype is xsd:string, <code>false</code>
	 *         otherwise
	 */
	public static boolean isStringTypedLiteral(final Literal theLiteral) {
		// The constant goes first, so a literal with no datatype gives false instead of failing.
		return XSD.STRING.equals(theLiteral.getDatatype());
	}
}
