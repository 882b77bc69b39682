/*
 * Helpers for building and loading disk statistics: create empty statistics, create unsorted B+
 * tree builders, open the page managers behind three trees, and flush and close files. Key
 * managers sit at even indexes and value managers at the odd index after them, and each pair backs
 * one tree. initPageManagers gives each key manager at least two pages, matching the key pages 0
 * and 1 that createTreeBuilder passes to the factory.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.util.NaturalOrderComparator;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilderFactory;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCharacteristicSetsManager {

    protected static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSetsManager.class);

    /**
     * Name of the file that holds the trie structure written by DiskCharacteristicSets.finish.
     */
    protected static final String TRIE_STRUCTURE_FILE_NAME = "stats.structure";

    /**
     * Name of the file where property statistics and then object statistics are written, one after
     * the other.
     */
    protected static final String GLOBAL_STATS_FILE_NAME = "stats.global";

    protected DiskCharacteristicSetsStatistics createEmptyStats(Index theIndex) {
        // Without a directory the statistics have no location, so doStatsCleanup(DiskStatistics)
        // does nothing for them; the builder also returns this when building fails.
        return createEmptyStats(theIndex, null);
    }

    protected DiskCharacteristicSetsStatistics createEmptyStats(Index theIndex, DiskDirectory theDir) {
        // The characteristic sets start with no builders or trees, and object statistics start
        // from 0.0 and 0.0.
        return new DiskCharacteristicSetsStatistics(theIndex, 
                                                    new DiskCharacteristicSets(), 
                                                    new PropertyStatistics(), 
                                                    new ObjectStatistics(0.0, 0.0), 
                                                    theDir);
    }

    /**
     * Used for types with their own ordering; it delegates with a natural-order comparator.
     */
    protected <T extends Comparable<T>> BPlusTreeBuilder<T> createTreeBuilder(PageManager theKeyMgr,
                                                                             PageManager theValueMgr,
                                                                             SortedDataCompressor<T> theCompressor,
                                                                             Index theIndex,
                                                                             DiskDirectory theDir) throws IOException {
        return createTreeBuilder(theKeyMgr, theValueMgr, theCompressor, NaturalOrderComparator.<T>create(), theIndex, theDir);
    }

    protected <T> BPlusTreeBuilder<T> createTreeBuilder(PageManager theKeyMgr,
                                                        PageManager theValueMgr,
                                                        SortedDataCompressor<T> theCompressor,
                                                        Comparator<T> theComparator,
                                                        Index theIndex,
                                                        DiskDirectory theDir) throws IOException {

        // The builder is unsorted, so entries may be added in any order; key pages 0 and 1 of
        // theKeyMgr are used.
        return BPlusTreeBuilderFactory.factory()
                                      .options(theIndex.getOptions())
                                      .directory(theDir)
                                      .comparator(theComparator)
                                      .compressor(theCompressor)
                                      .pages(theValueMgr)
                                      .keys(theKeyMgr, 0, 1)
                                      .createUnsorted();
    }

    /**
     * The one PageManagerBuilder is reused, so file size and page size stay fixed while only the
     * file name and page mode change for each of the six files.
     */
    protected PageManager[] initPageManagers(DiskDirectory theStatsDir, Metadata theIndexOptions) throws IOException {
        long aFileSize = DiskOptions.fileSize(theIndexOptions);
        int aPageSize = DiskOptions.pageSize(theIndexOptions);
        String aFileName = theIndexOptions.get(DiskOptions.STATS_FILENAME);

        PageManagerBuilder aBuilder = new PageManagerBuilder().fileSize(aFileSize).pageSize(aPageSize);

        // Slots 0/1 are the set keys and values, 2/3 the object-count keys and values, and 4/5 the
        // subject keys and values.
        PageManager[] aPageManagers = new PageManager[6];
        try {
            aPageManagers[0] = aBuilder.fileName(aFileName + "_cs_keys").multiPage().build(theStatsDir);
            aPageManagers[1] = aBuilder.fileName(aFileName + "_cs_values").singlePage().build(theStatsDir);
            aPageManagers[2] = aBuilder.fileName(aFileName + "_obj_keys").multiPage().build(theStatsDir);
            aPageManagers[3] = aBuilder.fileName(aFileName + "_obj_values").singlePage().build(theStatsDir);
            aPageManagers[4] = aBuilder.fileName(aFileName + "_subj_keys").multiPage().build(theStatsDir);
            aPageManagers[5] = aBuilder.fileName(aFileName + "_subj_values").singlePage().build(theStatsDir);
        }
        catch (IOException e) {
            // Closes the managers opened before the failure and rethrows the original exception.
            AutoCloser.closeSuppressedBy(e, aPageManagers);
            throw e;
        }

        //there has to be 2 pages created
        for (int i = 0; i < aPageManagers.length; i+=2) {
            if (aPageManagers[i].size() < 2) {
                aPageManagers[i].newPage();
                aPageManagers[i].newPage();
            }
        }

        return aPageManagers;
    }

    /**
     * A null file is skipped and any IOException from flush or close is swallowed, so cleanup in a
     * finally block never masks the main exception.
     */
    protected void flushAndClose(IOFile theFile) {
        try {
            if (theFile != null) {
                theFile.flush();
                theFile.close();
            }
        } catch (IOException e) {
            //ignore
        }
    }
}
