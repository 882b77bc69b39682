/*
 * Combines two inlined values, each a raw long plus a datatype id, for sum and product aggregates,
 * and writes the outcome into a PartialResult the caller supplies. safeSum and safeMult first
 * check whether both operands are numeric. If so, they pick a common datatype, turn each raw long
 * into that type's Java primitive, apply an overflow-checked add or multiply overload, and store
 * the result as raw bits again. Duration operands are instead decoded into literals through the
 * ValueInliner, combined with the calendar helpers and inlined again. Every unsupported pairing or
 * failed operation ends in an ArithmeticException rather than a result.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.XMLDatatypes;

import static com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils.multiplyDuration;
import static com.selrobex.drasator.plan.filter.functions.numeric.NumericFunctions.getCommonDatatype;
import static com.drasator.stark.Datatype.DURATION_DAYTIME;
import static com.drasator.stark.Datatype.DURATION_YEARMONTH;
import static java.lang.Double.doubleToRawLongBits;
import static java.lang.Double.longBitsToDouble;
import static java.lang.Float.floatToRawIntBits;
import static java.lang.Float.intBitsToFloat;

/**
 * Utility class to perform arithmetic operations on long inlined values. It
 * mainly provides multiplication and addition operations that catch overflows.
 * In case of overflow it throws {@link ArithmeticException}. Some operations
 * are only defined for specific simple numeric types like int, long, float
 * and double; and some others are only defined for complex types like duration.
 * Attempts to perform operations not defined for the supplied types also
 * cause an {@link ArithmeticException} to be thrown.
 */
public final class MathUtils {

	/**
	 * Reports whether the long can be a float stored in its low 32 bits. It must lie in the int
	 * range, and the float those bits form must be finite: infinities fall outside
	 * ±Float.MAX_VALUE, and NaN fails both comparisons. Negative floats pass, because their bit
	 * pattern widened to long stays within the int range.
	 */
	static boolean isFloatValue(long theValue) {
		if (theValue > Integer.MAX_VALUE || theValue < Integer.MIN_VALUE) {
			return false;
		}
		else {
			float aFloatValue = Float.intBitsToFloat((int) theValue);
			return aFloatValue <= Float.MAX_VALUE && aFloatValue >= -Float.MAX_VALUE;
		}
	}

