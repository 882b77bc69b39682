/*
 * Loads the characteristic set statistics from the main statistics directory of an index. Cleanup
 * runs first and leaves the newest statistics directory as the main one. The page managers are
 * then opened there, and two B+trees are wired onto them: the characteristic set tree and the
 * object count tree. The trie structure and the global counts are restored from their files when
 * the structure file exists. Otherwise, or if an IOException occurs, empty statistics are
 * returned. Any page managers already opened are kept on the returned statistics so they can still
 * be closed.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.SizeFunctions;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.util.NaturalOrderComparator;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;

import java.io.IOException;

/**
 * <p>Utility class used to load a {@link DiskCharacteristicSetsStatistics} object
 * from disk.
 */
public final class DiskCharacteristicSetsStatisticsLoader extends DiskCharacteristicSetsManager implements SelectivityStatistics.Loader {

	@Override
	public DiskCharacteristicSetsStatistics load(final Index theIndex) throws IndexException {		
		PageManager[] aPageManagers = null;
		try {
			// This must come before the main directory is resolved, because cleanup deletes the
			// other statistics directories and renames or moves the current one to the main name.
			DiskCharacteristicSetsStatistics.doStatsCleanup(theIndex);
			final DiskDirectory aDir = new DiskDirectory(DiskCharacteristicSetsStatistics.getMainStatisticsDir(theIndex.getLocation()), new ChannelFile.Factory());
			// All six managers are opened. Only pairs 0/1 and 2/3 get trees here, and 4/5, the
			// subject files, stay unused.
			aPageManagers = initPageManagers(aDir, theIndex.getOptions());
			return doLoad(aPageManagers, theIndex, aDir);
		}
		catch (IOException ex) {
			// If initPageManagers itself failed, aPageManagers is still null, and the empty
			// statistics carry no managers.
			LOGGER.error("Error loading statistics", ex);
			final DiskCharacteristicSetsStatistics aEmptyStats = createEmptyStats(theIndex);
			if (aPageManagers != null) {
				aEmptyStats.setPageManagers(aPageManagers);
			}
			return aEmptyStats;
		}
	}
	
	/**
	 * The files opened here are always closed in the finally block, whether loading succeeds or
	 * fails.
	 */
	private DiskCharacteristicSetsStatistics doLoad(final PageManager[] aPageManagers, final Index theIndex, final DiskDirectory theDir) throws IOException {
		DiskCharacteristicSetsStatistics aStats = null;
		
		IOFile aTrieFile = null, aGlobalStatsFile = null;
		try {
			DiskCharacteristicSets aDiskCharSets = new DiskCharacteristicSets();
			PropertyStatistics aPropStats = new PropertyStatistics();
			ObjectStatistics aObjectStats = new ObjectStatistics(0, 0);
			
			// 0/(1) is the characteristic set tree
			// 2/(3) is the object back-pointer tree
			@SuppressWarnings("unchecked")
			final BPlusTree<AbstractCharacteristicSet> aMainTree = BPlusTreeFactory.factory(aDiskCharSets.new DiskCharacteristicSetCompressor(), NaturalOrderComparator.create())
																							 		    .cache(1024 * 1024 * 10, SizeFunctions.constantSize(4096)) // 10M
																							 		    .pages(aPageManagers[1])
																							 		    .keys(aPageManagers[0].getPage(0), aPageManagers[0].getPage(1))
																							 		    .build();
			// Unlike the main tree, this tree has no cache configured. Its key roots are again
			// pages 0 and 1 of its key manager.
			final BPlusTree<ObjectCount> aObjCountTree = BPlusTreeFactory.factory(new ObjectCountCompressor(), NaturalOrderComparator.create())
																		 										 .pages(aPageManagers[3])
																		 										 .keys(aPageManagers[2].getPage(0), aPageManagers[2].getPage(1))
																		 										 .build();
			// The trees must be set before start reads the trie file.
			aDiskCharSets.setTrees(aMainTree, aObjCountTree);
			
			// check to see if there is a stats file in the directory for us to load from
			if (theDir.fileExists(TRIE_STRUCTURE_FILE_NAME)) {
				// Opened read-only, because loading never rewrites the structure.
				aTrieFile = theDir.getFile(TRIE_STRUCTURE_FILE_NAME, IOFile.Mode.READ_ONLY);
				
				// check to see if there is a global stats file containing the property/object counts
				if (theDir.fileExists(GLOBAL_STATS_FILE_NAME)) {
					// The property statistics are read before the object statistics, in the same
					// order the builder writes them to this one file. Without the file, both keep
					// their empty defaults.
					aGlobalStatsFile = theDir.getFile(GLOBAL_STATS_FILE_NAME, IOFile.Mode.READ_ONLY);
					aPropStats.read(aGlobalStatsFile);
					aObjectStats.read(aGlobalStatsFile);
				}
				
				// finish building the disk trie and load it into the statistics
				aStats = new DiskCharacteristicSetsStatistics(theIndex,
																											aDiskCharSets.start(aTrieFile), 
																											aPropStats,
																											aObjectStats,
																											theDir);
			}
			else {
				// Without a structure file, the trees that were built are dropped, and the
				// statistics are empty with no directory.
				LOGGER.warn("Statistics for database {} cannot be loaded due to missing files (probably need to be rebuilt)", theIndex);
				aStats = createEmptyStats(theIndex);
			}

			// The managers are attached in both branches, so close releases the opened files
			// either way.
			aStats.setPageManagers(aPageManagers);
		}
		finally {
			// The trie file is closed only after start has returned.
			flushAndClose(aTrieFile);
			flushAndClose(aGlobalStatsFile);
		}
		
		return aStats;
	}
}
