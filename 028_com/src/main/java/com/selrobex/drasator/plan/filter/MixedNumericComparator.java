/*
 * Compares two byte-encoded numeric values whose datatypes may differ. Each datatype is mapped to
 * a numeric group, the two groups are promoted to a common one, and the work goes to the bytewise
 * comparator kept for that group. An error is returned when either datatype belongs to no numeric
 * group or when promotion yields no group.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Maps;
import com.drasator.stark.Datatype;

import java.io.IOException;
import java.util.EnumMap;
import java.util.stream.Stream;

class MixedNumericComparator implements BytewiseFixedTypeComparator {

	/**
	 * Filled once at class load: each group maps to the same-type comparator for its
	 * representative datatype, so lookups after promotion never rebuild comparators.
	 */
	private static final EnumMap<NumericalTypeGroups, BytewiseFixedTypeComparator> mGroupToComparator = Maps.newEnumMap(NumericalTypeGroups.class);

	static {
		Stream.of(NumericalTypeGroups.values()).forEach(group -> {
			BytewiseFixedTypeComparator comparator = mGroupToComparator.put(group, ByteWisedLiteralComparator.getTypeComparator(group.getDatatype(), group.getDatatype()));
		});
	}

	@Override
	public ValueOrError.Int compare(ByteReader theLeftReader, ByteReader theRightReader, Datatype theLeftDatatype, Datatype theRightDatatype)
			throws IOException {
		final NumericalTypeGroups aLeftGroup = NumericalTypeGroups.forDatatype(theLeftDatatype);
		if (aLeftGroup == null) {
			return ValueOrError.Int.Error;
		}
		final NumericalTypeGroups aRightGroup = NumericalTypeGroups.forDatatype(theRightDatatype);
		if (aRightGroup == null) {
			return ValueOrError.Int.Error;
		}
		final NumericalTypeGroups aPromotedDataType = aLeftGroup.promote(aRightGroup);
		if (aPromotedDataType == null) {
			return ValueOrError.Int.Error;
		}
		final BytewiseFixedTypeComparator aComparator = mGroupToComparator.get(aPromotedDataType);
		// The original datatypes are passed on unchanged; only the choice of comparator depends on
		// the promoted group.
		return aComparator.compare(theLeftReader, theRightReader, theLeftDatatype, theRightDatatype);
	}
}
