/*
 * Collects the parts of a statistics build as they arrive and folds each one into a single shared
 * AbstractCharacteristicSetStatistics object. After storing each part it tells the update consumer
 * which kind of statistic changed. Every part-receiving method is synchronized on this instance,
 * so two producers cannot interleave read-then-write steps such as merging property statistics.
 * Index size updates always pass the current index size statistics into the new
 * PrecomputedIndexSizeStatistics instead of dropping them. onSuccess hands the accumulated
 * statistics object to the finish consumer, and onError forwards the throwable unchanged.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOrder;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetStatisticsCallbacks<CS extends CharacteristicSet, T extends CharacteristicSets<CS>> implements StatisticsBuildCallbacks<CS, T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(SetStatisticsCallbacks.class);

	private final AbstractCharacteristicSetStatistics<CS, T> mStatistics;
	private final Consumer<StatisticsUpdateEvent> mOnUpdate;
	private final Consumer<SelectivityStatistics> mOnFinish;
	private final Consumer<Throwable> mOnError;

	public SetStatisticsCallbacks(AbstractCharacteristicSetStatistics<CS, T> theStatistics,
								  Consumer<StatisticsUpdateEvent> theOnUpdate,
								  Consumer<SelectivityStatistics> theOnFinish, Consumer<Throwable> theOnError) {
		mStatistics = theStatistics;
		mOnUpdate = theOnUpdate;
		mOnFinish = theOnFinish;
		mOnError = theOnError;
	}

	@Override
	public synchronized void characteristicSets(Collection<CS> sets, Supplier<T> factory) {
		LOGGER.debug("Characteristic sets computed");
		// The caller's factory supplies an empty container; it is filled with the sets and then
		// installed in place of the previous characteristic sets.
		T characteristicSets = factory.get();
		characteristicSets.addAll(sets);
		mStatistics.setCharacteristicSets(characteristicSets);
		mOnUpdate.accept(StatisticsUpdateEvent.CharacteristicSets);
	}

	@Override
	public synchronized void dataSize(long size) {
		LOGGER.debug("Data size computed: {}", size);
		// The current index size statistics go into the new object, so the data size is added on
		// top of sizes reported earlier instead of replacing them.
		mStatistics.setIndexSizeStatistics(new PrecomputedIndexSizeStatistics(size, mStatistics.getIndexSizeStatistics()));
		mOnUpdate.accept(StatisticsUpdateEvent.DataSize);
	}

	@Override
	public synchronized void indexSize(IndexOrder index, long size) {
		LOGGER.debug("Size of {} is {}", index, size);
		// The same chaining as for the data size, here keyed by the index order.
		mStatistics.setIndexSizeStatistics(new PrecomputedIndexSizeStatistics(index, size, mStatistics.getIndexSizeStatistics()));
		mOnUpdate.accept(StatisticsUpdateEvent.IndexSize);
	}

	@Override
	public synchronized void contexts(ContextStatistics statistics) {
		LOGGER.debug("Context statistics computed");
		// updateContextStatistics returns the object to store, which may be a new instance; for
		// TriplePatternStatistics.empty() it is a PrecomputedTriplePatternStatistics built from
		// these context statistics.
		mStatistics.setTriplePatternStatistics(mStatistics.getTriplePatternStatistics().updateContextStatistics(statistics));
		// triple patterns statistics already uses context statistics, so we just update
		// the index size just in case
		mStatistics.setIndexSizeStatistics(new PrecomputedIndexSizeStatistics(IndexOrder.C, statistics.size(), mStatistics.getIndexSizeStatistics()));
		mOnUpdate.accept(StatisticsUpdateEvent.ContextStatistics);
	}

	@Override
	public synchronized void triplePatterns(TriplePatternStatistics statistics) {
		LOGGER.debug("Triple pattern statistics computed");
		mStatistics.setTriplePatternStatistics(statistics);
		mOnUpdate.accept(StatisticsUpdateEvent.TriplePatternStatistics);
	}

	@Override
	public synchronized void properties(IndexedStatisticsMap<SinglePropertyStatistics> statistics) {
		LOGGER.debug("Properties statistics computed");
		// Base property statistics are merged with the current property statistics, which may
		// already hold chain statistics from chains().
		mStatistics.setPropertyStatistics(MemPropertyStatistics.mergeBase(mStatistics.getPropertyStatistics(), statistics));
		mOnUpdate.accept(StatisticsUpdateEvent.PropertyStatistics);
	}

	@Override
	public synchronized void chains(IndexedStatisticsMap<PrecomputedChainStatistics> statistics) {
		LOGGER.debug("Chain statistics computed");
		// Chain statistics are merged with the existing property statistics rather than replacing
		// them, so base figures already stored are kept.
		mStatistics.setPropertyStatistics(MemPropertyStatistics.mergeChains(mStatistics.getPropertyStatistics(), statistics));
		mOnUpdate.accept(StatisticsUpdateEvent.ChainStatistics);
	}

	@Override
	public synchronized void objects(ObjectStatistics statistics) {
		LOGGER.debug("Object statistics computed");
		mStatistics.setObjectStatistics(statistics);
		// Object statistics are reported as the GeneralStatistics event.
		mOnUpdate.accept(StatisticsUpdateEvent.GeneralStatistics);
	}

	@Override
	public void onSuccess() {
		// The finish consumer receives the same statistics object that the callbacks above wrote
		// into.
		mOnFinish.accept(mStatistics);
	}

	@Override
	public void onError(Throwable theError) {
		mOnError.accept(theError);
	}
}
