/*
 * Disk-backed characteristic-set statistics that own the page managers behind their trees and
 * flush and close them. A nested factory supplies the loader, the builder and empty statistics.
 * Static cleanup routines keep a single statistics directory per index. They delete every other
 * directory the filter accepts, then move the survivor to the main name "statistics.0" by renaming
 * it or, if that fails, by moving its files one by one.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.util.SortedMap;

import org.apache.commons.io.FileUtils;

public class DiskCharacteristicSetsStatistics extends AbstractCharacteristicSetStatistics implements DiskStatistics, Flushable {

    /**
     * the managers to be closed when close() is called
     */
    private PageManager[] mPageManagers;

    /**
     * the folder where the statistics are stored
     */
    private final DiskDirectory mLocation;

    /**
     * Prefix of every statistics directory name; getStatisticsDirName appends a period and a
     * number.
     */
    final static String STATS_DIR = "statistics";

    /**
     * theLocation may be null, which is the case for statistics that were never persisted.
     */
    DiskCharacteristicSetsStatistics(Index theIndex,
                                     DiskCharacteristicSets theDiskCharSets,
                                     PropertyStatistics thePropStats,
                                     ObjectStatistics theObjectStats,
                                     DiskDirectory theLocation) {
        super(theIndex);
        setCharacteristicSets(theDiskCharSets);
        setPropertyStatistics(thePropStats);
        setObjectStatistics(theObjectStats);
        mLocation = theLocation;
    }

    /**
     * Ownership passes to this object, which flushes and closes the managers in flush and close.
     */
    void setPageManagers(PageManager[] thePageManagers) {
        mPageManagers = thePageManagers;
    }

    @Override
    public void cleanup() {
        doStatsCleanup(this);
    }
    
    @Override
    public void close() throws IOException {
        // The superclass closes first. Every page manager is closed even if an earlier close throws.
        try {
            super.close();
        }
        finally {
            if (mPageManagers != null) {
                closeFrom(mPageManagers, 0);
            }
        }
    }

    /**
     * Each close sits in a try whose finally closes the next manager. When several closes throw,
     * the exception from the last failing one propagates: if managers 1 and 4 fail, the caller
     * sees the failure of 4.
     */
    private static void closeFrom(PageManager[] thePageManagers, int theIndex) throws IOException {
        if (theIndex < thePageManagers.length) {
            try {
                thePageManagers[theIndex].close();
            }
            finally {
                closeFrom(thePageManagers, theIndex + 1);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        // Flushes in array order; the first failing flush stops the rest.
        if (mPageManagers != null) {
            for (PageManager aPageManager : mPageManagers) {
                aPageManager.flush();
            }
        }
    }

    @Override
    public DiskCharacteristicSets getCharacteristicSets() {
        // The cast holds because the constructor installs a DiskCharacteristicSets.
        return (DiskCharacteristicSets)super.getCharacteristicSets();
    }

    @Override
    public DiskDirectory getLocation() {
        return mLocation;
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
    }

    public static class Factory implements SelectivityStatistics.Factory {

        @Override
        public SelectivityStatistics.Loader loader() {
            return new DiskCharacteristicSetsStatisticsLoader();
        }

        @Override
        public SelectivityStatistics.Builder builder() {
            return new DiskCharacteristicSetsStatisticsBuilder();
        }

        @Override
        public DiskCharacteristicSetsStatistics create(Index theIndex) {
            // The created statistics have no directory, so nothing is persisted or cleaned up for
            // them.
            return new DiskCharacteristicSetsManager().createEmptyStats(theIndex);
        }
    }

    static void doStatsCleanup(Index theIndex) {
        // With no statistics or no location, the current directory is null and the later fallback
        // picks the newest statistics directory.
        DiskStatistics theStats = (DiskStatistics) theIndex.getStatistics();

        File aStatsDir = theStats == null || theStats.getLocation() == null ? null
                                          : theStats.getLocation().getRootDir();
        File aIndexDir = ((DiskDirectory)theIndex.getLocation()).getRootDir();

        doStatsCleanup(aStatsDir, aIndexDir);
    }

    static void doStatsCleanup(DiskStatistics theStats) {
        // The index directory is taken as the parent of the statistics directory.
        if (theStats.getLocation() != null) {
            File aStatsDir = theStats.getLocation().getRootDir();
            File aIndexDir = aStatsDir.getParentFile();

            doStatsCleanup(aStatsDir, aIndexDir);
        }
    }

    /**
     * Example: the index holds statistics.0 and statistics.1 and the current directory is
     * statistics.1. statistics.0 is deleted, then statistics.1 is renamed to statistics.0.
     */
    static void doStatsCleanup(File aCurrStatsDir, File theIndexDir) {
        if (!isValidDir(aCurrStatsDir)) {
            // A missing current directory is replaced by the most recently modified statistics
            // directory, or by the statistics.0 path when there is none.
            aCurrStatsDir = getLastStatisticsDir(theIndexDir);
        }

        File[] aFiles = theIndexDir.listFiles(new StatsDirFileFilter());
        // File.listFiles returns null when the path is not a directory or listing fails, so this
        // case deletes nothing.
        if (aFiles == null) {
            aFiles = new File[0];
        }

        for (File aStatsDir : aFiles) {
            if (!aStatsDir.equals(aCurrStatsDir)) {
                try {
                    // Deletion errors are ignored, so a directory that cannot be deleted simply
                    // stays.
                    FileUtils.deleteDirectory(aStatsDir);
                } catch (IOException e) {
                    //ignore exception
                }
            }
        }

        try {
            if (aCurrStatsDir.getName().equals(getMainStatisticsDirName())) {
                return;
            }

            File aMainDir = getMainStatisticsDir(theIndexDir);

            // The main directory was deleted just above, so the rename normally finds the target
            // name free; the file-by-file move runs only when renameTo returns false.
            if (!aCurrStatsDir.renameTo(aMainDir)) {
                aMainDir.mkdir();
                //move all files to the new main statistics directory, 
                //then delete the current statistics directory
                for (File aStatsFile : aCurrStatsDir.listFiles()) {
                    Files.move(aStatsFile, new File(aMainDir, aStatsFile.getName()));
                }

                FileUtils.deleteDirectory(aCurrStatsDir);
            }

        } catch (Exception e) {
            // Failures here are logged and not rethrown, so the caller continues with whatever
            // directory state is left.
            LOGGER.error("Couldn't cleanup the main statistics directory", e);
        }
    }

    private static boolean isValidDir(File theDir) {
        return theDir != null && theDir.exists();
    }

    private static File getLastStatisticsDir(File theIndexDir) {
        try {
            SortedMap<Long, File> aStatsDirMap = Maps.newTreeMap();

            File[] aFiles = theIndexDir.listFiles(new StatsDirFileFilter());

            if (aFiles != null) {
                for (File aStatsDir : aFiles) {
                    // Keyed by modification time; with equal times, the entry listed later
                    // replaces the earlier one.
                    aStatsDirMap.put(aStatsDir.lastModified(), aStatsDir);
                }
            }

            return aStatsDirMap.isEmpty() ? getMainStatisticsDir(theIndexDir) 
                                          : aStatsDirMap.get(aStatsDirMap.lastKey());

        } catch (IOException e) {
            // The IOException is replaced by an unchecked exception with no cause attached.
            throw new RuntimeException();
        }
    }

    protected static File getMainStatisticsDir(File theIndexDir) throws IOException {
        return new File(theIndexDir, getStatisticsDirName(0));
    }

    protected static DiskDirectory getMainStatisticsDir(DiskDirectory theIndexDir) throws IOException {
        // Wraps the statistics.0 path in a DiskDirectory that uses channel-backed files.
        return new DiskDirectory(getMainStatisticsDir(theIndexDir.getRootDir()), new ChannelFile.Factory());
    }

    static String getMainStatisticsDirName() {
        return getStatisticsDirName(0);
    }

    static String getStatisticsDirName(int index) {
        // For example, 3 gives "statistics.3".
        return STATS_DIR + '.' + index;
    }
}
