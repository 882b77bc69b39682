/*
 * Gathers the setup shared by the statistics loader and builder subclasses: empty statistics
 * objects, B+tree builders, the six page managers for the statistics files, and a helper that
 * closes files. The page managers come in key/value pairs, and each tree built over a pair keeps
 * its key roots on pages 0 and 1 of the key manager. initPageManagers reserves those two pages on
 * fresh files, so it must run before any tree is built or loaded on them.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.util.NaturalOrderComparator;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for managing/building {@link DiskCharacteristicSetsStatistics}
 * objects.
 */
public class DiskCharacteristicSetsManager {

	protected static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSetsManager.class);
	/**
	 * Names of the files inside a statistics directory that the builder writes and the loader
	 * reads back: the trie structure file and the property and object counts file.
	 */
	protected static final String TRIE_STRUCTURE_FILE_NAME = "stats.structure";
	protected static final String GLOBAL_STATS_FILE_NAME = "stats.global";
	
	/**
	 * The statistics returned here have no directory, so cleanup on them does nothing.
	 */
	protected DiskCharacteristicSetsStatistics createEmptyStats(final Index theIndex) {
		return createEmptyStats(theIndex, null);
	}
	
	protected DiskCharacteristicSetsStatistics createEmptyStats(final Index theIndex, final DiskDirectory theDir) {
		// Every part starts empty, and the object statistics start at zero counts.
		return new DiskCharacteristicSetsStatistics(theIndex, new DiskCharacteristicSets(), new PropertyStatistics(), new ObjectStatistics(0, 0), theDir);
	}

	/**
	 * Orders keys by their natural Comparable order.
	 */
	protected <T extends Comparable<T>> BPlusTree<T> createTreeBuilder(final PageManager theKeyMgr, final PageManager theValueMgr, final SortedDataCompressor<T> theCompressor, final Index theIndex, final DiskDirectory theDir) throws IOException {
		return createTreeBuilder(theKeyMgr, theValueMgr, theCompressor, NaturalOrderComparator.create(), theIndex, theDir);
	}

	protected <T> BPlusTree<T> createTreeBuilder(final PageManager theKeyMgr, final PageManager theValueMgr, final SortedDataCompressor<T> theCompressor, final Comparator<T> theComparator, final Index theIndex, final DiskDirectory theDir) throws IOException {
		// Builds a new tree whose key roots are pages 0 and 1 of the key manager, the same two
		// pages the loader reopens. The index and directory arguments are not used.
		return BPlusTreeFactory.factory()
										 		   	 .comparator(theComparator)
										 		   	 .compressor(theCompressor)
										 		   	 .pages(theValueMgr)
										 		   	 .keys(theKeyMgr, 0, 1)
										 		   	 .buildNew();
	}
	
	protected PageManager[] initPageManagers(final DiskDirectory theStatsDir, Metadata theIndexOptions) throws IOException {
		// The file size, page size and base file name all come from the index options, so every
		// one of the six files shares the same sizing.
		final long aFileSize = DiskOptions.fileSize(theIndexOptions);
		final int aPageSize = DiskOptions.pageSize(theIndexOptions);
		final String aFileName = (String) theIndexOptions.get(DiskOptions.STATS_FILENAME);
		
		// The same builder is used for all six entries, and each entry sets its own name and page
		// mode just before build.
		final PageManagerBuilder aBuilder = new PageManagerBuilder()
																					.fileSize(aFileSize)
																					.pageSize(aPageSize);
																					
		// 0/(1) is the main characteristic set tree
		// 2/(3) is the object back-pointer tree
		// 4/(5) is the subject tree
		PageManager[] aPageManagers = new PageManager[] {
				aBuilder.fileName(aFileName + "_cs_keys").multiPage().build(theStatsDir),
				aBuilder.fileName(aFileName + "_cs_values").singlePage().build(theStatsDir),
				aBuilder.fileName(aFileName + "_obj_keys").multiPage().build(theStatsDir),
				aBuilder.fileName(aFileName + "_obj_values").singlePage().build(theStatsDir),
				aBuilder.fileName(aFileName + "_subj_keys").multiPage().build(theStatsDir),
				aBuilder.fileName(aFileName + "_subj_values").singlePage().build(theStatsDir)
		};
		
		// each key manager needs its first two pages allocated
		for (int i=0;i<aPageManagers.length;i+=2) {
			// Two pages are added only when a key file has fewer than two, so reopening existing
			// files leaves their pages alone. The key root pages 0 and 1 are then there for both a
			// new tree and a loaded one.
			if (aPageManagers[i].size() < 2) {
				aPageManagers[i].newPage();
				aPageManagers[i].newPage();
			}
		}
		
		// The caller takes ownership of the array, and the statistics object closes it later
		// through close.
		return aPageManagers;
	}
	
	/**
	 * Accepts null so that finally blocks can pass files that were never opened. Any IOException
	 * from flush or close is swallowed.
	 */
	protected void flushAndClose(IOFile theFile) {
		try {
			if (theFile != null) {
				theFile.flush();
				theFile.close();
			}
		} catch (IOException ex) {
			// ignore
		}
	}

}
