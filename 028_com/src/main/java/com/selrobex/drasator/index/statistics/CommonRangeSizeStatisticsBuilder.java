/*
 * Counts, for every pair of predicates that share an object, how many objects they share, by
 * scanning quads in the index order chosen for OSPC. The counting can run as one pass over an
 * index in compute, or as a listener fed during streaming, where startStreaming registers it and
 * reportResult later builds the result. Both paths use PredicatePairBuilder, which groups
 * consecutive quads by object and keeps each object's distinct predicates. It then adds one to the
 * count of every unordered pair, stored under the smaller predicate id and keyed by the larger
 * one.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerBase;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.process.Liveness;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonRangeSizeStatisticsBuilder implements StreamingStatisticsComputation<RestrictedStatisticsMap<CommonRangeSize>> {


	private static final Logger LOGGER = LoggerFactory.getLogger(CommonRangeSizeStatisticsBuilder.class);

	private RestrictedStatisticsMap<CommonRangeSize> mResult;
	private long mProcessedQuads = 0;
	private PredicatePairBuilder mStreamingBuilder;

	private TernaryIndex getObjectSortedIndex(IndexReader theReader) {
		return theReader.getTernaryIndex(IndexOrders.selectOrder(theReader, IndexOrder.OSPC));
	}

	@Override
	public long getMaxProgress(IndexReader theReader, long theDataSize) {
		return theDataSize;
	}

	@Override
	public void reportResult(StatisticsBuildCallbacks<?, ?> theCallbacks) {
		LOGGER.debug("Reporting Common Range Statistics Results.");
		// A streaming builder, when present, replaces any result from compute; if neither ran,
		// nothing reaches the callbacks.
		if (mStreamingBuilder != null) {
			mResult = mStreamingBuilder.build();
			mResult.finish();
		}
		if (mResult != null) {
			theCallbacks.commonRangeSize(mResult);
		}
	}

	@Override
	public RestrictedStatisticsMap<CommonRangeSize> getResult() {
		return mResult;
	}


	public long getProcessedQuads() {
		return mProcessedQuads;
	}

	@Override
	public void compute(IndexReader theReader, Liveness theAlive) {
		ProgressReporter aReporter = theAlive.reporter().orElse(ProgressReporter.SILENT);
		TernaryIndex aOSPC = getObjectSortedIndex(theReader);

		PredicatePairBuilder aBuilder = new PredicatePairBuilder();

		int aLocalProgress = 0;
		try (SkippingIterator<Quad> aIterator = aOSPC.iterator()) {
			while (aIterator.hasNext()) {
				Quad aNext = aIterator.next();
				aBuilder.added(aNext);
				// The post-increment compares before adding, so liveness is checked and 10001
				// quads are reported per batch before the counter restarts.
				if (aLocalProgress++ == 10000) {
					theAlive.check();
					aReporter.increment(aLocalProgress);
					aLocalProgress = 0;
				}
				mProcessedQuads++;
			}
		}
		// The last object's predicates are only processed here, because added flushes a group only
		// when a larger object id arrives.
		aBuilder.finish();

		// Reports the quads left over from the final partial batch.
		aReporter.increment(aLocalProgress);
		mResult = aBuilder.build();
	}

	@Override
	public void startStreaming(BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget) {
		mStreamingBuilder = new PredicatePairBuilder();
		theListenerTarget.accept(IndexOrder.OSPC, mStreamingBuilder);
	}

	private static class PredicatePairBuilder extends IndexListenerBase<Quad> {

		final int mMaximumProperties = MemPropertyStatistics.MAX_PROPERTIES;
		/**
		 * Pooled CommonRangeSize entries are created and reset by the given functions and ranked
		 * by their total cardinality.
		 */
		final RestrictedStatisticsMap<CommonRangeSize> mSampledPairs = RestrictedStatisticsMap.sequentialPooled(
				CommonRangeSize::create,
				CommonRangeSize::reset,
				Comparator.comparingLong(CommonRangeSize::getCardinality),4 * mMaximumProperties,mMaximumProperties);

		Set<Long> aSeenPredicates = new HashSet<>();
		/**
		 * Starting at -1 lets the first quad's object compare as larger and open the first group.
		 */
		long aCurrentObject = -1;
		long aPreviousObject = -1;


		@Override
		public void added(Quad aNext) {
			long aObject = aNext.getZ();

			// A group ends only when the object id grows, so quads must arrive grouped by object
			// in ascending object order.
			if (aObject > aCurrentObject) {
				// Groups with fewer than two predicates form no pair and are skipped.
				if (aCurrentObject > 0 && aSeenPredicates.size() > 1) {
					processPredicatesForObject(aSeenPredicates, mSampledPairs);
				}
				aPreviousObject = aCurrentObject;
				aCurrentObject = aObject;
				aSeenPredicates.clear();
			}
			// Distinct predicates beyond mMaximumProperties for one object are dropped and take
			// part in no pairs.
			if (!aSeenPredicates.contains(aNext.getY()) && aSeenPredicates.size() < mMaximumProperties) {
				aSeenPredicates.add(aNext.getY());
			}
		}

		@Override
		public void finish() {
			// Called with zero or one predicate, the pair loops simply do not run.
			processPredicatesForObject(aSeenPredicates, mSampledPairs);
			mSampledPairs.finish();
		}

		RestrictedStatisticsMap<CommonRangeSize> build() {
			return mSampledPairs;
		}

		private void processPredicatesForObject(Set<Long> theSeenPredicates,
		                                        RestrictedStatisticsMap<CommonRangeSize> theStats) {

			Long[] predicateArray = new Long[theSeenPredicates.size()];
			theSeenPredicates.toArray(predicateArray);

			if (!theSeenPredicates.isEmpty()) {
				// For predicates {5, 2, 9}, the entry for 2 gains one for 5 and one for 9, and the
				// entry for 5 gains one for 9.
				for (int i = 0; i < theSeenPredicates.size() - 1; i++) {
					for (int j = i + 1; j < theSeenPredicates.size(); j++) {
						long firstPredicate = predicateArray[i];
						long secondPredicate = predicateArray[j];
						if (firstPredicate != secondPredicate) {
							if (firstPredicate > secondPredicate) {
								long tmp = firstPredicate;
								firstPredicate = secondPredicate;
								secondPredicate = tmp;
							}

							if (theStats.get(firstPredicate) == null) {
								CommonRangeSize newStat = new CommonRangeSize();
								newStat.incrementRangeSize(secondPredicate);
								// copyTo hands the new object's multiset and cardinality to the
								// map's entry by reference rather than copying the counts.
								theStats.update(firstPredicate, newStat::copyTo);
							} else {
								theStats.get(firstPredicate).incrementRangeSize(secondPredicate);
							}
						}
					}
				}
			}
		}
	}
}
