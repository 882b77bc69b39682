package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>Utility class used to build new disk characteristic sets statistics.
 */
public class DiskCharacteristicSetsStatisticsBuilder extends DiskCharacteristicSetsManager implements SelectivityStatistics.Builder {

	/**
	 * Builds into a new statistics.N directory, so the statistics in use are not overwritten;
	 * cleanup later moves it to statistics.0. Any exception yields empty statistics instead of
	 * failing.
	 */
	@Override
	public DiskCharacteristicSetsStatistics build(final Index theIndex, final Optional<PrintStream> theOutput) throws IndexException {
		try {
			// get the new stats directory for the built statistics
			final DiskDirectory aStatsDir = getNewStatsDirectory(theIndex);
			
			// set up the appropriate page managers to use for the new statistics
			PageManager[] aPageManagers = initPageManagers(aStatsDir, theIndex.getOptions());
			
			// create a new, empty statistics object
			final DiskCharacteristicSetsStatistics aStats = createEmptyStats(theIndex, aStatsDir);
			final DiskCharacteristicSets aDiskCharSets = aStats.getCharacteristicSets();
			
			// set the page managers/tree on the statistics
			aStats.setPageManagers(aPageManagers);
			// Argument order follows the page manager slots: 0/1 characteristic sets, 2/3 object
			// counts, and 4/5 subjects ordered by IntLongPairComparator.
			aDiskCharSets.setTreeBuilders(createTreeBuilder(aPageManagers[0], aPageManagers[1],
				aDiskCharSets.new DiskCharacteristicSetCompressor(), theIndex, aStatsDir),
				createTreeBuilder(aPageManagers[2], aPageManagers[3], new ObjectCountCompressor(), theIndex, aStatsDir),
				createTreeBuilder(aPageManagers[4], aPageManagers[5], new CharSetSubjectCompressor(), new IntLongPairComparator(), theIndex, aStatsDir),
				null);
			try {
				// rebuild the statistics
			  aStats.rebuild(theOutput);
			  // persist the structure of the trie, and the global statistics
			  persist(aStats, aStatsDir);
			} finally {
				// clear the subject tree files, only used while building
				aPageManagers[4].clear();
				aPageManagers[5].clear();
			}
			
			// return finished product
			return aStats;
		} catch (Exception e) {
			LOGGER.debug("Error computing the selectivity statistics", e);
			return createEmptyStats(theIndex);
		}
	}
	
	/**
	 * The new number is one more than the current directory's suffix, so statistics.4 gives
	 * statistics.5. With no current location, it starts at statistics.0.
	 */
	private DiskDirectory getNewStatsDirectory(final Index theIndex) throws IOException {
	  final DiskStatistics aCurrentStats = (DiskStatistics) theIndex.getStatistics();
	  int aStatsCount = 0;
	  if (aCurrentStats != null && aCurrentStats.getLocation() != null) {
	  	// Current format is "statistics.N" where N is some non-negative integer, make a new 
	    // statistics directory name using the count, or start with 0 if no 
	    // statistics exist
	  	String aDirName = aCurrentStats.getLocation().getRootDir().getName();
	  	int aPeriodPos = -1;
	  	// A name with no period after position 0 yields "-1", which becomes 0 after the increment.
	  	String aCurrCount = (aPeriodPos = aDirName.lastIndexOf('.')) > 0 ? aDirName.substring(aPeriodPos + 1) : "-1";
	  	try {
	  		aStatsCount = Integer.valueOf(aCurrCount) + 1;
	  	}
	  	catch (NumberFormatException ex) {
	  		// With a non-numeric suffix the count stays 0, so the new directory is statistics.0.
	  		LOGGER.warn("This name for a statistics directory is probably invalid: " + aDirName);
	  	}
	  }
	  
	  return new DiskDirectory(new File(theIndex.getLocation(), DiskCharacteristicSetsStatistics.getStatisticsDirName(aStatsCount)), new ChannelFile.Factory());
	}
	
	/**
	 * Persists the given statistics, i.e. structure of the characteristic set
	 * trie and global statistics, and flushes the page managers of the statistics.
	 */
	private void persist(final DiskCharacteristicSetsStatistics theStats, final DiskDirectory theStatsDir) throws IOException {
		// Property stats and object stats share one file and are written in that order. The loader
		// reads them back in the same order.
		IOFile aTrieFile = null, aGlobalStatsFile = null;
		try {			
			// persists the structure of the trie
			aTrieFile = theStatsDir.getFile(TRIE_STRUCTURE_FILE_NAME, IOFile.Mode.READ_WRITE);			
			theStats.getCharacteristicSets().finish(aTrieFile);
			
			// persists the global statistics, i.e. property and object counts
			aGlobalStatsFile = theStatsDir.getFile(GLOBAL_STATS_FILE_NAME, IOFile.Mode.READ_WRITE);
			theStats.getPropertyStatistics().write(aGlobalStatsFile);
			theStats.getObjectStatistics().write(aGlobalStatsFile);
			
			// flush the page managers to be sure the data is on disk
			theStats.flush();
		}
		catch (IndexException ex) {
		  // IndexException is logged and rethrown, so build does not return these statistics.
		  LOGGER.error("Statistics are invalid when persisted", ex);
		  throw new IOException("Statistics are invalid when persisted", ex);
		}
		finally {
			flushAndClose(aTrieFile);
			flushAndClose(aGlobalStatsFile);
		}
	}
}
