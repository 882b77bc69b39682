/*
 * Gathers chain statistics per property into a pooled, restricted map ordered by chain cardinality
 * and sized from MemPropertyStatistics.MAX_PROPERTIES.
 */
package com.selrobex.drasator.index.statistics;

import java.util.Comparator;

/**
 * Helper class collecting chain statistics per property.
 */
public class ChainStatisticsBuilder {
	private final RestrictedStatisticsMap<PrecomputedChainStatistics> mStatsMap;

	public ChainStatisticsBuilder() {
		mStatsMap = RestrictedStatisticsMap.sequentialPooled(PrecomputedChainStatistics::create, PrecomputedChainStatistics::reset,
															 Comparator.comparingLong(PrecomputedChainStatistics::getChainsCardinality),
															 4 * MemPropertyStatistics.MAX_PROPERTIES,
															 MemPropertyStatistics.MAX_PROPERTIES);

	}

	/**
	 * The argument is never stored itself; it only copies its values into the map's entry through
	 * copyTo.
	 */
	void setChainStatistics(long theProperty, PrecomputedChainStatistics theStatistics) {
		mStatsMap.update(theProperty, theStatistics::copyTo);
	}

	/**
	 * Returns the builder's live map, so later setChainStatistics calls change what callers
	 * already hold.
	 */
	IndexedStatisticsMap<PrecomputedChainStatistics> build() {
		return mStatsMap;
	}

}
