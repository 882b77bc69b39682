/*
 * Static helpers for filter evaluation. Datatype predicates sort a Datatype or IRI into string,
 * numeric, integer, calendar, duration or boolean kinds. Lexical parsers turn a label into a
 * ValueOrError result instead of throwing. The ebv functions reduce a value to True, False or
 * Error. ebv uses those predicates and isValidNumber to pick its numeric test, and each parser
 * maps a null label or a parse failure to the matching Error constant.
 */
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

public final class EvalUtil {

	private static final Set<IRI> INTEGER_DATATYPE_IRIS = toIRIs(XMLDatatypes.INTEGERS);
	private static final Set<IRI> CALENDAR_DATATYPE_IRIS = toIRIs(XMLDatatypes.CALENDAR);
	
	/**
	 * Maps each datatype to its IRI and copies the result into an immutable set, so the set is
	 * fixed once the class loads.
	 */
	private static Set<IRI> toIRIs(Set<Datatype> theDatatypeSet) {
		return ImmutableSet.copyOf(theDatatypeSet.stream().map(Datatype::iri).iterator());
	}

	public static boolean isStringLiteral(final Literal theLiteral) {
		final Datatype aDatatype = theLiteral.datatype();
		return aDatatype == Datatype.STRING || aDatatype == Datatype.LANG_STRING;
	}
	
	public static boolean isStringDatatype(final Datatype theDatatype) {
		return theDatatype == Datatype.STRING || theDatatype == Datatype.LANG_STRING;
	}
	
	public static boolean isSimpleLiteral(final Literal theLiteral) {
		// Only an untagged literal whose datatype is xsd:string qualifies; the non-short-circuit &
		// evaluates both sides either way.
		return !(Literal.isLanguageLiteral(theLiteral)) & Datatype.STRING == theLiteral.datatype();
	}
	
	public static boolean isNumericDatatype(final IRI theDatatype) {
		return XMLDatatypes.isNumericDatatype(Datatype.of(theDatatype));
	}
	
	public static boolean isNumericDatatype(final Datatype theDatatype) {
		return XMLDatatypes.isNumericDatatype(theDatatype);
	}
	
	public static boolean isLongDatatype(final IRI theDatatype) {
		// IRIs are matched with equals, so only the exact long and unsignedLong IRIs count, and
		// null gives false.
		return theDatatype != null && (theDatatype.equals(Datatype.LONG.iri()) || theDatatype.equals(Datatype.UNSIGNED_LONG.iri()));
	}
	
	
	public static boolean isDecimalDatatype(final Datatype theDatatype) {
		// Any datatype in the integer set also counts as decimal here, not just DECIMAL itself.
		return theDatatype != null && (theDatatype == Datatype.DECIMAL || isIntegerDatatype(theDatatype));
	}
	
	public static boolean isIntegerDatatype(final Datatype theDatatype) {
		return theDatatype != null && XMLDatatypes.INTEGERS.contains(theDatatype);
	}

	public static boolean isFloatingPointDatatype(final Datatype theDatatype) {
		return theDatatype == null ? false : theDatatype == Datatype.DOUBLE || theDatatype == Datatype.FLOAT;
	}

	public static boolean isCalendarDatatype(final Datatype theDatatype) {
		return theDatatype != null && XMLDatatypes.CALENDAR.contains(theDatatype);
	}
	
	private static boolean isDateType(final Datatype theType) {
		return theType == Datatype.DATETIME || theType == Datatype.DATE;
	}

	/**
	 * dateTime belongs to both the date group and the time group, so it passes isDateType and
	 * isTimeType alike.
	 */
	public static boolean isTimeType(final Datatype theType) {
		return theType == Datatype.DATETIME || theType == Datatype.TIME;
	}

	public static boolean isDateTimeType(final Datatype theType) {
		return isDateType(theType) || theType == Datatype.TIME;
	}
	
	public static boolean isBooleanDatatype(final Datatype theDatatype) {
		return theDatatype != null && theDatatype == Datatype.BOOLEAN;
	}
	
