/*
 * Holds index selectivity statistics in memory, in three binary and three unary stats maps that
 * are swapped in through the superclass. Each map gathers entries in a staging collection, then
 * turns them into a sorted array on finish, and answers lookups by binary search over that array.
 * Lookups read only the array, so entries become visible once finish runs. A rebuild fills fresh
 * maps from a reader of the index's own connection.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.ExactStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.google.common.collect.Sets;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

/**
 * A simple in memory {@link SelectivityStatistics} implementation.
 * 
 */
final class MemExactStatistics extends ExactStatistics {

	/**
	 * Constructor.
	 * 
	 * @param theIndex
	 *            the index.
	 */
	MemExactStatistics(final Index theIndex) {
		// Starts with six empty maps, so lookups work before any rebuild; size() is 0 for each
		// until finish runs.
		super(theIndex);
		set(new MemBinaryStatsMap(), new MemBinaryStatsMap(), new MemBinaryStatsMap(), new MemUnaryStatsMap(), new MemUnaryStatsMap(), new MemUnaryStatsMap());
	}

	@Override
	public void close() {

	}

	@Override
	public void rebuild() throws IndexException {
		super.rebuild();
		// The connection is closed in the finally block, so it is released even when build throws.
		final IndexConnection aConn = getIndex().openConnection();
		try {
			final IndexReader aReader = aConn.getReader();
			// Passes new maps rather than the ones currently installed, so the tallies are built
			// from empty maps.
			build(aReader, new MemCountMap(), new MemBinaryStatsMap(), new MemBinaryStatsMap(), new MemBinaryStatsMap(), new MemUnaryStatsMap(),
					new MemUnaryStatsMap(), new MemUnaryStatsMap());
		}
		finally {
			aConn.close();
		}
	}

	private static class MemBinaryStatsMap implements BinaryStatsMap {

		/**
		 * Staging list: it keeps duplicates, unlike the hash set used by the unary map.
		 */
		private ArrayList<BinaryStats> set = new ArrayList<BinaryStats>();
		private BinaryStats[] array = new BinaryStats[0];

		public void add(final BinaryStats theStats) {
			set.add(theStats);
		}

		public void finish() {
			// Copies the staged entries into an array and sorts it by the natural ordering of
			// BinaryStats, which get relies on for binary search; the staging list is then emptied
			// to free it.
			array = new BinaryStats[set.size()];
			int index = 0;
			for (final BinaryStats aStats : set) {
				array[index++] = aStats;
			}
			Arrays.sort(array);
			set.clear();
		}

		public BinaryStats get(final long theX, final long theY) {
			// The probe holds only the two keys; a negative result means no exact match and is
			// turned into an array position by normalizeAfter.
			int pos = ArrayUtil.search(array, new BinaryStats(theX, theY), 0, array.length, null);
			if (pos < 0) {
				pos = ArrayUtil.normalizeAfter(pos);
			}
			return array[pos];
		}

		public Iterator<BinaryStats> iterator() {
			return Iterators2.forArray(array);
		}

		/**
		 * Counts only entries from the last finish; staged adds are not included.
		 */
		public long size() {
			return array.length;
		}

		/**
		 * Empties only the staging list; the sorted array from the last finish stays readable.
		 */
		public void clear() {
			set.clear();
		}

	}

	private static class MemUnaryStatsMap implements UnaryStatsMap {

		/**
		 * Hash set staging: entries equal under UnaryStats.equals collapse to one before sorting.
		 */
		private Set<UnaryStats> set = Sets.newHashSet();
		private UnaryStats[] array = new UnaryStats[0];

		public void add(final UnaryStats theStats) {
			set.add(theStats);
		}

		public void finish() {
			array = new UnaryStats[set.size()];
			int index = 0;
			for (final UnaryStats aStats : set) {
				array[index++] = aStats;
			}
			Arrays.sort(array);
			set.clear();
		}

		public UnaryStats get(final long theX) {
			int pos = ArrayUtil.search(array, new UnaryStats(theX), 0, array.length, null);
			if (pos < 0) {
				pos = ArrayUtil.normalizeAfter(pos);
			}
			return array[pos];
		}

		public Iterator<UnaryStats> iterator() {
			return Iterators2.forArray(array);
		}

		public long size() {
			return array.length;
		}

		public void clear() {
			set.clear();
		}

	}

	/**
	 * {@link Factory} implementation.
	 * 
	 */
	@Singleton
	public static abstract class Factory implements SelectivityStatistics.Factory {

	}

}