	/**
	 * Multiplies two inlined operands and stores the datatype id and raw value in theResult. Only
	 * number by number, or day-time or year-month duration by number in either order, is accepted.
	 * Plain DURATION is not among the accepted types here. Overflow, a duration error or any other
	 * pairing throws ArithmeticException.
	 */
	static void safeMult(long theCurrentValue, int theCurrentDataType, long theNextValue, int theNextDataType, ValueInliner theValueInliner, FixedSizeValueAggregate.PartialResult theResult) {
		final Datatype aCurrentDataType = Datatype.of(theCurrentDataType);
		final Datatype aNextDataType = Datatype.of(theNextDataType);

		if (XMLDatatypes.isNumericDatatype(aCurrentDataType) && XMLDatatypes.isNumericDatatype(aNextDataType)) {
			final Datatype aDataType = getCommonDatatype(aCurrentDataType, aNextDataType);
			// The datatype id is written before the arithmetic runs, so if the multiply then
			// throws, theResult already carries the new type while mValue keeps its earlier value.
			theResult.mDatatype = aDataType.getId();
			switch (aDataType) {
				case INTEGER: {
					theResult.mValue = safeMultiply(theCurrentValue, theNextValue);
					return;
				}
				// Decimals are read as double bits, so DECIMAL and DOUBLE share one path. An
				// operand whose type equals the common type is reinterpreted directly, and the
				// other is converted. For example, INTEGER 3 times DOUBLE 1.5 becomes 3.0 × 1.5 =
				// 4.5, stored as its raw double bits.
				case DECIMAL:
				case DOUBLE: {
					final double aCurrentDoubleValue = aDataType == aCurrentDataType
																						 ? longBitsToDouble(theCurrentValue)
																						 : extractDouble(theCurrentValue, getCommonDatatype(aCurrentDataType, aCurrentDataType));
					final double aNextDoubleValue = aDataType == aNextDataType
																					? longBitsToDouble(theNextValue)
																					: extractDouble(theNextValue, getCommonDatatype(aNextDataType, aNextDataType));
					theResult.mValue = doubleToRawLongBits(safeMultiply(aCurrentDoubleValue, aNextDoubleValue));
					return;
				}
				case FLOAT: {
					// Float operands sit in the low 32 bits. Integer subtypes are normalised through
					// getCommonDatatype, as in the double case, before extractFloat converts them.
					final float aCurrentFloatValue = aDataType == aCurrentDataType
																					 ? intBitsToFloat((int) theCurrentValue)
																					 : extractFloat(theCurrentValue, getCommonDatatype(aCurrentDataType, aCurrentDataType));
					final float aNextFloatValue = aDataType == aNextDataType
																				? intBitsToFloat((int) theNextValue)
																				: extractFloat(theNextValue, getCommonDatatype(aNextDataType, aNextDataType));
					// floatToRawIntBits gives an int that is widened to long with sign extension,
					// so a negative float is stored as a negative long whose low 32 bits hold the
					// float.
					theResult.mValue = floatToRawIntBits(safeMultiply(aCurrentFloatValue, aNextFloatValue));
					return;
				}
				default: {
					throw new ArithmeticException();
				}
			}
		}
		else if (aCurrentDataType == DURATION_DAYTIME || aCurrentDataType == DURATION_YEARMONTH) {
			if (XMLDatatypes.isNumericDatatype(aNextDataType)) {
				// Durations are not multiplied in their inlined form. Both operands are decoded to
				// literals, multiplied, and the product is inlined again, keeping the duration's
				// own type.
				final Literal aCurrentLiteral = theValueInliner.extract(theCurrentValue);
				final Literal aNextLiteral = theValueInliner.extract(theNextValue);
				final ValueOrError aResult = multiplyDuration(aCurrentLiteral, aNextLiteral);
				if (aResult.isError()) {
					throw new ArithmeticException();
				}
				else {
					theResult.mDatatype = aCurrentDataType.getId();
					theResult.mValue = theValueInliner.inline(aResult.value());
					return;
				}
			}
		}
		else if ((aNextDataType == DURATION_DAYTIME || aNextDataType == DURATION_YEARMONTH)) {
			if (XMLDatatypes.isNumericDatatype(aCurrentDataType)) {
				final Literal aCurrentLiteral = theValueInliner.extract(theCurrentValue);
				final Literal aNextLiteral = theValueInliner.extract(theNextValue);
				// The arguments are swapped so multiplyDuration always receives the duration
				// first, making number × duration equal duration × number.
				final ValueOrError aResult = multiplyDuration(aNextLiteral, aCurrentLiteral);
				if (aResult.isError()) {
					throw new ArithmeticException();
				}
				else {
					theResult.mDatatype = aNextDataType.getId();
					theResult.mValue = theValueInliner.inline(aResult.value());
					return;
				}
			}
		}
		// Reached when a duration meets a non-numeric operand, or when neither operand is numeric
		// nor a multipliable duration.
		throw new ArithmeticException();
	}

	/**
	 * Adds two inlined operands into theResult along the same numeric path as safeMult, using the
	 * checked add overloads. Any two durations, including plain DURATION, are added after
	 * decoding. Other pairings throw ArithmeticException.
	 */
	static void safeSum(long theCurrentValue, int theCurrentDataType, long theNextValue, int theNextDataType, ValueInliner theValueInliner, FixedSizeValueAggregate.PartialResult theResult) {
		final Datatype aCurrentDataType = Datatype.of(theCurrentDataType);
		final Datatype aNextDataType = Datatype.of(theNextDataType);

		if (XMLDatatypes.isNumericDatatype(aCurrentDataType) && XMLDatatypes.isNumericDatatype(aNextDataType)) {
			final Datatype aDataType = getCommonDatatype(aCurrentDataType, aNextDataType);
			theResult.mDatatype = aDataType.getId();
			switch (aDataType) {
				case INTEGER: {
					theResult.mValue = safeAdd(theCurrentValue, theNextValue);
					return;
				}
				case DECIMAL:
				case DOUBLE: {
					final double aCurrentDoubleValue = aDataType == aCurrentDataType
																						 ? longBitsToDouble(theCurrentValue)
																						 : extractDouble(theCurrentValue, getCommonDatatype(aCurrentDataType, aCurrentDataType));
					final double aNextDoubleValue = aDataType == aNextDataType
																					? longBitsToDouble(theNextValue)
																					: extractDouble(theNextValue, getCommonDatatype(aNextDataType, aNextDataType));
					theResult.mValue = doubleToRawLongBits(safeAdd(aCurrentDoubleValue, aNextDoubleValue));
					return;
				}
				case FLOAT: {
					final float aCurrentFloatValue = aDataType == aCurrentDataType
																					 ? intBitsToFloat((int) theCurrentValue)
																					 : extractFloat(theCurrentValue, getCommonDatatype(aCurrentDataType, aCurrentDataType));
					final float aNextFloatValue = aDataType == aNextDataType
																				? intBitsToFloat((int) theNextValue)
																				: extractFloat(theNextValue, getCommonDatatype(aNextDataType, aNextDataType));
					theResult.mValue = floatToRawIntBits(safeAdd(aCurrentFloatValue, aNextFloatValue));
					return;
				}
				default: {
					throw new ArithmeticException();
				}
			}
		}
		else {
			// The inner switch has no default, so it falls out when the next operand is not a
			// duration; the break then leads to the throw below.
			switch (aCurrentDataType) {
				case DURATION:
				case DURATION_DAYTIME:
				case DURATION_YEARMONTH:
					switch (aNextDataType) {
						case DURATION:
						case DURATION_DAYTIME:
						case DURATION_YEARMONTH:
							final Literal aCurrentLiteral = theValueInliner.extract(theCurrentValue);
							final Literal aNextLiteral = theValueInliner.extract(theNextValue);
							final ValueOrError aResult = CalendarUtils.addDurations(aCurrentLiteral, aNextLiteral);
							if (aResult.isError()) {
								throw new ArithmeticException();
							}
							else {
								// The sum is labelled with the current operand's duration type,
								// even when the next operand's type differs.
								theResult.mDatatype = aCurrentDataType.getId();
								theResult.mValue = theValueInliner.inline(aResult.value());
								return;
							}
					}
					break;
			}
		}

		throw new ArithmeticException();
	}

