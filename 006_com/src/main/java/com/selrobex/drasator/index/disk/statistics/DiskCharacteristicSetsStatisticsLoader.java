/*
 * Loads disk-backed characteristic-set statistics for an index, falling back to empty statistics
 * when files are missing or reading fails. load first runs the statistics cleanup, then opens page
 * managers in the main statistics directory and hands them to doLoad. doLoad wires two B+ trees
 * over those managers and reads the trie and global statistics files. The page managers are not
 * closed here: whichever statistics object is returned, loaded or empty, receives them and manages
 * their lifecycle, while the files read during loading are flushed and closed before doLoad
 * returns.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.SizeFunctions;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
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

public final class DiskCharacteristicSetsStatisticsLoader extends DiskCharacteristicSetsManager implements SelectivityStatistics.Loader {

    @Override
    public DiskCharacteristicSetsStatistics load(final Index theIndex) throws IndexException {
        // Declared outside the try so the catch block can still attach page managers that were
        // opened before the failure.
        PageManager[] aPageManagers = null;
        try {
            DiskCharacteristicSetsStatistics.doStatsCleanup(theIndex);
            DiskDirectory aDir = DiskCharacteristicSetsStatistics.getMainStatisticsDir((DiskDirectory) theIndex.getLocation());
            aPageManagers = initPageManagers(aDir, theIndex.getOptions());
            return doLoad(aPageManagers, theIndex, aDir);
        } catch (IOException e) {
            LOGGER.error("Error loading statistics", e);
            DiskCharacteristicSetsStatistics aEmptyStats = createEmptyStats(theIndex);
            if (aPageManagers != null) {
                aEmptyStats.setPageManagers(aPageManagers);
            }
            return aEmptyStats;
        }
    }

    private DiskCharacteristicSetsStatistics doLoad(final PageManager[] aPageManagers, final Index theIndex, final DiskDirectory theDir) throws IOException {
        IOFile aTrieFile = null;
        IOFile aGlobalStatsFile = null;
        DiskCharacteristicSetsStatistics aStats = null;
        try {
            DiskCharacteristicSets aDiskCharSets = new DiskCharacteristicSets();
            PropertyStatistics aPropStats = new PropertyStatistics();
            ObjectStatistics aObjectStats = new ObjectStatistics(0.0, 0.0);
            // Page manager slots have fixed roles: slot 0 holds the key pages (pages 0 and 1) of
            // the main characteristic-set tree and slot 1 holds its data pages, while slots 2 and
            // 3 play the same roles for the object-count tree. Only the main tree is given a
            // cache.
            BPlusTree<AbstractCharacteristicSet> aMainTree = BPlusTreeFactory.factory(aDiskCharSets.new DiskCharacteristicSetCompressor(), NaturalOrderComparator.<AbstractCharacteristicSet>create())
                .cache(10485760L, SizeFunctions.constantSize(4096)).pages(aPageManagers[1]).keys(aPageManagers[0].getPage(0L), aPageManagers[0].getPage(1L)).build();
            BPlusTree<ObjectCount> aObjCountTree = BPlusTreeFactory.factory(new ObjectCountCompressor(), NaturalOrderComparator.<ObjectCount>create())
                .pages(aPageManagers[3]).keys(aPageManagers[2].getPage(0L), aPageManagers[2].getPage(1L)).build();
            aDiskCharSets.setTrees(aMainTree, aObjCountTree);

            // The trie structure file decides whether anything can be loaded; the global file is
            // optional, and without it the property and object statistics keep their initial empty
            // values.
            if (theDir.fileExists("stats.structure")) {
                aTrieFile = theDir.getFile("stats.structure", IOFile.Mode.READ_ONLY);
                if (theDir.fileExists("stats.global")) {
                    aGlobalStatsFile = theDir.getFile("stats.global", IOFile.Mode.READ_ONLY);
                    // Both readers consume the same file in sequence, so this order must match the
                    // order in which the global statistics were written.
                    aPropStats.read(aGlobalStatsFile);
                    aObjectStats.read(aGlobalStatsFile);
                }
                aStats = new DiskCharacteristicSetsStatistics(theIndex, aDiskCharSets.start(aTrieFile), aPropStats, aObjectStats, theDir);
            } else {
                LOGGER.warn("Statistics for database {} cannot be loaded due to missing files (probably need to be rebuilt)", theIndex.getName());
                aStats = createEmptyStats(theIndex);
            }

            //We cannot close the managers upon load, as they are
            //passed to the statistics object and the lifecycle is managed by it
            aStats.setPageManagers(aPageManagers);
        } finally {
            // Runs even when loading throws, so the file handles do not outlive this method; the
            // page managers are deliberately left open because the returned statistics own them.
            flushAndClose(aTrieFile);
            flushAndClose(aGlobalStatsFile);
        }
        return aStats;
    }
}
