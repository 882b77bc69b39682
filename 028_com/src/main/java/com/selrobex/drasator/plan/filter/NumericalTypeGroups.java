/*
 * Classifies numeric datatypes into groups that share one comparator and picks a common group for
 * two operands. Groups are declared in widening order, so promotion takes the later of the two,
 * except that INTEGER and DOUBLE promote to BIG_DECIMAL.
 */
package com.selrobex.drasator.plan.filter;

import com.drasator.stark.Datatype;

/**
 * The groups of numerical types for which it is possible to have a comparator for i.e. to avoid dewrapping and rewrapping
 * into and from a Literal and do numerical operations directly.
 */
enum NumericalTypeGroups {

	INT_GROUP(Datatype.INT),
	LONG_GROUP(Datatype.LONG),
	/**
	 * Without this override, the ordinal rule would pair INTEGER_GROUP with DOUBLE_GROUP as
	 * DOUBLE_GROUP; here they meet at BIG_DECIMAL_GROUP instead.
	 */
	INTEGER_GROUP(Datatype.INTEGER) {
		@Override
		NumericalTypeGroups promote(NumericalTypeGroups theGroup) {
			if (theGroup == DOUBLE_GROUP) {
				return BIG_DECIMAL_GROUP;
			}
			return super.promote(theGroup);
		}
	},
	DOUBLE_GROUP(Datatype.DOUBLE) {
		@Override
		NumericalTypeGroups promote(NumericalTypeGroups theGroup) {
			if (theGroup == INTEGER_GROUP) {
				return BIG_DECIMAL_GROUP;
			}
			return super.promote(theGroup);
		}
	},
	BIG_DECIMAL_GROUP(Datatype.DECIMAL);

	Datatype mDatatype;

	NumericalTypeGroups(Datatype theDatatype) {
		mDatatype = theDatatype;
	}

	/**
	 * Holds values() so that promote can index the groups by ordinal.
	 */
	private static final NumericalTypeGroups GROUPS[] = values();

	/**
	 * FLOAT joins DOUBLE_GROUP; non-numeric datatypes return null, which callers treat as not
	 * comparable.
	 */
	static NumericalTypeGroups forDatatype(Datatype theDatatype) {
		switch (theDatatype) {
			case INT:
			case SHORT:
			case BYTE:
			case UNSIGNED_INT:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT:
				return INT_GROUP;
			case LONG:
			case UNSIGNED_LONG:
				return LONG_GROUP;
			case FLOAT:
			case DOUBLE:
				return DOUBLE_GROUP;
			case INTEGER:
			case NON_POSITIVE_INTEGER:
			case NEGATIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case POSITIVE_INTEGER:
				return INTEGER_GROUP;
			case DECIMAL:
				return BIG_DECIMAL_GROUP;
			default:
				return null;
		}
	}

	/**
	 * Example: INT_GROUP (ordinal 0) with LONG_GROUP (ordinal 1) gives LONG_GROUP, so reordering
	 * the constants changes every promotion.
	 */
	NumericalTypeGroups promote(NumericalTypeGroups theGroup) {
		return GROUPS[Math.max(ordinal(), theGroup.ordinal())];
	}

	Datatype getDatatype() {
		return mDatatype;
	}
}