	/**
	 * Identity checks come first: only the shared BooleanLiteral.TRUE and FALSE instances take
	 * this fast path, so an equal but distinct boolean literal falls through to the label test
	 * below.
	 */
	public static ValueOrError.Boolean ebv(final Value theValue) {
		if (theValue == null) {
			return ValueOrError.Boolean.Error;
		} else if (BooleanLiteral.TRUE == theValue) {
			return ValueOrError.Boolean.True;
		} else if (BooleanLiteral.FALSE == theValue) {
			return ValueOrError.Boolean.False;
		}
		if (!(theValue instanceof Literal)) {
			return ValueOrError.Boolean.Error;
		}
		final Literal aLiteral = (Literal) theValue;
		final Datatype aDatatype = aLiteral.datatype();
		final String aLabel = aLiteral.label();
		// Strings and language strings are true exactly when the label is non-empty, so "" gives
		// False while "0" gives True.
		if (isStringLiteral(aLiteral)) {
			return aLabel.length() > 0 ? ValueOrError.Boolean.True : ValueOrError.Boolean.False;
		}

		if (aDatatype == Datatype.BOOLEAN) {
			// Any other label, including "0", "false" or an invalid one such as "yes", yields
			// False rather than Error.
			return (aLabel.equals("1") || aLabel.equalsIgnoreCase("true")) ? ValueOrError.Boolean.True
					: ValueOrError.Boolean.False;
		}
		// The label must parse as a long or a double before any numeric test runs; a numeric
		// literal with a bad label, or a literal of any other datatype, ends in Error.
		final boolean isValidNumber = isValidNumber(aLabel);
		if (isValidNumber) {

			// Decimal uses compareTo rather than equals, so "0.00" gives False; float and double
			// give False for zero and for NaN.
			if (aDatatype == Datatype.DECIMAL) {
				return ValueOrError.Boolean.of(Literal.decimalValue(aLiteral).compareTo(BigDecimal.ZERO) != 0);
			} else if (isFloatingPointDatatype(aDatatype)) {
				// All fp data types covered by the method too
				return ValueOrError.Boolean.of(Literal.doubleValue(aLiteral) != 0.0d && !Double.isNaN(Literal.doubleValue(aLiteral)));
			} else if (isIntegerDatatype(aDatatype)) {
				// Integer types use BigInteger, so "0" gives False and "-3" gives True.
				return ValueOrError.Boolean.of(!Literal.integerValue(aLiteral).equals(BigInteger.ZERO));
			}
		}
		return ValueOrError.Boolean.Error;
	}

	/**
	 * Null or an error input stays Error; otherwise the wrapped value goes through the Value
	 * overload.
	 */
	public static ValueOrError.Boolean ebv(final ValueOrError theValue) {
		if (theValue == null || theValue.isError()) {
			return ValueOrError.Boolean.Error;
		}
		return ebv(theValue.value());
	}
	
	/**
	 * The label is trimmed, then tried as a long and then as a double; " 42 " passes on the first
	 * try and "1.5e3" on the second. Both parse failures are caught as IllegalArgumentException.
	 */
	public static boolean isValidNumber(final String theLabel) {
		if (theLabel == null) {
			return false;
		}
		final String aValue = theLabel.trim();
		// Check integer type
		try {
			DatatypeConverter.parseLong(aValue);
			return true;
		} catch (final IllegalArgumentException ignore) {
		}
		// Check Floating point
		try {
			DatatypeConverter.parseDouble(aValue);
			return true;
		} catch (final IllegalArgumentException ignore) {
		}
		return false;
	}

	private static boolean isValidBoolean(final String theValue) {

		if (theValue == null) {
			return false;
		}
		final String aValue = theValue.trim();

		return (aValue.equals("1") || aValue.equals("0") || aValue.equalsIgnoreCase("true") || aValue
				.equalsIgnoreCase("false"));
	}

