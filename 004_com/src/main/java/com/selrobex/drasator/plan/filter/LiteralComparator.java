/*
 * Compares two literals either as a signed ordering or against one comparison operator.
 * compare(left, right) asks getTypeComparator for a FixedTypeComparator that fits the pair of
 * datatypes, and falls back on the SPEC or EXTENDED rule when none fits. compare(left, right, op)
 * maps that signed result through forOp to True or False. Its errors go to special cases for a
 * date paired with a dateTime and for indeterminate results, and to forError otherwise. The two
 * public instances differ only in mExtended and share the static type comparators.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.XMLDatatypes;

public final class LiteralComparator {

	/**
	 * EXTENDED orders any pair of literals, falling back to label and datatype IRI when no typed
	 * comparator applies; SPEC reports Error for such pairs.
	 */
	public static LiteralComparator EXTENDED = new LiteralComparator(true);

	public static LiteralComparator SPEC = new LiteralComparator(false);
	
	private static final FixedTypeComparator BIGINT_COMPARATOR = new BigIntComparator();
	private static final FixedTypeComparator INTEGER_COMPARATOR = new IntegerComparator();
	private static final FixedTypeComparator LONG_COMPARATOR = new LongComparator();
	private static final FixedTypeComparator FLOAT_COMPARATOR = new FloatComparator();
	private static final FixedTypeComparator DOUBLE_COMPARATOR = new DoubleComparator();
	private static final FixedTypeComparator DECIMAL_COMPARATOR = new DecimalComparator();
	private static final FixedTypeComparator STRING_COMPARATOR = new StringComparator();
	private static final FixedTypeComparator LANG_STRING_COMPARATOR = new LangStringComparator();
	private static final FixedTypeComparator BOOLEAN_COMPARATOR = new BooleanComparator();
	private static final FixedTypeComparator CALENDAR_COMPARATOR = new CalendarComparator();
	private static final FixedTypeComparator DURATION_COMPARATOR = new DurationComparator();

	private final boolean mExtended;
	
	
	private LiteralComparator(final boolean isExtended) {
		mExtended = isExtended;
	}
	
	/**
	 * forOp yields Zero when the operator holds and One when it does not, so 3 against 5 with LT
	 * gives Zero and then True, while GT gives One and then False.
	 */
	public ValueOrError.Boolean compare(final Literal theLeft, final Literal theRight, final Compare.Op theOp) {
		try {
			final ValueOrError.Int aResult = forOp(compare(theLeft, theRight), theOp);
			
			if (!aResult.isError()) {
				return ValueOrError.Boolean.of(aResult.intValue() == 0);
			} else if (aResult == DateDateTimeComparison.Error) {
				// One literal is a "date" and the other a "dateTime": only equality
				// and inequality can be decided, by term equality
				switch (theOp) {
					case EQ:
						return ValueOrError.Boolean.of(theLeft.equals(theRight));
					case NE:
						return ValueOrError.Boolean.of(!theLeft.equals(theRight));
					default:
						// Ordering a date against a dateTime gives False, not Error.
						return ValueOrError.Boolean.False;
				}
			} else if (aResult == IndeterminateComparison.Error) {
                // Indeterminate results stay Error even for identical terms, unlike the forError
                // fallback below.
                return ValueOrError.Boolean.Error;
            }
			
			// Any other error, such as an unsupported type pair under SPEC, still lets identical
			// terms decide EQ and NE.
			return forError(theLeft, theRight, theOp);
		} catch(IllegalArgumentException e) {
			// This can happen due to bad data, e.g. an invalid date such as January 32
			return forError(theLeft, theRight, theOp);
		}
	}
		
	/**
	 * Identical terms make EQ True and NE False; ordering operators on identical terms, and any
	 * operator on differing terms, give Error.
	 */
	private ValueOrError.Boolean forError(final Literal theLeft, final Literal theRight, final Compare.Op theOp) {
		// The values could not be compared. If the terms are identical, equality
		// and inequality can still be decided; otherwise the result is an error.
		final boolean aEq = theLeft.equals(theRight); 
		if (aEq) {
			switch (theOp) {
				case EQ:
					return ValueOrError.Boolean.True;
				case NE:
					return ValueOrError.Boolean.False;
			}
		}
		return ValueOrError.Boolean.Error;
	}
	
	
	private ValueOrError.Int forOp(final ValueOrError.Int theComparisonResult, final Compare.Op theOp) {
		if (theComparisonResult.isError()) {
			return theComparisonResult;
		}
		int aResult = theComparisonResult.intValue();
		switch (theOp) {
			case EQ:
				return aResult == 0 ? ValueOrError.Zero : ValueOrError.One;
			case NE:
				return aResult != 0 ? ValueOrError.Zero : ValueOrError.One;
			case GTE:
				return aResult >= 0 ? ValueOrError.Zero : ValueOrError.One;
			case GT:
				return aResult > 0 ? ValueOrError.Zero : ValueOrError.One;
			case LT:
				return aResult < 0 ? ValueOrError.Zero : ValueOrError.One;
			case LTE:
				return aResult <= 0 ? ValueOrError.Zero : ValueOrError.One;
			// Operators not listed above give Error.
			default:
				return ValueOrError.Int.Error;
		}
	}
	
	/**
	 * A typed comparator wins; otherwise SPEC gives Error and EXTENDED compares labels, then
	 * datatype IRI strings, so "a"^^x and "a"^^y order by their IRIs and only an identical label
	 * and IRI give Zero.
	 */
	public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
		final Datatype aLeftBuiltIn = theLeft.datatype();
		final Datatype aRightBuiltIn = theRight.datatype();
		final FixedTypeComparator aComparator = getTypeComparator(aLeftBuiltIn, aRightBuiltIn);
		if (aComparator != null) {
			return aComparator.compare(theLeft, theRight);
		} else if (!mExtended) {
			 return ValueOrError.Int.Error;
		}
		
		int aCmp = theLeft.label().compareTo(theRight.label());
		if (aCmp == 0) {
			aCmp = theLeft.datatypeIRI().toString().compareTo(theRight.datatypeIRI().toString());
		}
		if (aCmp == 0) {
			return ValueOrError.Zero;
		} else if (aCmp < 0) {
			return ValueOrError.MinusOne;
		}
		return ValueOrError.One;
	}

	private FixedTypeComparator getTypeComparator(final Datatype theLeftDatatype, final Datatype theRightDatatype) {
		// Matching datatypes pick a comparator by the type's family; an unlisted datatype breaks
		// out and yields null.
		if (theLeftDatatype == theRightDatatype) {
			switch (theLeftDatatype) {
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
				case STRING:
					return STRING_COMPARATOR;
				case LANG_STRING:
					return LANG_STRING_COMPARATOR;
				default:
					break;
			}
		} else {
			// For mixed numeric types the checks run in order: decimal, then double, then float,
			// else the arbitrary integer comparator. So decimal with double uses decimal, and float
			// with double uses double.
			if (XMLDatatypes.isNumericDatatype(theLeftDatatype) && XMLDatatypes.isNumericDatatype(theRightDatatype)) {
				// So int with long lands on BIGINT_COMPARATOR, and float with decimal on
				// DECIMAL_COMPARATOR.
				if (theLeftDatatype == Datatype.DECIMAL || theRightDatatype == Datatype.DECIMAL) {
					return DECIMAL_COMPARATOR;
				} else if (theLeftDatatype == Datatype.DOUBLE || theRightDatatype == Datatype.DOUBLE) {
					return DOUBLE_COMPARATOR;
				} else if (theLeftDatatype == Datatype.FLOAT || theRightDatatype == Datatype.FLOAT) {
					return FLOAT_COMPARATOR;
				} else {
					return BIGINT_COMPARATOR;
				}
			} else if (XMLDatatypes.isDurationDatatype(theLeftDatatype) && XMLDatatypes.isDurationDatatype(theRightDatatype)) {
				// Two different duration datatypes share one comparator.
				return DURATION_COMPARATOR;
			} else if ((theLeftDatatype == Datatype.DATE && theRightDatatype == Datatype.DATETIME) || (theLeftDatatype == Datatype.DATETIME && theRightDatatype == Datatype.DATE)) {
				// This comparator returns the DateDateTimeComparison.Error sentinel for every
				// pair, and compare(..., Op) detects it by identity.
				return (l,r) -> DateDateTimeComparison.Error;
			}
		}
		// null means no typed comparison fits, and compare then applies the SPEC or EXTENDED rule.
		return null;
	}
}
