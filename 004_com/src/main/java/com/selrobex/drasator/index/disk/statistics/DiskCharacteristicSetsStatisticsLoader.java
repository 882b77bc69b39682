/*
 * Loads previously built characteristic set statistics from the index's main statistics directory,
 * or rebuilds them if the stored version is missing or not 4, if there is no structure file, or if
 * loading throws. load runs the cleanup, checks the version and opens page managers on the
 * directory. doLoad then builds a B+ tree from those managers and combines it with property,
 * object, triple pattern and size statistics read from the global stats file. On success the page
 * managers pass to the result; when a load fails they are closed before any rebuild.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.Files2;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.statistics.CharacteristicSetComparator;
import com.selrobex.drasator.index.statistics.ContextStatistics;
import com.selrobex.drasator.index.statistics.IndexBasedContextStatistics;
import com.selrobex.drasator.index.statistics.IndexBasedTriplePatternStatistics;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.MemPropertyStatistics;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PrecomputedContextStatistics;
import com.selrobex.drasator.index.statistics.PrecomputedIndexSizeStatistics;
import com.selrobex.drasator.index.statistics.PrecomputedTriplePatternStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.RestrictedCharacteristicSetCompressor;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * <p>Loads the disk based implementation of the characteristic sets statistics</p>
 * 
 */
final class DiskCharacteristicSetsStatisticsLoader extends DiskCharacteristicSetsManager implements SelectivityStatistics.Loader {

	DiskCharacteristicSetsStatisticsLoader(Path theIndexDir) {
		super(theIndexDir);
	}

	@Override
	public SelectivityStatistics load(IndexReader theReader, String theName, Metadata theIndexOptions, boolean theRebuildOnError) throws IndexException {
      // Declared outside the try so the catch block can close any managers opened before a
      // failure; it stays null when the version check sends control straight to a rebuild.
      PageManager[] aPageManagers = null;
      try {
         doStatsCleanup(theReader.getStatistics(), getIndexLocation());
			if (isRebuildRequired()) {
				LOGGER.info("Re-computing statistics for {}", theName);
				return rebuild(theReader, theName, theIndexOptions);
			}
			final DiskDirectory aDir = new DiskDirectory(DiskCharacteristicSetsManager.getMainStatisticsDir(getIndexLocation()), new ChannelFile.Factory());
			aPageManagers = DiskCharacteristicSetsStatisticsBuilder.initPageManagers(aDir, theIndexOptions);
			// An empty result means no structure file exists, which is treated as a reason to
			// rebuild rather than as an error.
			Optional<SelectivityStatistics> aStats = doLoad(aPageManagers, aDir, theReader, theIndexOptions);
			if (aStats.isPresent()) {
				return aStats.get();
			}
			else {
				// rebuild deletes the contents of the directory these managers were opened on, so
				// they are released first.
				closeQuietly(aPageManagers);
				return rebuild(theReader, theName, theIndexOptions);
			}
		} catch (Exception e) {
			LOGGER.error("Error loading statistics for {}, re-computing it", theName);
			closeQuietly(aPageManagers);
         // With rebuild-on-error disabled, a failed load gives empty statistics; a rebuild that
         // fails also gives empty statistics, so neither failure reaches the caller as an
         // exception.
         if (!theRebuildOnError) {
            return SelectivityStatistics.empty();
         }
			else {
				try {
               return rebuild(theReader, theName, theIndexOptions);
				} catch (Exception e2) {
					LOGGER.error("Re-computation of statistics failed for {}", theName);
					return SelectivityStatistics.empty();
				}
			}
		}
	}

	@Override
	public void close() {
		//no-op
	}

	/**
	 * Closes each non-null manager on its own and logs any failure, so one bad close does not stop
	 * the rest; a null array does nothing.
	 */
	private static void closeQuietly(PageManager[] thePageManagers) {
		if (thePageManagers == null) {
			return;
		}
		for (PageManager aPageManager : thePageManagers) {
			try {
				if (aPageManager != null) {
					aPageManager.close();
				}
			} catch (Exception theE) {
				LOGGER.warn("Exception closing statistics page manager", theE);
			}
		}
	}

	/**
	 * Indicates if a rebuild of statistics is required. 
	 * @return <code>true</code> if a re-build is required.
	 */
	private boolean isRebuildRequired() {
		try {
			Metadata aMeta = StatisticsMetadata.read(getIndexLocation().toFile());
			if (!aMeta.contains(StatisticsMetadata.VERSION)) {
				return true;
			}
			// Only a stored version of exactly 4 avoids a rebuild; a non-Integer value throws
			// ClassCastException, which is not caught here and ends up in load's catch block.
			return ((Integer) aMeta.get(StatisticsMetadata.VERSION)).intValue() != 4;
		} catch (IOException theE) {
			LOGGER.error("Exception reading statistics metadata", theE);
			return true;
		}
	}
   
