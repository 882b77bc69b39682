package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Maps;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.XMLDatatypes;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.stream.Stream;

/**
 * Compares {@link com.drasator.stark.Literal}s, and inlined literals, according to the semantics
 * defined in the SPARQL Specification.
 */
public final class LiteralComparator {

	/**
	 * In EXTENDED mode, literals with no type comparator are ordered by label and then by datatype
	 * IRI instead of giving an error.
	 */
	public static LiteralComparator EXTENDED = new LiteralComparator(true);

	/**
	 * SPEC mode returns an error for every pair of datatypes that has no type comparator.
	 */
	public static LiteralComparator SPEC = new LiteralComparator(false);

	/**
	 * One comparator per numeric group, filled once by the static block, looked up after both
	 * sides are promoted to a common group.
	 */
	private static final EnumMap<NumericalTypeGroups, FixedTypeComparator> mGroupToComparator = Maps.newEnumMap(NumericalTypeGroups.class);

	static {
		Stream.of(NumericalTypeGroups.values()).forEach(group -> {
			FixedTypeComparator comparator = mGroupToComparator.put(group, getTypeComparator(group.getDatatype()));
		});
	}

	/**
	 * Whether in extended mode or compliant with spec
	 */
	private final boolean mExtended;

	private LiteralComparator(boolean isExtended) {
		mExtended = isExtended;
	}

	/**
	 * Compares the left and right Literal values
	 * 
	 * @param theLeft The left operand of the comparison
	 * @param theRight The right operand of the comparison
	 */
	public ValueOrError.Boolean compare(Literal theLeft, Literal theRight, Compare.Op theOp) {
		try {
			// forOp gives Zero when the operator holds and One when it does not, so the operator
			// holds exactly when the result is 0.
			final ValueOrError.Int aResult = forOp(compare(theLeft, theRight), theOp);
			if (!aResult.isError()) {
				return ValueOrError.Boolean.of(aResult.intValue() == 0);
			} else if (aResult == DateDateTimeComparison.Error) {
				switch (theOp) {
					case EQ:
						return ValueOrError.Boolean.of(theLeft.equals(theRight));
					case NE:
						return ValueOrError.Boolean.of(theLeft.equals(theRight) == false);
					default:
						return ValueOrError.Boolean.False;
				}
			} else if (aResult == IndeterminateComparison.Error) {
				return ValueOrError.Boolean.Error;
			} else {
				// For any other error, identical terms still give True for EQ and False for NE.
				return forError(theLeft, theRight, theOp);
			}
		} catch (IllegalArgumentException e) {
			return forError(theLeft, theRight, theOp);
		}
	}

	/**
	 * Returns the boolean values for EQ/NE operator. In general any expression that produces an error causes the entire
	 * filter to return an error. But because =/!= do a value equality comparison, a syntactically identical RDF term will
	 * always return a {@link ValueOrError.Boolean#True} or {@link ValueOrError.Boolean#False} result.
	 * 
	 * @param theLeft The Left Literal
	 * @param theRight The Right Literal
	 * @param theOp The comparison operator
	 * @return True, False or Error.
	 */
	private ValueOrError.Boolean forError(Literal theLeft, Literal theRight, Compare.Op theOp) {
		// Syntactic identity of the two terms, not value equality.
		boolean aEq = theLeft.equals(theRight);
		if (aEq) {
			switch (theOp) {
				case EQ:
					return ValueOrError.Boolean.True;
				case NE:
					return ValueOrError.Boolean.False;
			}
		}
		// Ordering operators on an error always give Error, even when both terms are identical.
		return ValueOrError.Boolean.Error;
	}

