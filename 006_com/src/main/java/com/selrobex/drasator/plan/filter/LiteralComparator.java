package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>
 * Provides the type-based assumptions for comparing literals.
 * </p>
 */
public final class LiteralComparator {
	/**
	 * Keyed by datatype. It is filled only by the static block below and afterwards only read.
	 */
	private static final Map<URI, FixedTypeComparator> mComparatorMap = Maps.newHashMap();

	private static final FixedTypeComparator INT_COMPARATOR = new IntegerComparator();
	private static final FixedTypeComparator LONG_COMPARATOR = new LongComparator();
	private static final FixedTypeComparator FLOAT_COMPARATOR = new FloatComparator();
	private static final FixedTypeComparator DOUBLE_COMPARATOR = new DoubleComparator();
	private static final FixedTypeComparator DECIMAL_COMPARATOR = new DoubleComparator();
	private static final FixedTypeComparator STRING_COMPARATOR = new StringComparator();

	static {
		final FixedTypeComparator aCalCmp = new CalendarComparator();
		final FixedTypeComparator aDurationComp = new DurationComparator();
		for (final URI aIntType : EvalUtil.INT_DATATYPES) {
			mComparatorMap.put(aIntType, INT_COMPARATOR);
		}
		for (final URI aLongType : EvalUtil.LONG_DATATYPES) {
			mComparatorMap.put(aLongType, LONG_COMPARATOR);
		}
		for (final URI aDateType : EvalUtil.CALENDAR_DATATYPES) {
			mComparatorMap.put(aDateType, aCalCmp);
		}
		for (final URI aDateType : EvalUtil.DURATION_DATATYPES) {
			mComparatorMap.put(aDateType, aDurationComp);
		}
		mComparatorMap.put(XMLSchema.FLOAT, FLOAT_COMPARATOR);
		mComparatorMap.put(XMLSchema.DOUBLE, DOUBLE_COMPARATOR);
		mComparatorMap.put(XMLSchema.DECIMAL, DECIMAL_COMPARATOR);
		mComparatorMap.put(XMLSchema.STRING, new StringComparator());
	}

	/**
	 * <p>
	 * Compares the two specified values using the specified comparision operator.
	 * </p>
	 * 
	 * @param theLeft
	 * @param theRight
	 * @param theOp
	 * @return the result of the comparison
	 */
	public boolean compare(final Literal theLeft, final Literal theRight, final Compare.Op theOp) throws ValueProviderException {
		final URI aLeftDatatype = theLeft.getDatatype();
		final URI aRightDatatype = theRight.getDatatype();
		Integer aResult = null;

		// When either side carries a language tag, no string comparison is made and aResult stays
		// null, so the equality rules further down decide.
		if (EvalUtil.isStringLiteral(theLeft) && EvalUtil.isStringLiteral(theRight)) {
			// Simple literals and literals typed as xsd:string are both interpreted as being
			// plain literals (using terminology from the SPARQL specification)
			// We only check for language tags.
			if (theLeft.getLanguage() == null && theRight.getLanguage() == null) {
				aResult = STRING_COMPARATOR.compare(theLeft, theRight);
			}
		}
		else if (aLeftDatatype != null && aRightDatatype != null) {
			// Reached only when at least one side is not a string literal and both sides have a
			// datatype.
			final FixedTypeComparator aComparator = getTypeComparator(aLeftDatatype, aRightDatatype);
			if (aComparator != null) {
				try {
					aResult = aComparator.compare(theLeft, theRight);
				}
				catch (IllegalArgumentException ex) {
					// The comparator could not convert the literals, but equal literals can still
					// be answered for EQ and NE
					final boolean aEq = theLeft.equals(theRight);
					// Only EQ and NE can be answered from plain equality. Every other operator,
					// and every unequal pair, falls through to the exception.
					if (aEq) {
						switch (theOp) {
							case EQ:
								return true;
							case NE:
								return false;
						}
					}
					throw new ValueProviderException("Incompatible datatypes during comparision", ex);
				}
			}
		}

		if (aResult == null) {
			final boolean areEqual = theLeft.equals(theRight);
			// Unequal values are a type error unless both are date/dateTime, both are simple
			// literals, or both are language-tagged literals
			if (!areEqual && (aLeftDatatype == null || aRightDatatype == null
			        || !aLeftDatatype.equals(XMLSchema.DATE) && !aLeftDatatype.equals(XMLSchema.DATETIME)
			        || !aRightDatatype.equals(XMLSchema.DATE) && !aRightDatatype.equals(XMLSchema.DATETIME))
			        && (aLeftDatatype != null || theLeft.getLanguage() != null || aRightDatatype != null
			        || theRight.getLanguage() != null) && (aLeftDatatype != null || theLeft.getLanguage() == null
			        || aRightDatatype != null || theRight.getLanguage() == null)) {
				throw new ValueProviderException("Type error: " + theLeft + ", " + theRight);
			}
			// Without an ordering, only EQ and NE have an answer.
			switch (theOp) {
				case EQ:
					return areEqual;
				case NE:
					return !areEqual;
				default:
					throw new ValueProviderException("Unsupported < > <= >= operations");
			}
		}
		else {
			// aResult follows the Comparator sign convention, negative when the left value is
			// smaller.
			switch (theOp) {
				case EQ:
					return aResult == 0;
				case NE:
					return aResult != 0;
				case GTE:
					return aResult >= 0;
				case GT:
					return aResult > 0;
				case LT:
					return aResult < 0;
				case LTE:
					return aResult <= 0;
				default:
					throw new IllegalArgumentException("Invalid or unknown operator");
			}
		}
	}

	/**
	 * <p>
	 * Returns a FixedTypeComparator if both datatypes are comparable, null if no fixed type
	 * comparison applies to them
	 * </p>
	 * 
	 * @param theLeftDatatype
	 * @param theRightDatatype
	 * @return a FixedTypeComparator if both datatypes are comparable, null if no fixed type
	 *         comparison applies to them
	 */
	private FixedTypeComparator getTypeComparator(final URI theLeftDatatype, final URI theRightDatatype) {

		// With the same datatype on both sides the map decides, and it gives null for types it
		// does not register, such as xsd:boolean.
		if (theLeftDatatype == theRightDatatype || theLeftDatatype.equals(theRightDatatype)) {
			return mComparatorMap.get(theLeftDatatype);
		}
		else if (EvalUtil.isNumericDatatype(theLeftDatatype) && EvalUtil.isNumericDatatype(theRightDatatype)) {
			// Mixed numeric types, checked in order:
			//
			// 1. If either is a decimal --> decimal comparison
			// 2. If either is a float --> float comparison
			// 3. If either is a double --> double comparison
			// 4. Otherwise --> int comparison
			if (theLeftDatatype.equals(XMLSchema.DECIMAL) || theRightDatatype.equals(XMLSchema.DECIMAL)) {
				return DECIMAL_COMPARATOR;
			}
			else if (theLeftDatatype.equals(XMLSchema.FLOAT) || theRightDatatype.equals(XMLSchema.FLOAT)) {
				return FLOAT_COMPARATOR;
			}
			else if (theLeftDatatype.equals(XMLSchema.DOUBLE) || theRightDatatype.equals(XMLSchema.DOUBLE)) {
				return DOUBLE_COMPARATOR;
			}
			else {
				// Reached when both are integer-family types, e.g. xsd:int against xsd:long uses
				// the int comparator.
				return INT_COMPARATOR;
			}
		}
		// Mixed non-numeric types get no comparator, e.g. xsd:date against xsd:dateTime, which
		// leaves the result to equality alone.
		return null;
	}
}
