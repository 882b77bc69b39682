/*
 * Builds fresh statistics for an index in a newly numbered directory next to the current one. It
 * opens the six page managers, wires three of them to tree builders and rebuilds the statistics
 * from the index. It then persists the trie, the object-count tree, and the property and object
 * statistics. Any failure is logged at debug level, and empty statistics with no location are
 * returned in its place.
 */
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

public class DiskCharacteristicSetsStatisticsBuilder extends DiskCharacteristicSetsManager implements SelectivityStatistics.Builder {

    @Override
    public DiskCharacteristicSetsStatistics build(Index theIndex, Optional<PrintStream> theOutput) throws IndexException {
        try {
            // The number is one past the current directory's, so an old directory stays intact
            // until doStatsCleanup removes it.
            DiskDirectory aStatsDir = getNewStatsDirectory(theIndex);
            PageManager[] aPageManagers = initPageManagers(aStatsDir, theIndex.getOptions());

            DiskCharacteristicSetsStatistics aStats = createEmptyStats(theIndex, aStatsDir);
            DiskCharacteristicSets aDiskCharSets = aStats.getCharacteristicSets();
            aStats.setPageManagers(aPageManagers);

            // Managers 0/1, 2/3 and 4/5 back the set, object-count and subject trees. The set
            // compressor is an inner instance, so sets it decodes see this instance's object-count
            // tree, and subject pairs are ordered by IntLongPairComparator.
            aDiskCharSets.setTreeBuilders(createTreeBuilder(aPageManagers[0], aPageManagers[1], aDiskCharSets.new DiskCharacteristicSetCompressor(), theIndex, aStatsDir),
                                          createTreeBuilder(aPageManagers[2], aPageManagers[3], new ObjectCountCompressor(), theIndex, aStatsDir),
                                          createTreeBuilder(aPageManagers[4], aPageManagers[5], new CharSetSubjectCompressor(), new IntLongPairComparator(), theIndex, aStatsDir),
                                          null);

            try {
                // rebuild fills the builders; persist then builds the remaining trees and writes
                // the files.
                aStats.rebuild(theOutput);
                persist(aStats, aStatsDir);
            } finally {
                //save space
                aPageManagers[4].clear();
                aPageManagers[5].clear();
            }

            return aStats;
        } catch (Exception e) {
            // Every exception, including IndexException, ends here, so callers never see a build
            // failure.
            LOGGER.debug("Error computing the selectivity statistics", e);
        }

        return createEmptyStats(theIndex);
    }

    /**
     * Example: the current location statistics.2 yields suffix "2" and the new directory
     * statistics.3. No current statistics, or a name without a period after position 0, leads
     * through "-1" or the default to statistics.0. A non-numeric suffix logs a warning and also
     * gives statistics.0.
     */
    private DiskDirectory getNewStatsDirectory(Index theIndex) throws IOException {
        DiskStatistics aCurrentStats = (DiskStatistics) theIndex.getStatistics();
        int aStatsCount = 0;

        if (aCurrentStats != null && aCurrentStats.getLocation() != null) {
            String aDirName = aCurrentStats.getLocation().getRootDir().getName();
            int aPeriodPos = -1;
            //the main statistics directory has the postfix 0, 
            //the next will be created with postfix 1
            String aCurrCount = (aPeriodPos = aDirName.lastIndexOf('.')) > 0 ?
                                aDirName.substring(aPeriodPos + 1) : "-1";

            try {
                aStatsCount = Integer.valueOf(aCurrCount) + 1;
            } catch (NumberFormatException e) {
                LOGGER.warn("This name for a statistics directory is probably invalid: " + aDirName);
            }
        }

        // The new directory is created under the index root with channel-backed files.
        return new DiskDirectory(new File(((DiskDirectory)theIndex.getLocation()).getRootDir(),
                                                           DiskCharacteristicSetsStatistics.getStatisticsDirName(aStatsCount)), 
                                                           new ChannelFile.Factory());
    }

    /**
     * The trie goes first, because finish also builds the object-count tree. Property and object
     * statistics are then written back-to-back into one file, in that order. Page managers are
     * flushed last. IndexException is logged and propagates as an IOException. Both files are
     * always flushed and closed.
     */
    private void persist(DiskCharacteristicSetsStatistics theStats, DiskDirectory theStatsDir) throws IOException {
        IOFile aTrieFile = null;
        IOFile aGlobalStatsFile = null;

        try {
            aTrieFile = theStatsDir.getFile(TRIE_STRUCTURE_FILE_NAME, IOFile.Mode.READ_WRITE);
            theStats.getCharacteristicSets().finish(aTrieFile);

            aGlobalStatsFile = theStatsDir.getFile(GLOBAL_STATS_FILE_NAME, IOFile.Mode.READ_WRITE);
            theStats.getPropertyStatistics().write(aGlobalStatsFile);
            theStats.getObjectStatistics().write(aGlobalStatsFile);

            theStats.flush();

        } catch (IndexException e) {
            LOGGER.error("Statistics are invalid when persisted", e);
            throw new IOException("Statistics are invalid when persisted", e);
        } finally {
            flushAndClose(aTrieFile);
            flushAndClose(aGlobalStatsFile);
        }

    }
}