	/**
	 * Applies the operator to the comparison result. x = y gives 0; iff comparison is == 0 x != y gives 0; iff comparison is
	 * != 0 x >= y gives 0; iff comparison is >= 0 x > y gives 0; iff comparison is > 0 x <= y gives 0; iff comparison is <=
	 * 0 x < y gives 0; iff comparison is < 0
	 */
	private ValueOrError.Int forOp(final ValueOrError.Int theComparisonResult, Compare.Op theOp) {
		if (theComparisonResult.isError()) {
			return theComparisonResult;
		}
		final int aResult = theComparisonResult.intValue();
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
			default:
				return ValueOrError.Int.Error;
		}
	}

	/**
	 * Both modes share one instance each, so every comparator returned here reuses EXTENDED or
	 * SPEC.
	 */
	public static Comparator<Literal> asLiteralComparator(boolean theExtended) {
		final LiteralComparator aComparator = theExtended ? LiteralComparator.EXTENDED : LiteralComparator.SPEC;
		return (l1, l2) -> aComparator.compare(l1, l2).intValue();
	}

	/**
	 * Compares two literals, raising errors as defined by the SPARQL Specification unless in extended mode.
	 * 
	 * @param theLeft The left Literal
	 * @param theRight The right Literal
	 * @return The comparison result, or an error when the literals cannot be compared (e.g. two literals with
	 *         incompatible datatypes in spec mode)
	 */
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		final Datatype aLeftBuiltIn = theLeft.datatype();
		final Datatype aRightBuiltIn = theRight.datatype();

		// A comparator exists only for the same datatype, two numeric types, two duration types,
		// or a date and dateTime pair.
		final FixedTypeComparator aComparator = getTypeComparator(aLeftBuiltIn, aRightBuiltIn);
		if (aComparator != null) {
			return aComparator.compare(theLeft, theRight);
		} else if (mExtended) {
			// The label order decides first. For example, "a" and "b" with any datatypes order by
			// label alone.
			int aCmp = theLeft.label().compareTo(theRight.label());
			if (aCmp == 0) {
				// Make sure SP and SPOC treats values with different datatype as different
				aCmp = theLeft.datatypeIRI().toString().compareTo(theRight.datatypeIRI().toString());
			}

			// The result is brought to -1, 0 or 1 whatever magnitude compareTo returned.
			if (aCmp == 0) {
				return ValueOrError.Zero;
			} else if (aCmp < 0) {
				return ValueOrError.MinusOne;
			} else {
				return ValueOrError.One;
			}
		} else {
			// Spec mode: datatypes with no comparator cannot be ordered.
			return ValueOrError.Int.Error;
		}
	}

	/**
	 * Returns a comparator for the specified datatype, or null if no such comparator can be found
	 * 
	 * @param theDatatype The datatype
	 * @return The comparator for the datatype or null, if no such comparator can be found
	 */
	static FixedTypeComparator getTypeComparator(Datatype theDatatype) {
		// Returns null for every datatype not listed, which the callers treat as "no comparator".
		switch (theDatatype) {
			case BOOLEAN:
				return FixedTypeComparators.BOOLEAN_COMPARATOR;
			case BYTE:
			case SHORT:
			case INT:
			case UNSIGNED_BYTE:
			case UNSIGNED_INT:
			case UNSIGNED_SHORT:
				return FixedTypeComparators.INTEGER_COMPARATOR;
			case LONG:
			case UNSIGNED_LONG:
				return FixedTypeComparators.LONG_COMPARATOR;
			case DATE:
			case TIME:
			case DATETIME:
			case DATETIMESTAMP:
			case GMONTH:
			case GMONTHDAY:
			case GYEARMONTH:
			case GYEAR:
			case GDAY:
				return FixedTypeComparators.CALENDAR_COMPARATOR;
			case DURATION:
			case DURATION_DAYTIME:
			case DURATION_YEARMONTH:
				return FixedTypeComparators.DURATION_COMPARATOR;
			case FLOAT:
				return FixedTypeComparators.FLOAT_COMPARATOR;
			case INTEGER:
			case NON_POSITIVE_INTEGER:
			case NEGATIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case POSITIVE_INTEGER:
				return FixedTypeComparators.BIGINT_COMPARATOR;
			case DECIMAL:
				return FixedTypeComparators.DECIMAL_COMPARATOR;
			case DOUBLE:
				return FixedTypeComparators.DOUBLE_COMPARATOR;
			case STRING:
				return FixedTypeComparators.STRING_COMPARATOR;
			case LANG_STRING:
				return FixedTypeComparators.LANG_STRING_COMPARATOR;
			default:
				return null;
		}
	}

	private static FixedTypeComparator getTypeComparator(Datatype theLeftDatatype, Datatype theRightDatatype) {
		// This check comes first, so two literals of one datatype always use that datatype's own
		// comparator and never a promoted numeric one.
		if (theLeftDatatype == theRightDatatype) {
			return getTypeComparator(theLeftDatatype);
		} else if (XMLDatatypes.isNumericDatatype(theLeftDatatype) && XMLDatatypes.isNumericDatatype(theRightDatatype)) {
			return getNumericalTypeComparator(theLeftDatatype, theRightDatatype);
		} else if (XMLDatatypes.isDurationDatatype(theLeftDatatype) && XMLDatatypes.isDurationDatatype(theRightDatatype)) {
			return FixedTypeComparators.DURATION_COMPARATOR;
		} else if ((theLeftDatatype == Datatype.DATE && theRightDatatype == Datatype.DATETIME) || (theLeftDatatype == Datatype.DATETIME && theRightDatatype == Datatype.DATE)) {
			return new FixedTypeComparator() {
				@Override
				public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
					return DateDateTimeComparison.Error;
				}

				@Override
				public ValueOrError.Int compareInlined(long theLeftValue, long theRightValue) {
					return DateDateTimeComparison.Error;
				}
			};
		}
		// Any other mix, such as string against int, has no comparator.
		return null;
	}

	/**
	 * Null if either datatype is outside the numeric groups. Otherwise both are promoted, so INT
	 * and LONG use the LONG_GROUP comparator.
	 */
	static FixedTypeComparator getNumericalTypeComparator(Datatype theLeftDatatype, Datatype theRightDatatype) {
		final NumericalTypeGroups aLeft = NumericalTypeGroups.forDatatype(theLeftDatatype);
		final NumericalTypeGroups aRight = NumericalTypeGroups.forDatatype(theRightDatatype);
		if (aLeft != null && aRight != null) {
			final NumericalTypeGroups aCommon = aLeft.promote(aRight);
			return aCommon != null ? mGroupToComparator.get(aCommon) : null;
		}
		return null;
	}

	/**
	 * Compares the inlined literal value with another inlined literal value. This method is applicable ONLY when dealing with
	 * inline literals. If the two literals have different datatypes and both are numeric, then they are compared
	 * numerically.
	 * 
	 * @param theLeftValue The first inline value
	 * @param theLeftDataType The first inline datatype
	 * @param theRightValue The second inline value
	 * @param theRightDataType The second inline datatype
	 * @return The comparison result, or an error if no comparator exists for the two datatypes
	 */
	public ValueOrError.Int compareInlined(long theLeftValue, int theLeftDataType, long theRightValue, int theRightDataType) {

		final Datatype aLeftDataType = Datatype.of(theLeftDataType);
		final Datatype aRightDataType = Datatype.of(theRightDataType);

		// The pairing rules are the same as in compare.
		final FixedTypeComparator aComparator = getTypeComparator(aLeftDataType, aRightDataType);
		if (aComparator != null) {
			return aComparator.compareInlined(theLeftValue, theRightValue);
		}

		// There is no label fallback here, even in EXTENDED mode.
		return ValueOrError.Int.Error;
	}
}
