/*
 * Maps a left property id to its PrecomputedChainStatistics. simple() provides an HPPC hash-map
 * implementation whose update builds missing entries from a factory. finish() does nothing by
 * default, and forEach hands every key and value to a consumer.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;

import java.util.function.Consumer;
import java.util.function.Supplier;

interface ChainStatisticsMap {

	PrecomputedChainStatistics get(long theLeft);

	void add(long theLeft, PrecomputedChainStatistics theStats);

	void update(long theLeft, Consumer<PrecomputedChainStatistics> theUpdater);

	int size();

	void forEach(IndexedStatisticConsumer theConsumer);

	default void finish() { }

	/**
	 * In update, a new factory instance gets the updater applied before it is stored, so the map
	 * never holds an un-updated entry. add replaces any existing value, and get returns null for
	 * an absent key.
	 */
	static ChainStatisticsMap simple(Supplier<PrecomputedChainStatistics> theFactory) {
		return new ChainStatisticsMap() {
			private final
			LongObjectMap<PrecomputedChainStatistics> mStatsMap = new LongObjectHashMap<>();

			@Override
			public PrecomputedChainStatistics get(long theLeft) {
				return mStatsMap.get(theLeft);
			}

			@Override
			public void add(long theLeft, PrecomputedChainStatistics theStats) {
				mStatsMap.put(theLeft, theStats);
			}

			@Override
			public void update(long theLeft, Consumer<PrecomputedChainStatistics> theUpdater) {
				PrecomputedChainStatistics aStats = mStatsMap.get(theLeft);
				if (aStats == null) {
					aStats = theFactory.get();
					theUpdater.accept(aStats);
					mStatsMap.put(theLeft, aStats);
				}
				else {
					theUpdater.accept(aStats);
				}
			}

			@Override
			public int size() {
				return mStatsMap.size();
			}

			@Override
			public void forEach(IndexedStatisticConsumer theConsumer) {
				// Pairs arrive in the hash map's iteration order, not in key order.
				for (LongObjectCursor<PrecomputedChainStatistics> theCursor : mStatsMap) {
					theConsumer.consume(theCursor.key, theCursor.value);
				}
			}
		};
	}

	interface IndexedStatisticConsumer {
		void consume(long theLeft, PrecomputedChainStatistics theStats);
	}

}
