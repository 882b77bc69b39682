/*
 * Builds characteristic-set statistics for an index in a fresh, numbered statistics directory and
 * saves them there. build picks the directory after the one used by the reader's current
 * statistics and creates two page managers in it, one for the tree's keys and one for its values.
 * It wraps them in a B+ tree with the restricted compressor and a characteristic-set comparator,
 * and seeds a statistics object whose other parts start empty. The inherited concurrent builder
 * computes the sets, which arrive through setCharacteristicSetsResults. persist then writes the
 * trie structure, the global statistics and the metadata, and flushes the pages.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.statistics.CharacteristicSetComparator;
import com.selrobex.drasator.index.statistics.CharacteristicSetsBuilder;
import com.selrobex.drasator.index.statistics.ConcurrentCharacteristicSetStatisticsBuilder;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSetsBuilder;
import com.selrobex.drasator.index.statistics.MemPropertyStatistics;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.RestrictedCharacteristicSetCompressor;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.function.BooleanSupplier;

final class DiskCharacteristicSetsStatisticsBuilder
		                                            extends ConcurrentCharacteristicSetStatisticsBuilder<LeanCharacteristicSet,
		                                            DiskCharacteristicSetsStatistics<LeanCharacteristicSet, DiskCharacteristicSets>>
                                               implements SelectivityStatistics.Builder {

	/* the index data directory location */
	private final Path mIndexDir;

	DiskCharacteristicSetsStatisticsBuilder(final Path theIndexDir) {
		mIndexDir = theIndexDir;
	}

	/**
	 * Instantiate the page managers that will be used for serializing the main
	 * structures of the statistics (the keys and the values of the B+ tree for the
	 * characteristic sets)
	 *
	 * @param theStatsDir, the directory where the files for the structures will be
	 *                     written
	 * @param theIndexOptions, represents the global options for the index
	 * @return a 2-element array of {@link com.selrobex.common.io.PageManager} where
	 *         the first element is used for the keys and the second for the
	 *         values
	 * @throws java.io.IOException
	 */
	static PageManager[] initPageManagers(final DiskDirectory theStatsDir,
	                               final Metadata theIndexOptions) throws IOException {

		// The file size comes from the index options. The page size is CHAR_SET_PAGE_SIZE, the
		// smallest power of two at least as large as the compressor's characteristic-set size
		// bound; a bound of 3000 gives 4096.
		final long aFileSize = DiskOptions.fileSize(theIndexOptions);

		final int aPageSize = DiskCharacteristicSetsManager.CHAR_SET_PAGE_SIZE;

		final String aFileName = theIndexOptions.get(DiskOptions.STATS_FILENAME);

		final PageManagerBuilder aBuilder = new PageManagerBuilder().fileSize(aFileSize)
		                                                            .pageSize(aPageSize);
		// Element 0 stores keys across multiple pages and element 1 stores values in single pages.
		// build passes them to createTreeBuilder in that order, so swapping them would mix up keys
		// and values.
		final PageManager[] aPageManagers = {
				aBuilder.fileName(aFileName + "_cs_keys")
				        .multiPage()
				        .build(theStatsDir),
				aBuilder.fileName(aFileName + "_cs_values")
				        .singlePage()
				        .build(theStatsDir),
		};

		// With a step of 2 over this two-element array, only element 0, the key manager, is
		// visited. It is topped up to at least two pages because the tree is given key pages 0 and
		// 1.
		for (int i = 0; i < aPageManagers.length; i+=2) {
			if (aPageManagers[i].size() < 2) {
				aPageManagers[i].newPage();
				aPageManagers[i].newPage();
			}
		}

		return aPageManagers;
	}

	@Override
	protected CharacteristicSetsBuilder<LeanCharacteristicSet> getCharacteristicSetsComputation(final int theThreshold) {
		// theThreshold is passed unchanged to LeanCharacteristicSetsBuilder, which does the set
		// computation for the inherited builder.
		return new LeanCharacteristicSetsBuilder(theThreshold);
	}

	@Override
	protected void setCharacteristicSetsResults(DiskCharacteristicSetsStatistics<LeanCharacteristicSet,
			DiskCharacteristicSets> theStatistics,
	                                            Collection<LeanCharacteristicSet> theCharacteristicSets) throws IOException {

		// The computed sets are loaded into the B+ tree-backed trie in one batch; persist writes
		// out the trie's structure later.
		theStatistics.getCharacteristicSets().addAll(theCharacteristicSets);
	}

	@Override
	public SelectivityStatistics build(IndexReader theReader, String theName,
	                                   BooleanSupplier theCancel,
	                                   Metadata theOptions) throws IndexException {
		try {
			// If the reader's statistics sit in statistics.N, this gives statistics.(N+1); for
			// example, statistics.0 gives statistics.1. Otherwise it gives statistics.0.
			final DiskDirectory aStatsDir = DiskCharacteristicSetsManager.getNewStatsDirectory(
					theReader.getStatistics(), mIndexDir);
			final PageManager[] aPageManagers = initPageManagers(aStatsDir, theOptions);

			final BPlusTree<LeanCharacteristicSet> aMainTree = DiskCharacteristicSetsManager.createTreeBuilder(
					aPageManagers[0], aPageManagers[1],
					new RestrictedCharacteristicSetCompressor(),
					new CharacteristicSetComparator<LeanCharacteristicSet>());

			final DiskCharacteristicSets aCharSets = new DiskCharacteristicSets(aMainTree);

			final DiskCharacteristicSetsStatistics<LeanCharacteristicSet,
					DiskCharacteristicSets> aStats = new DiskCharacteristicSetsStatistics<LeanCharacteristicSet,
					DiskCharacteristicSets>(theOptions, aCharSets, MemPropertyStatistics
													                                .empty(), ObjectStatistics
													                                .empty(),
			                                TriplePatternStatistics.empty(),
			                                IndexSizeStatistics.empty(), aStatsDir);
			aStats.setPageManagers(aPageManagers);
			// The inherited computation runs here with theCancel passed on; persist runs only if
			// it returns normally.
			build(theReader, theOptions, aStats, theCancel);
			persist(aStats, aStatsDir);
			return aStats;
		} catch (Exception e) {
			// something wrong happened, we return an empty statistics
			LOGGER.error("Error computing the selectivity statistics", e);
			// Every exception, IOException included, ends as a log entry, so callers get empty
			// statistics instead of a thrown error.
			return SelectivityStatistics.empty();
		}
	}

	/**
	 * Persists the provided statistics in the statistics dir
	 *
	 * @param theStats, the characteristic set statistics
	 * @param theStatsDir, the dedicated directory for the statistics. The method
	 *                     assumes that no other statistics exist in this directory.
	 * @throws java.io.IOException
	 */
	private void persist(DiskCharacteristicSetsStatistics<LeanCharacteristicSet,
			DiskCharacteristicSets> theStats, DiskDirectory theStatsDir) throws IOException {

		IOFile aTrieFile = null;
		IOFile aGlobalStatsFile = null;

		try {
			aTrieFile = theStatsDir.getFile(DiskCharacteristicSetsManager.TRIE_STRUCTURE_FILE_NAME,
			                                IOFile.Mode.READ_WRITE);

			// finish commits the tree first and then writes the trie structure into
			// stats.structure.
			theStats.getCharacteristicSets().finish(aTrieFile);

			aGlobalStatsFile = theStatsDir.getFile(DiskCharacteristicSetsManager.GLOBAL_STATS_FILE_NAME,
			                                       IOFile.Mode.READ_WRITE);

			// The four global statistics are written one after another into stats.global, so a
			// reader must take them back in this same order.
			theStats.getPropertyStatistics().write(aGlobalStatsFile);
			theStats.getObjectStatistics().write(aGlobalStatsFile);
			theStats.getTriplePatternStatistics().write(aGlobalStatsFile);
			theStats.getIndexSizeStatistics().write(aGlobalStatsFile);

            /*
             * Write the statistics metadata into the index directory
             */
            StatisticsMetadata.write(theStatsDir.getRootDir().getParent());

			// Flushing pushes the tree's key and value pages to disk. The two files opened above
			// are persisted and closed in the finally block even when a write fails, and errors
			// there are only logged.
			theStats.flush();
		}
		finally {
			DiskCharacteristicSetsManager.persistAndClose(aTrieFile);
			DiskCharacteristicSetsManager.persistAndClose(aGlobalStatsFile);
		}
	}
}
