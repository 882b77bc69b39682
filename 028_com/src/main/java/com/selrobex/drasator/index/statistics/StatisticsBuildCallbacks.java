/*
 * Defines the callbacks through which a statistics build reports each computed part:
 * characteristic sets, data and per-index sizes, and context, triple pattern, property, chain and
 * object statistics. It ends by reporting either success or an error.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOrder;

import java.util.Collection;
import java.util.function.Supplier;

public interface StatisticsBuildCallbacks<CS extends CharacteristicSet, T extends CharacteristicSets<CS>> {
	/**
	 * The factory supplies the container that receives the sets.
	 */
	void characteristicSets(Collection<CS> sets, Supplier<T> factory);

	void dataSize(long size);

	void indexSize(IndexOrder index, long size);

	void contexts(ContextStatistics statistics);

	void triplePatterns(TriplePatternStatistics statistics);

	void properties(IndexedStatisticsMap<SinglePropertyStatistics> statistics);

	void chains(IndexedStatisticsMap<PrecomputedChainStatistics> statistics);

	void objects(ObjectStatistics statistics);

	void onSuccess();

	void onError(Throwable theError);
}
