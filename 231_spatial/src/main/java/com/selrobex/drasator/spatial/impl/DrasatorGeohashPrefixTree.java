package com.selrobex.drasator.spatial.impl;

import com.selrobex.drasator.spatial.GeospatialOptions;
import com.google.common.base.Preconditions;

import org.apache.lucene.spatial.prefix.tree.GeohashPrefixTree;
import org.locationtech.spatial4j.context.SpatialContext;

/**
 * The geohash grid of the spatial index. Its number of levels is the database's spatial precision
 * ({@link GeospatialOptions#SPATIAL_PRECISION}): points are indexed at that level, other shapes at
 * the level the error percentage allows.
 */
final class DrasatorGeohashPrefixTree extends GeohashPrefixTree {

	DrasatorGeohashPrefixTree(final SpatialContext theContext, final int thePrecision) {
		super(theContext, checkPrecision(thePrecision));
	}

	/**
	 * A geohash has at most {@link #getMaxLevelsPossible()} characters, so the precision must lie
	 * between 1 and that number.
	 */
	private static int checkPrecision(final int thePrecision) {
		Preconditions.checkArgument(thePrecision > 0 && thePrecision <= getMaxLevelsPossible(),
		                            "%s must be between 1 and %s, was %s",
		                            GeospatialOptions.SPATIAL_PRECISION.getName(), getMaxLevelsPossible(), thePrecision);
		return thePrecision;
	}
}