	/**
	 * Converts a raw long of the given numeric category to double. INTEGER is converted by value
	 * cast, DECIMAL and DOUBLE by bit reinterpretation, and FLOAT from its low 32 bits, widened
	 * exactly. Other types throw.
	 */
	private static double extractDouble(long theValue, Datatype theDataType) {
		final double aValue;
		switch (theDataType) {
			case INTEGER: {
				aValue = (double) theValue;
				break;
			}
			case DECIMAL:
			case DOUBLE: {
				aValue = longBitsToDouble(theValue);
				break;
			}
			case FLOAT: {
				aValue = (double) intBitsToFloat((int) theValue);
				break;
			}
			default: {
				throw new ArithmeticException();
			}
		}
		return aValue;
	}

	/**
	 * Only INTEGER and FLOAT convert to float, so a double or decimal is never narrowed here. An
	 * INTEGER above 2^24 may round; for example, 16777217 becomes 16777216.0f.
	 */
	private static float extractFloat(long theValue, Datatype theDataType) {
		final float aValue;
		switch (theDataType) {
			case INTEGER: {
				aValue = (float) theValue;
				break;
			}
			case FLOAT: {
				aValue = intBitsToFloat((int) theValue);
				break;
			}
			default: {
				throw new ArithmeticException();
			}
		}
		return aValue;
	}

	/**
	 * Adds two longs, throwing ArithmeticException instead of wrapping. A zero operand returns the
	 * other directly. Operands of opposite sign cannot overflow, so only same-sign pairs are
	 * checked.
	 */
	public static long safeAdd(long theFistLongValue, long theSecondLongValue) {
		if (theSecondLongValue == 0) {
			return theFistLongValue;
		}
		else if (theFistLongValue == 0) {
			return theSecondLongValue;
		}
		else if ((theSecondLongValue > 0) && (theFistLongValue > 0)) {
			// For positives, a + b overflows exactly when a exceeds Long.MAX_VALUE − b. For
			// example, a = MAX − 1 and b = 2 give MAX − 2 < MAX − 1, so it throws.
			if ((Long.MAX_VALUE - theSecondLongValue) < theFistLongValue) {
				throw new ArithmeticException();
			}
		}
		else if ((theSecondLongValue < 0) && (theFistLongValue < 0)) {
			// The mirror test for negatives; Long.MIN_VALUE − b cannot itself overflow because b
			// is negative.
			if ((Long.MIN_VALUE - theSecondLongValue) > theFistLongValue) {
				throw new ArithmeticException();
			}
		}
		// else we're actually fine

		return theSecondLongValue + theFistLongValue;
	}

