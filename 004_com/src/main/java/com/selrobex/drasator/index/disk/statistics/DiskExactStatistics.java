/*
 * Keeps exact index statistics in two paged files under the index location. The keys file holds a
 * header on page 0 and the key pages of six B+ trees on pages 1 to 12. The values file holds the
 * data of all six trees together. The constructor reloads the trees only when both files already
 * have enough pages. rebuild clears both files, recreates the key pages, feeds the superclass
 * build through loader maps into sorted tree builders, and writes the header last. Every statistic
 * is stored as a run of variable-length longs.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.collect.PartitionedSkippingIterable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.FlushableByteWriter;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.util.NaturalOrderComparator;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilderFactory;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.impl.PagedKeysIO;
import com.selrobex.drasator.index.disk.btree.impl.SortedBPlusTreeBuilder;
import com.selrobex.drasator.index.disk.compression.AbstractUnsortedDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.statistics.ExactStatistics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DiskExactStatistics extends ExactStatistics {

	private static final Logger LOGGER = LoggerFactory.getLogger(DiskExactStatistics.class);

	/**
	 * 13 is one header page plus two key pages for each of the six trees (1 + 6 * 2); build
	 * creates exactly this many pages.
	 */
	private static final int MIN_KEYS_PAGES = 13;
	private static final int MIN_VALUES_PAGES = 6;

	/**
	 * One value store shared by all six trees; each tree is told apart only by its own pair of key
	 * pages in statsKeys.
	 */
	private final PageManager statsValues;
	private final PageManager statsKeys;

	DiskExactStatistics(Index theIndex) throws IOException {
		super(theIndex);
		long aFileSize = DiskOptions.fileSize(getIndex().getOptions());
		int aPageSize = DiskOptions.pageSize(getIndex().getOptions());

		statsValues = new PageManagerBuilder().fileName(DiskOptions.STATS_FILENAME + "_values").singlePage().fileSize(aFileSize).pageSize(aPageSize).build(theIndex.getLocation());
		statsKeys   = new PageManagerBuilder().fileName(DiskOptions.STATS_FILENAME + "_keys").multiPage().fileSize(aFileSize).pageSize(aPageSize).build(theIndex.getLocation());

		// Files that are new or too short are not read, so the statistics keep whatever state the
		// superclass gives them until rebuild runs.
		if (statsKeys.size() >= MIN_KEYS_PAGES && statsValues.size() >= MIN_VALUES_PAGES) {
			load();
		}
	}

	@Override
	public void close() {
		try {
			// Each file is closed in its own try, so a failure on the keys file is logged and the
			// values file is still closed.
			statsKeys.close();
		} catch (Exception e) {
			LOGGER.warn("Problem while closing the statistics keys", e);
		}
		try {
			statsValues.close();
		} catch (Exception e) {
			LOGGER.warn("Problem while closing the statistics values", e);
		}
	}

	@Override
	public void rebuild() throws IndexException {
		try {
			// The connection is closed in the finally block even when the build throws; any
			// IOException is reported as an IndexException.
			IndexConnection aConn = getIndex().openConnection();
			IndexReader aReader = aConn.getReader();
			try {
				super.rebuild();
				build(aReader);
			} finally {
				aConn.close();
			}
		} catch (IOException e) {
			throw new IndexException("Unable to rebuild statistics", e);
		}
	}

	private void load() throws IOException {
		// The header is read first, then each tree is opened from its first key page: binary trees
		// at 1, 3 and 5, unary trees at 7, 9 and 11. The order must match the order of the loader
		// maps in build.
		loadFirstPage(statsKeys.getPage(0));
		set(binaryMap(1), binaryMap(3), binaryMap(5), unaryMap(7), unaryMap(9), unaryMap(11));
	}

	/**
	 * Uses pages theNumber and theNumber+1 of the keys file as key pages; for example,
	 * binaryMap(3) uses pages 3 and 4, where build wrote the second binary tree.
	 */
	private DiskBinaryStatsMap binaryMap(long theNumber) throws IOException {
		return new DiskBinaryStatsMap(BPlusTreeFactory.factory().comparator(NaturalOrderComparator.create())
									  .compressor(new BinaryStatsCompressor())
									  .pages(statsValues).keys(statsKeys.getPage(theNumber), statsKeys.getPage(theNumber+1)).build());
	}

	private DiskUnaryStatsMap unaryMap(long theNumber) throws IOException {
		UnaryStatsCompressor aCompressor = new UnaryStatsCompressor();
		// Unlike binaryMap, the key pages are wrapped in a PagedKeysIO that shares the tree's
		// compressor.
		KeysIO<UnaryStats> aKeysIO = new PagedKeysIO<UnaryStats>(statsKeys.getPage(theNumber), statsKeys.getPage(theNumber + 1), aCompressor);
		return new DiskUnaryStatsMap(BPlusTreeFactory.factory().comparator(NaturalOrderComparator.create())
									  .compressor(aCompressor)
									  .pages(statsValues).keys(aKeysIO).build());
	}

	private void loadFirstPage(Page thePage) throws IOException {
		ByteReader reader = thePage.read();
		// saveFirstPage writes the cardinality with writeDouble, so it is read back as a double
		// and cast to long.
		totalCardinality = (long) reader.readDouble();
		unboundedStats = new Stats();
		// After the cardinality, the header holds nine doubles, SS through OO, in the order
		// saveFirstPage writes them; Stats.read must match that layout.
		unboundedStats.read(reader);
	}

	private void build(IndexReader theConn) throws IOException {
		// Both files are emptied before any page is created, so no tree from an earlier build
		// survives.
		statsKeys.clear();
		statsValues.clear();

		// Creates pages 0 to 12 up front, because the builders below are given fixed key page
		// numbers and the header goes to page 0.
		for (int i = 0; i < MIN_KEYS_PAGES; i++) {
			statsKeys.newPage();
		}

		// Six builders write into the one shared values file. Their key page pairs (1,2) through
		// (11,12) must match the pages that load() reads.
		SortedBPlusTreeBuilder<BinaryStats> loaderPS = BPlusTreeBuilderFactory.factory().pages(statsValues).keys(statsKeys, 1, 2).compressor(new BinaryStatsCompressor()).comparator(NaturalOrderComparator.<BinaryStats>create()).createSorted();
		SortedBPlusTreeBuilder<BinaryStats> loaderPO = BPlusTreeBuilderFactory.factory().pages(statsValues).keys(statsKeys, 3, 4).compressor(new BinaryStatsCompressor()).comparator(NaturalOrderComparator.<BinaryStats>create()).createSorted();
		SortedBPlusTreeBuilder<BinaryStats> loaderSO = BPlusTreeBuilderFactory.factory().pages(statsValues).keys(statsKeys, 5, 6).compressor(new BinaryStatsCompressor()).comparator(NaturalOrderComparator.<BinaryStats>create()).createSorted();
		SortedBPlusTreeBuilder<UnaryStats> loaderS  = BPlusTreeBuilderFactory.factory().pages(statsValues).keys(statsKeys, 7, 8).compressor(new UnaryStatsCompressor()).comparator(NaturalOrderComparator.<UnaryStats>create()).createSorted();
		SortedBPlusTreeBuilder<UnaryStats> loaderP  = BPlusTreeBuilderFactory.factory().pages(statsValues).keys(statsKeys, 9, 10).compressor(new UnaryStatsCompressor()).comparator(NaturalOrderComparator.<UnaryStats>create()).createSorted();
		SortedBPlusTreeBuilder<UnaryStats> loaderO  = BPlusTreeBuilderFactory.factory().pages(statsValues).keys(statsKeys, 11, 12).compressor(new UnaryStatsCompressor()).comparator(NaturalOrderComparator.<UnaryStats>create()).createSorted();

		try {
			// The maps are passed in the same PS, PO, SO, S, P, O order that load() passes to set.
			build(theConn, new MemCountMap(), new DiskLoaderBinaryStatsMap(loaderPS), new DiskLoaderBinaryStatsMap(loaderPO), new DiskLoaderBinaryStatsMap(loaderSO), new DiskLoaderUnaryStatsMap(loaderS), new DiskLoaderUnaryStatsMap(loaderP), new DiskLoaderUnaryStatsMap(loaderO));
		} catch (IndexException e) {
			throw new IOException(e);
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}

		// The header is written only after every tree is built, so a failed build leaves page 0
		// without a new header.
		saveFirstPage(statsKeys.getPage(0));
	}

	private void saveFirstPage(Page thePage) throws IOException {
		FlushableByteWriter writer = thePage.write();
		writer.writeDouble(totalCardinality);
		writer.writeDouble(unboundedStats.SS);
		writer.writeDouble(unboundedStats.SP);
		writer.writeDouble(unboundedStats.SO);
		writer.writeDouble(unboundedStats.PS);
		writer.writeDouble(unboundedStats.PP);
		writer.writeDouble(unboundedStats.PO);
		writer.writeDouble(unboundedStats.OS);
		writer.writeDouble(unboundedStats.OP);
		writer.writeDouble(unboundedStats.OO);

		// Without the flush, the header values may stay in the writer and never reach the page.
		writer.flush();
	}

	private static abstract class LongCompressor<T> extends AbstractUnsortedDataCompressor<T> implements SortedDataCompressor<T>{
		/**
		 * Each value is written with writeVLong, so small counts take fewer bytes than a fixed
		 * 8-byte long.
		 */
		protected void compress(ByteWriter writer, long... theValues) throws IOException {
			for (long value : theValues) {
				writer.writeVLong(value);
			}
		}
	}

	private static class UnaryStatsCompressor extends LongCompressor<UnaryStats> {
		@Override
		protected UnaryStats[] array(int theSize) {
			return new UnaryStats[theSize];
		}
		@Override
		protected void compressTo(ByteWriter writer, UnaryStats theCurrent) throws IOException {
			// decompressFrom reads the seven values back in this same order. Changing either order
			// makes stored pages decode into the wrong fields.
			compress(writer, theCurrent.x, theCurrent.ySubj, theCurrent.yPred, theCurrent.yObj, theCurrent.zSubj, theCurrent.zPred, theCurrent.zObj);
		}
		@Override
		protected UnaryStats decompressFrom(ByteReader reader) throws IOException {
			return new UnaryStats(reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong());
		}

		@Override
		public int compressedMinSize() {
			// Seven variable-length longs take at least one byte each.
			return 7; // 7 longs
		}

		@Override
		public int uncompressedSize() {
			// 7 longs times 8 bytes gives 56.
			return 56; // 7 longs
		}

		@Override
		public int compressedMaxSize() {
			return uncompressedSize();
		}
	}

	private static class BinaryStatsCompressor extends LongCompressor<BinaryStats> {
		@Override
		protected BinaryStats[] array(int theSize) {
			return new BinaryStats[theSize];
		}
		@Override
		protected void compressTo(ByteWriter writer, BinaryStats theCurrent) throws IOException {
			// Five values, read back by decompressFrom in the same order.
			compress(writer, theCurrent.x, theCurrent.y, theCurrent.zSubj, theCurrent.zPred, theCurrent.zObj);
		}
		@Override
		protected BinaryStats decompressFrom(ByteReader reader) throws IOException {
			return new BinaryStats(reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong());
		}

		@Override
		public int compressedMinSize() {
			// Five variable-length longs take at least one byte each; the uncompressed size is 5 *
			// 8 = 40.
			return 5; // 5 longs
		}

		@Override
		public int uncompressedSize() {
			return 40; // 5 longs
		}

		@Override
		public int compressedMaxSize() {
			return uncompressedSize();
		}
	}

	/**
	 * Adapts a B+ tree to BinaryStatsMap. Errors from add, finish, get and clear are logged rather
	 * than thrown, and get returns null after an IndexException.
	 */
	private static class DiskBinaryStatsMap implements BinaryStatsMap {
		protected BPlusTree<BinaryStats> tree;
		protected BinaryStats last = null;

		public DiskBinaryStatsMap(BPlusTree<BinaryStats> theTree) {
			tree = theTree;
		}

		/**
		 * Used by the loader subclass, which leaves tree null until its finish builds it.
		 */
		protected DiskBinaryStatsMap() {
		}

		@Override
		public void add(BinaryStats theStats) {
			try {
				tree.insert().value(theStats).finish();
			} catch (Exception e) {
				LOGGER.warn("Problem while adding statistics ", e);
			}
		}

		@Override
		public void finish() {
			try {
				tree.persist();
			} catch (Exception e) {
				LOGGER.warn("Problem while persisting statistics ", e);
			}
		}

		@Override
		public BinaryStats get(long theX, long theY) {
			try {
				// Looks up the entry whose key is the pair (theX, theY).
				return tree.get(new BinaryStats(theX, theY));
			} catch (IndexException e) {
				LOGGER.warn("Problem while getting statistics ", e);
			}

			return null;
		}

		@Override
		public Iterator<BinaryStats> iterator() {
			// Works only when the tree also implements PartitionedSkippingIterable; otherwise the
			// cast throws ClassCastException.
			return ((PartitionedSkippingIterable)tree).iterator();
		}

		@Override
		public long size() {
			return tree.size();
		}

		@Override
		public void clear() {
			try {
				tree.clear();
			}
			catch (IndexException e) {
				LOGGER.warn("Problem while clearing the statistics", e);
			}
		}
	}

	/**
	 * Used only during rebuild: add streams stats into the sorted builder, and finish turns the
	 * builder into the tree. Reads through the inherited methods work only after finish.
	 */
	private static class DiskLoaderBinaryStatsMap extends DiskBinaryStatsMap {
		private final SortedBPlusTreeBuilder<BinaryStats> loader;
		public DiskLoaderBinaryStatsMap(SortedBPlusTreeBuilder<BinaryStats> theLoader) {
			loader = theLoader;
		}

		@Override
		public void add(BinaryStats theStats) {
			try {
				loader.add(theStats);
			} catch (IOException e) {
				LOGGER.warn("Problem while adding statistics ", e);
			}
		}

		@Override
		public void finish() {
			try {
				// If the build fails, the error is rethrown unchecked and build() reports it as
				// IOException.
				tree = loader.build();
			} catch (IOException e) {
				// Unlike add, a failure here is not only logged; it propagates to build so the
				// rebuild fails.
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Same adapter as DiskBinaryStatsMap, for stats keyed by a single value.
	 */
	private static class DiskUnaryStatsMap implements UnaryStatsMap {

		protected BPlusTree<UnaryStats> tree;

		public DiskUnaryStatsMap(BPlusTree<UnaryStats> theTree) {
			tree = theTree;
		}

		protected DiskUnaryStatsMap() {
		}

		@Override
		public void add(UnaryStats theStats) {
			try {
				tree.insert().value(theStats).finish();
			} catch (Exception e) {
				LOGGER.warn("Problem while adding statistics ", e);
			}
		}

		@Override
		public void finish() {
			try {
				tree.persist();
			} catch (Exception e) {
				LOGGER.warn("Problem while persisting statistics ", e);
			}
		}

		@Override
		public UnaryStats get(long theX) {
			try {
				// Looks up the entry whose key is theX alone.
				return tree.get(new UnaryStats(theX));
			} catch (IndexException e) {
				LOGGER.warn("Problem while getting statistics ", e);
			}

			return null;
		}

		@Override
		public Iterator<UnaryStats> iterator() {
			return ((PartitionedSkippingIterable)tree).iterator();
		}

		@Override
		public long size() {
			return tree.size();
		}

		@Override
		public void clear() {
			try {
				tree.clear();
			}
			catch (IndexException e) {
				LOGGER.warn("Problem while clearing the statistics", e);
			}
		}
	}

	/**
	 * Loader counterpart of DiskUnaryStatsMap; tree stays null until finish.
	 */
	private static class DiskLoaderUnaryStatsMap extends DiskUnaryStatsMap {
		private final SortedBPlusTreeBuilder<UnaryStats> loader;
		public DiskLoaderUnaryStatsMap(SortedBPlusTreeBuilder<UnaryStats> theLoader) {
			loader = theLoader;
		}
		@Override
		public void add(UnaryStats theStats) {
			try {
				loader.add(theStats);
			} catch (IOException e) {
				LOGGER.warn("Problem while adding statistics ", e);
			}
		}

		@Override
		public void finish() {
			try {
				// tree is assigned only when the build succeeds; on failure the exception reaches
				// build through UncheckedIOException.
				tree = loader.build();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
