/*
 * Compares two literals stored as bytes, choosing a comparator from their datatypes. compare first
 * reads each side's datatype, then uses a semantic comparator from getTypeComparator when the pair
 * has one. Otherwise the non-extended mode reports an error, while the extended mode reads both
 * values as text, orders them lexically and breaks ties by datatype IRI. Each ByteReader must be
 * positioned at the datatype id, or at the value for type codes 8 and 2, and each read advances
 * it.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.XMLDatatypes;

import java.io.IOException;

/**
 * Base DB comparator class
 */
public final class ByteWisedLiteralComparator {
	/**
	 * The constructor is private, so this extended-mode instance is the only one the class
	 * creates.
	 */
	public static ByteWisedLiteralComparator EXTENDED = new ByteWisedLiteralComparator(true);

	/**
	 * Shared comparators, one per datatype family, handed out by getTypeComparator.
	 */
	private static final BytewiseFixedTypeComparator BIGINT_COMPARATOR = new BytewiseBigIntComparator();
	private static final BytewiseFixedTypeComparator INTEGER_COMPARATOR = new BytewiseIntegerComparator();
	private static final BytewiseFixedTypeComparator LONG_COMPARATOR = new BytewiseLongComparator();
	private static final BytewiseFixedTypeComparator FLOAT_COMPARATOR = new BytewiseFloatComparator();
	private static final BytewiseFixedTypeComparator DOUBLE_COMPARATOR = new BytewiseDoubleComparator();
	private static final BytewiseFixedTypeComparator DECIMAL_COMPARATOR = new BytewiseDecimalComparator();
	private static final BytewiseFixedTypeComparator STRING_COMPARATOR = new BytewiseStringComparator();
	private static final BytewiseFixedTypeComparator LANG_STRING_COMPARATOR = new BytewiseLangStringComparator();
	private static final BytewiseFixedTypeComparator BOOLEAN_COMPARATOR = new BytewiseBooleanComparator();
	private static final BytewiseFixedTypeComparator CALENDAR_COMPARATOR = new BytewiseCalendarComparator();
	private static final BytewiseFixedTypeComparator DURATION_COMPARATOR = new BytewiseDurationComparator();

	private static final MixedNumericComparator MIXED_NUMERIC_COMPARATOR = new MixedNumericComparator();

	/**
	 * Readers that turn a stored value into text for the extended lexical fallback.
	 */
	private static final StringReader INTEGER_READER = new IntegerStringReader();
	private static final StringReader LONG_READER = new LongStringReader();
	private static final StringReader FLOAT_READER = new FloatStringReader();
	private static final StringReader DOUBLE_READER = new DoubleStringReader();
	private static final StringReader STRING_READER = new DefaultStringReader();
	private static final StringReader BOOLEAN_READER = new BooleanStringReader();
	private static final StringReader DURATION_READER = new DurationStringReader();

	private final boolean mExtended;

	private ByteWisedLiteralComparator(boolean isExtended) {
		mExtended = isExtended;
	}

	/**
	 * For type codes 8 and 2 no id is read and the reader is left in place; for every other code
	 * an int id is read first.
	 */
	private Datatype getDataType(ByteReader theInput, byte theType) throws IOException {
		// types 8 and 2 are stored without a datatype id
		if (theType == 8) {
			return Datatype.LANG_STRING;
		} else if (theType == 2) {
			return Datatype.LANG_STRING;
		} else {
			int aDatatypeId = theInput.readInt();
			return Datatype.of(aDatatypeId);
		}
	}