	/**
	 * Returns 0 at once when either operand is zero. Otherwise the first operand must lie between
	 * Integer.MIN_VALUE and Integer.MAX_VALUE divided by the second operand, or it throws.
	 */
	private static long safeMultiply(long theFistLongValue, long theSecondLongValue) {
		if (theSecondLongValue == 0 || theFistLongValue == 0) {
			return 0;
		}
		else if (theSecondLongValue > 0) {
			if (theFistLongValue > Integer.MAX_VALUE / theSecondLongValue || theFistLongValue < Integer.MIN_VALUE / theSecondLongValue) {
				throw new ArithmeticException();
			}
		}
		else if (theSecondLongValue < -1) {
			// A negative divisor flips the inequalities, so the MIN quotient becomes the upper
			// bound and the MAX quotient the lower.
			if (theFistLongValue > Integer.MIN_VALUE / theSecondLongValue || theFistLongValue < Integer.MAX_VALUE / theSecondLongValue) {
				throw new ArithmeticException();
			}
		}
		else if (theFistLongValue == Integer.MIN_VALUE) {
			throw new ArithmeticException();
		}
		return theFistLongValue * theSecondLongValue;
	}

	/**
	 * Double overload with the same branch structure as the long safeAdd.
	 */
	private static double safeAdd(double theFistLongValue, double theSecondLongValue) {
		if (theSecondLongValue == 0) {
			return theFistLongValue;
		}
		else if (theFistLongValue == 0) {
			return theSecondLongValue;
		}
		else if ((theSecondLongValue > 0) && (theFistLongValue > 0)) {
			if ((Long.MAX_VALUE - theSecondLongValue) < theFistLongValue) {
				throw new ArithmeticException();
			}
		}
		else if ((theSecondLongValue < 0) && (theFistLongValue < 0)) {
			if ((Long.MIN_VALUE - theSecondLongValue) > theFistLongValue) {
				throw new ArithmeticException();
			}
		}
		// else we're actually fine

		return theSecondLongValue + theFistLongValue;
	}

	/**
	 * Double overload with the same branch structure as the long safeMultiply.
	 */
	private static double safeMultiply(double theFistLongValue, double theSecondLongValue) {
		if (theSecondLongValue == 0 || theFistLongValue == 0) {
			return 0;
		}
		else if (theSecondLongValue > 0) {
			if (theFistLongValue > Integer.MAX_VALUE / theSecondLongValue || theFistLongValue < Integer.MIN_VALUE / theSecondLongValue) {
				throw new ArithmeticException();
			}
		}
		else if (theSecondLongValue < -1) {
			if (theFistLongValue > Integer.MIN_VALUE / theSecondLongValue || theFistLongValue < Integer.MAX_VALUE / theSecondLongValue) {
				throw new ArithmeticException();
			}
		}
		else if (theFistLongValue == Integer.MIN_VALUE) {
			throw new ArithmeticException();
		}
		return theFistLongValue * theSecondLongValue;
	}

	/**
	 * Float overload with the same branch structure as the long safeAdd.
	 */
	private static float safeAdd(float theFistLongValue, float theSecondLongValue) {
		if (theSecondLongValue == 0) {
			return theFistLongValue;
		}
		else if (theFistLongValue == 0) {
			return theSecondLongValue;
		}
		else if ((theSecondLongValue > 0) && (theFistLongValue > 0)) {
			if ((Long.MAX_VALUE - theSecondLongValue) < theFistLongValue) {
				throw new ArithmeticException();
			}
		}
		else if ((theSecondLongValue < 0) && (theFistLongValue < 0)) {
			if ((Long.MIN_VALUE - theSecondLongValue) > theFistLongValue) {
				throw new ArithmeticException();
			}
		}
		// else we're actually fine

		return theSecondLongValue + theFistLongValue;
	}

	/**
	 * Float overload with the same branch structure as the long safeMultiply.
	 */
	private static float safeMultiply(float theFistLongValue, float theSecondLongValue) {
		if (theSecondLongValue == 0 || theFistLongValue == 0) {
			return 0;
		}
		else if (theSecondLongValue > 0) {
			if (theFistLongValue > Integer.MAX_VALUE / theSecondLongValue || theFistLongValue < Integer.MIN_VALUE / theSecondLongValue) {
				throw new ArithmeticException();
			}
		}
		else if (theSecondLongValue < -1) {
			if (theFistLongValue > Integer.MIN_VALUE / theSecondLongValue || theFistLongValue < Integer.MAX_VALUE / theSecondLongValue) {
				throw new ArithmeticException();
			}
		}
		else if (theFistLongValue == Integer.MIN_VALUE) {
			throw new ArithmeticException();
		}
		return theFistLongValue * theSecondLongValue;
	}

}
