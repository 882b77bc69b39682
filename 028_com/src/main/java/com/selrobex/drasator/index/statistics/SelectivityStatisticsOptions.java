package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.index.IndexOptions;

/**
 * <p>Named options per {@link StatisticsFactory}.</p>
 *
 */
public class SelectivityStatisticsOptions {

	/**
	 * <p>Default capacity of cardinality cache (maximum number of estimations remembered by each {@link EstimationCacheImpl} instance</p>
     *
	 */
	public static final Option<Integer> CARDINALITY_CACHE_CAPACITY = Option.create(IndexOptions.CARDINALITY_CACHE_CAPACITY.getName(),
                                                                                   IndexOptions.CARDINALITY_CACHE_CAPACITY.getDefaultValue());
}