	public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight, byte theLeftType, byte theRightType) {
		try {
			// Both datatypes are read before either value, because each reader must move past its
			// id before its value can be read.
			Datatype aLeftDataType = getDataType(theLeft, theLeftType);
			Datatype aRightDataType = getDataType(theRight, theRightType);

			BytewiseFixedTypeComparator aComparator = getTypeComparator(aLeftDataType, aRightDataType);
			// A non-null comparator means the pair has defined semantics, and its result,
			// including an error, is returned as is.
			if (aComparator != null) {
				return aComparator.compare(theLeft, theRight, aLeftDataType, aRightDataType);
			}

			// Otherwise, no comparison is possible with the data types:
			if (!mExtended) {
				return ValueOrError.Int.Error;
			}

			// Compare the literal strings lexographically. This comparison is not numeric
			// for numeric datatypes. It also does not compare based on the semantics of
			// dates and times.
			final StringReader aLeftStringReader = getStringReader(aLeftDataType);
			final StringReader aRightStringReader = getStringReader(aRightDataType);
			if (aLeftStringReader == null || aRightStringReader == null) {
				return ValueOrError.Int.Error;
			}
			String aLeftString = aLeftStringReader.read(theLeft);
			String aRightString = aRightStringReader.read(theRight);


			// Lexical order, not numeric; e.g. integer texts "10" and "9" compare '1' against '9',
			// so "10" sorts first and the result is MinusOne.
			int aCmp = aLeftString.compareTo(aRightString);
			if (aCmp == 0) {
				// Equal text under different datatypes is ordered by the datatype IRI string, so
				// Zero needs both the same text and the same datatype.
				aCmp = aLeftDataType.iri().toString().compareTo(aRightDataType.iri().toString());
			}

			if (aCmp == 0) {
				return ValueOrError.Zero;
			} else if (aCmp < 0) {
				return ValueOrError.MinusOne;
			} else {
				return ValueOrError.One;
			}
		} catch (IOException theE) {
			// The IOException is passed to Utilities.rethrow, and what that call returns is
			// thrown.
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Returns null when the pair has no semantic comparison. Equal datatypes pick a comparator by
	 * family, and one that reaches the default case returns null without trying the branches
	 * below. Different datatypes are tested in order: both numeric, then both durations, then DATE
	 * against DATETIME.
	 */
	public static BytewiseFixedTypeComparator getTypeComparator(Datatype theLeftDatatype, Datatype theRightDatatype) {
		// Comparison based on semantics of literal. If compare
		// chain of particular literals semantics is not
		// defined we move forward to make lexical comparison

		if(theLeftDatatype == theRightDatatype) {
			switch(theLeftDatatype){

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
				case DATETIMESTAMP:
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

				case STRING:
					return STRING_COMPARATOR;

				case LANG_STRING:
					return LANG_STRING_COMPARATOR;

				default:
					break;
			}
		}
		else if(XMLDatatypes.isNumericDatatype(theLeftDatatype) && XMLDatatypes.isNumericDatatype(theRightDatatype)) {
			return MIXED_NUMERIC_COMPARATOR;
		}
		else if(XMLDatatypes.isDurationDatatype(theLeftDatatype) && XMLDatatypes.isDurationDatatype(theRightDatatype)) {
			return DURATION_COMPARATOR;
		}
		else if((theLeftDatatype == Datatype.DATE && theRightDatatype == Datatype.DATETIME) ||
		        (theLeftDatatype == Datatype.DATETIME && theRightDatatype == Datatype.DATE)) {
				// DATE against DATETIME gets a comparator that ignores its input and always
				// returns DateDateTimeComparison.Error, so compare returns that instead of falling
				// back to text.
				return (theLeft, theRight, aLeftDatatype, aRightDatatype) -> DateDateTimeComparison.Error;
		}

		return null;
	}

	private StringReader getStringReader(Datatype theDatatype) {
		// Big-integer, decimal, calendar and string types are read as plain text, while boolean,
		// int, long, float, double and duration types have dedicated readers; unlisted datatypes
		// return null.
		switch (theDatatype) {

			case BOOLEAN:
				return BOOLEAN_READER;

			case INT:
			case SHORT:
			case BYTE:
			case UNSIGNED_INT:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT:
				return INTEGER_READER;

			case LONG:
			case UNSIGNED_LONG:
				return LONG_READER;

			case DATE:
			case TIME:
			case DATETIME:
			case DATETIMESTAMP:
			case GMONTH:
			case GMONTHDAY:
			case GYEARMONTH:
			case GYEAR:
			case GDAY:
				return STRING_READER;

			case DURATION:
			case DURATION_DAYTIME:
			case DURATION_YEARMONTH:
				return DURATION_READER;

			case FLOAT:
				return FLOAT_READER;

			case INTEGER:
			case NON_POSITIVE_INTEGER:
			case NEGATIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case POSITIVE_INTEGER:
				return STRING_READER;

			case DECIMAL:
				return STRING_READER;

			case DOUBLE:
				return DOUBLE_READER;

			case STRING:
			case LANG_STRING:
			case UDF:
				return STRING_READER;

			default:
				return null;
		}
	}
}