	/**
	 * " TRUE " gives true, "0" gives false, and any other label such as "yes" gives empty.
	 */
	public static Optional<Boolean> booleanValue(final String theValue) {
		if (theValue == null) {
			return Optional.empty();
		}
		final String aValue = theValue.trim();
		return isValidBoolean(aValue) ? Optional.of(Boolean
				.valueOf(aValue.equals("1") || aValue.equalsIgnoreCase("true"))) : Optional.empty();
	}


	/**
	 * Null, or a trimmed label that fails to parse, gives Error; the float and double parsers
	 * below follow the same pattern.
	 */
	public static ValueOrError.Int toInteger(final String theValue) {

		if (theValue == null) {
			return ValueOrError.Int.Error;
		}
		try {
			return ValueOrError.Int.of(DatatypeConverter.parseInt(theValue.trim()));
		} catch (final IllegalArgumentException ignore) {
			return ValueOrError.Int.Error;
		}
	}

	
	public static ValueOrError.Float toFloat(final String theValue) {

		if (theValue == null) {
			return ValueOrError.Float.Error;
		}
		try {
			return ValueOrError.Float.of(DatatypeConverter.parseFloat(theValue.trim()));
		} catch (final IllegalArgumentException ignore) {
			return ValueOrError.Float.Error;
		}
	}

	
	public static ValueOrError.Double toDouble(final String theValue) {

		if (theValue == null) {
			return ValueOrError.Double.Error;
		}
		try {
			return ValueOrError.Double.of(DatatypeConverter.parseDouble(theValue.trim()));
		} catch (final IllegalArgumentException ignore) {
			return ValueOrError.Double.Error;
		}
	}
	
	public static boolean isValidDecimal(final String theLabel) {
		return !toDecimal(theLabel).isError();
	}

	/**
	 * Any 'e' or 'E' is rejected before parsing, so exponent forms like "1e3" give Error even
	 * though they parse as doubles; unlike the parsers above, this label is not trimmed.
	 */
	public static ValueOrError.BigDecimal toDecimal(final String theLabel) {
		if (theLabel == null) {
			return ValueOrError.BigDecimal.Error;
		}
		for (final char aChar : theLabel.toCharArray()) {
			if ((aChar == 'e') || (aChar == 'E')) {
				return ValueOrError.BigDecimal.Error;
			}
		}
		try {
			return ValueOrError.BigDecimal.of(DatatypeConverter.parseDecimal(theLabel));
		} catch (final IllegalArgumentException ignore) {
			return ValueOrError.BigDecimal.Error;
		}
	}

	public static ValueOrError.Calendar toCalendar(final String theLabel) {
		if (theLabel == null) {
			return ValueOrError.Calendar.Error;
		}
		try {
			// Parse failures surface as IllegalArgumentException and become Error; isValidDateTime
			// below reports exactly what this accepts.
			return ValueOrError.Calendar.of(XMLDatatypes.parseCalendar(theLabel));
		} catch (final IllegalArgumentException ignore) {
			return ValueOrError.Calendar.Error;
		}
	}
	
	public static boolean isValidDateTime(final String theLabel) {
		return !toCalendar(theLabel).isError();
	}	
	
    public static boolean isCompatible(final Literal theLiteral, final Literal theOtherLiteral) {
        return ((isSimpleLiteral(theLiteral) || isStringTypedLiteral(theLiteral))
                && (isSimpleLiteral(theOtherLiteral) || isStringTypedLiteral(theOtherLiteral)))
               || (Literal.isLanguageLiteral(theLiteral) && theLiteral.lang().get().equals(theOtherLiteral.lang().orElse("")))
            || (Literal.isLanguageLiteral(theLiteral) && (isSimpleLiteral(theOtherLiteral) || isStringTypedLiteral(theOtherLiteral)));
	}
    
    private static boolean isStringTypedLiteral(final Literal theLiteral) {
        return Datatype.STRING == theLiteral.datatype();
    }
    


	public static boolean isDurationDatatype(final Datatype theDatatype) {
		return theDatatype != null && XMLDatatypes.DURATIONS.contains(theDatatype);
	}
}
