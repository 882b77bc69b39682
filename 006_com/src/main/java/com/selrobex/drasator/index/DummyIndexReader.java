/*
 * Index reader that holds no data: every index it returns is empty. It still provides working
 * in-memory plan, BGP index and mapping caches, and uses DummyStatistics unless statistics are
 * passed in.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.SimplePlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.selrobex.drasator.plan.index.MemBGPIndexCache;
import com.selrobex.drasator.plan.optimizer.DummyStatistics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class DummyIndexReader implements IndexReader {



	/**
	 * These fields are package-visible and reassignable; the statistics constructor replaces only
	 * this one, while each instance builds the other three afresh.
	 */
	SelectivityStatistics mStats = new DummyStatistics();
	PlanCache mCache = new SimplePlanCache();
	BGPIndexCache mBGPIndexCache = new MemBGPIndexCache();
	MappingDictionary mMappings = new MemoryMappingDictionary();

	public DummyIndexReader() {

	}

	public DummyIndexReader(final SelectivityStatistics theStats) {
		mStats = theStats;
	}

	@Override
	public Set<IndexOrder> getOrders() {
		// Reports the orders of the QUADS strategy, even though no index behind them holds data.
		return IndexStrategy.QUADS.getOrders();
	}

	@Override
	public PlanCache getPlanCache() {
		return mCache;
	}

	@Override
	public BGPIndexCache getBGPIndexCache() {
		return mBGPIndexCache;
	}

	@Override
	public SelectivityStatistics getStatistics() {
		return mStats;
	}

	@Override
	public MappingDictionary getMappings() {
		return mMappings;
	}

	@Override
	public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
		// Builds a new empty ternary index on each call; theOrder is ignored and order() always
		// reports SPO.
		return new TernaryIndex() {
			@Override public boolean contains(final Quad theElement) {
				return false;
			}

			@Override public Comparator<Quad> comparator() {
				// Every pair of quads compares as 0; with no elements, the ordering never comes
				// into play.
				return new Comparator<Quad>() {
					@Override public int compare(final Quad o1, final Quad o2) {
						return 0;
					}
				};
			}

			@Override public SkippingIterator<Quad> iterator() {
				// Iterates over a zero-length SortedArray, and the cast through the raw
				// SkippingIterator type turns it into a SkippingIterator of Quad. The bounded
				// variants below ignore their bounds in the same way.
				return (SkippingIterator<Quad>) (SkippingIterator) SortedArray.build(new Quad[0], comparator()).iterator();
			}

			@Override public SkippingIterator<Quad> iterator(final Quad theBegin) {
				return (SkippingIterator<Quad>) (SkippingIterator) SortedArray.build(new Quad[0], comparator()).iterator();
			}

			@Override public SkippingIterator<Quad> iterator(final Quad theBegin, final Quad theEnd) {
				return (SkippingIterator<Quad>) (SkippingIterator) SortedArray.build(new Quad[0], comparator()).iterator();
			}

			@Override public List<SkippingIterator<Quad>> iterators(final int theCount) {
				return Collections.emptyList();
			}

			@Override public IndexOrder order() {
				return IndexOrder.SPO;
			}

			@Override public long size() {
				return 0;
			}

			@Override public void dispose() {

			}
		};
	}

	@Override
	public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
		return IndexUtils.emptyBinaryIndex(theOrder);
	}

	@Override
	public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
		return IndexUtils.emptyUnaryIndex(theOrder);
	}

	@Override
	public ContextIndex getContextIndex() {
		return IndexUtils.emptyContextIndex();
	}

	@Override
	public boolean isOpen() {
		// Always open; close() has nothing to release.
		return true;
	}

	@Override
	public void close() throws IndexException {
	}

	@Override
	public long size() {
		// Reports a size of 1, regardless of the empty indexes it returns.
		return 1;
	}
}