   /**
    * True when at least one order is neither ternary nor context; that decides whether triple
    * pattern statistics come from the index or are precomputed.
    */
   private boolean countIndexesAvailable(IndexReader theIndexReader) {
      return theIndexReader.getOrders()
                           .stream().anyMatch(o -> !o.isTernary() && !o.isContext());
   }

	private SelectivityStatistics rebuild(IndexReader theReader, String theName, Metadata theOptions) throws IndexException {
		Path aStatsDir = DiskCharacteristicSetsManager.getMainStatisticsDir(getIndexLocation());
		// The directory is kept and only its contents are deleted; a deletion failure aborts the
		// rebuild as an IndexException.
		if (Files.exists(aStatsDir)) {
			LOGGER.debug("Removing old statistics files from {}", aStatsDir);
			try {
				Files2.deleteDirectoryContents(aStatsDir);
			} catch (IOException theE) {
				throw new IndexException(theE);
			}
		}
		// The new statistics are built by the disk factory for the same index location the loader
		// reads from.
		SelectivityStatistics.Builder aBuilder = new DiskCharacteristicSetsStatistics.Factory(getIndexLocation()).builder();
		return aBuilder.build(theReader, theName, theOptions);
	}

   private Optional<SelectivityStatistics> doLoad(PageManager[] aPageManagers, DiskDirectory theDir, IndexReader theReader, Metadata theOptions) throws IOException {
		IOFile aTrieFile = null;
		IOFile aGlobalStatsFile = null;
		DiskCharacteristicSetsStatistics aStats = null;
		try {
			// Manager 0 supplies the tree's two key pages, pages 0 and 1, and manager 1 holds the
			// tree pages, so the array needs at least two entries in this order.
			BPlusTree<LeanCharacteristicSet> aMainTree = BPlusTreeFactory.factory(new RestrictedCharacteristicSetCompressor(), new CharacteristicSetComparator())
																												  .pages(aPageManagers[1])
																												  .keys(aPageManagers[0].getPage(0), aPageManagers[0].getPage(1))
																												  .build();
			DiskCharacteristicSets aDiskCharSets = new DiskCharacteristicSets(aMainTree);
			// These defaults, empty property statistics and zero object counts, stay in effect
			// when there is no global stats file.
			PropertyStatistics aPropStats = MemPropertyStatistics.empty();
			ObjectStatistics aObjectStats = new ObjectStatistics(0,0);
         // Context statistics come from the index only when it has a C order; otherwise the
         // precomputed context statistics also feed the precomputed triple pattern statistics.
         ContextStatistics aContextStats = theReader.getOrders().contains(IndexOrder.C) ? new IndexBasedContextStatistics() : new PrecomputedContextStatistics();
         TriplePatternStatistics aTPStats = countIndexesAvailable(theReader) ?
                  new IndexBasedTriplePatternStatistics() :
                  new PrecomputedTriplePatternStatistics(aContextStats);
         IndexSizeStatistics aSizeStats = new PrecomputedIndexSizeStatistics();
			//if no trie file, then loading is not supported
			if (!theDir.fileExists("stats.structure")) {
				return Optional.empty();
			}
			aTrieFile = theDir.getFile("stats.structure", IOFile.Mode.READ_ONLY);
			if (theDir.fileExists("stats.global")) {
				aGlobalStatsFile = theDir.getFile("stats.global", IOFile.Mode.READ_ONLY);
				// The four statistics read one after another from the same file handle, in this
				// fixed order.
				aPropStats.read(aGlobalStatsFile);
				aObjectStats.read(aGlobalStatsFile);
            aTPStats.read(aGlobalStatsFile);
            aSizeStats.read(aGlobalStatsFile);
			}
         // Both files are persisted and closed in the finally block right after this, so the
         // result holds on to the page managers and the directory, not these file handles.
         aStats = new DiskCharacteristicSetsStatistics<>(theOptions, aDiskCharSets.start(aTrieFile), aPropStats, aObjectStats, aTPStats, aSizeStats, theDir);
			// From here the statistics own the page managers, and load does not close them on
			// success.
			aStats.setPageManagers(aPageManagers);
		} finally {
			// Runs on success, on the early empty return and on exceptions.
			persistAndClose(aTrieFile);
			persistAndClose(aGlobalStatsFile);
		}
		return Optional.of(aStats);
	}

}
