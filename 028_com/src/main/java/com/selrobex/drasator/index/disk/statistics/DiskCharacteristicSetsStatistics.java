package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.PageManager;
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

/**
 * <p>Statistics backed by a disk trie containing characteristic sets of an RDF graph.
 * 
 * In essence, this class will be used by the query optimizer to choose the
 * optimal join order for basic graph pattern queries.  No property paths are 
 * added to the trie; instead, only property sets. This 
 * is accomplished by using the {@link DiskCharacteristicSets} class.
 * </p>
 * 
 * <p>
 * Essentially, a 'characteristic set' is a set of properties that occur for a
 * subject.  A sample distribution of subject/properties is show below.
 * <hr>
 * <pre>
 * ------------------------
 * | Subject | Property   |
 * ------------------------
 * | S1      | P1, P2     |
 * | S2      | P1, P2     |
 * | S3      | P1, P2, P3 |
 * | S4      | P4         |
 * ------------------------
 * </pre>
 * <hr>
 * For this data, there are three characteristic sets in the data:
 * <pre>
 * C1 = {P1, P2} for subjects { S1, S2 }
 * C2 = {P1, P2, p3} for subject { S3 }
 * C3 = {P4} for subject  { S4 }
 * </pre>
 * These are additionally stored in a trie-like structure.
 * <br><br> 
 * What this class does:
 * <ol>
 * <li>Contains a disk trie of characteristic sets for the database.</li>
 * <li>Persists the structure of the trie.
 * </ol>
 * <br>
 * The naming/usage of some of the operation overriding the {@link AbstractCharacteristicSetStatistics}
 * may be a little confusing; 'add' in this case doesn't actually persist data to disk, 
 * per se; 'finish' does that.
 */
public class DiskCharacteristicSetsStatistics extends AbstractCharacteristicSetStatistics implements DiskStatistics, Flushable {
		
	/**
	 * Stays null for statistics created without files; close and flush then do nothing.
	 */
	private PageManager[] mPageManagers;
	private final DiskDirectory mLocation;
	
	/** Prefix of the statistics sub-directories within the index directory */
	static final String STATS_DIR = "statistics";
	
	/**
	 * Package-private: instances come only from the manager, builder and loader in this package.
	 */
	DiskCharacteristicSetsStatistics(final Index theIndex, final DiskCharacteristicSets theDiskCharSets, final PropertyStatistics thePropStats, final ObjectStatistics theObjectStats, final DiskDirectory theLocation) {
		super(theIndex);
		setCharacteristicSets(theDiskCharSets);
		setPropertyStatistics(thePropStats);
		setObjectStatistics(theObjectStats);
		mLocation = theLocation;
	}
	
	void setPageManagers(PageManager[] thePageManagers) {
		mPageManagers = thePageManagers;
	}
	
	/**
	 * Keeps this object's directory as the only statistics.* directory under the index and moves
	 * it to statistics.0.
	 */
	@Override
	public void cleanup() {
		doStatsCleanup(this);
	}
	
	@Override
	public void close() throws IOException {
		// The page managers are closed after the superclass has closed.
		super.close();
		if (mPageManagers != null) {
			for (PageManager aPageManager : mPageManagers) {
				aPageManager.close();
			}
		}
	}
	
	/**
	 * Flushes only the page managers. The trie structure and global stats files are written and
	 * closed separately in the builder's persist.
	 */
	@Override
	public void flush() throws IOException {
		if (mPageManagers != null) {
			for (PageManager aPageManager : mPageManagers) {
				aPageManager.flush();
			}
		}
	}
	
	@Override
	public DiskCharacteristicSets getCharacteristicSets() {
	  // The cast holds because every constructor path is given a DiskCharacteristicSets.
	  return (DiskCharacteristicSets) super.getCharacteristicSets();
	}
	
	/**
	 * Not used for this kind of statistics.
	 */
	@Override
	public void write(ByteWriter theWriter) throws IOException {}

	/**
	 * Not used for this kind of statistics.
	 */
	@Override
	public void read(ByteReader theReader) throws IOException {}
	
	@Override
	public DiskDirectory getLocation() {
		return mLocation;
	}
	
	/**
	 * {@link SelectivityStatistics.Factory} for the characteristic set statistics.
	 *
	 */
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
		public DiskCharacteristicSetsStatistics create(final Index theIndex) {
			return new DiskCharacteristicSetsManager().createEmptyStats(theIndex);
		}
	}
	
	/**
	 * Uses the directory of the statistics currently attached to the index. If there is none, the
	 * stats dir is null and the newest statistics.* directory is kept instead.
	 */
	static void doStatsCleanup(final Index theIndex) {
		final DiskStatistics theStats = (DiskStatistics) theIndex.getStatistics();
		final File aStatsDir = theStats == null || theStats.getLocation() == null ? null : theStats.getLocation().getRootDir();
		final File aIndexDir = theIndex.getLocation();
		doStatsCleanup(aStatsDir, aIndexDir);
	}
	
	/**
	 * The index directory is taken to be the parent of the stats dir, which is where
	 * getNewStatsDirectory creates it.
	 */
	static void doStatsCleanup(final DiskStatistics theStats) {
		if (theStats.getLocation() != null) {
			final File aStatsDir = theStats.getLocation().getRootDir();
			final File aIndexDir = aStatsDir.getParentFile();
			doStatsCleanup(aStatsDir, aIndexDir);
		}
	}
	
	/**
	 * Deletes every statistics.* directory under the index except the current one, then makes the
	 * current one statistics.0. Delete failures are ignored, so leftovers are tried again on the
	 * next cleanup.
	 */
	static void doStatsCleanup(File aCurrStatsDir, final File theIndexDir) {
		// check that the current statistics directory is indeed valid
		if (!isValidDir(aCurrStatsDir)) {
			// If the given directory is null or missing, falls back to the most recently modified
			// statistics.* directory, or to statistics.0 when there are none.
			aCurrStatsDir = getLastStatisticsDir(theIndexDir);
		}

		// check for other statistics directories to delete
		File[] aFiles = theIndexDir.listFiles(new StatsDirFileFilter());
		// listFiles returns null when theIndexDir is not a readable directory; that case is
		// treated as no directories.
		if (aFiles == null) {
			aFiles = new File[0];
		}
		for (File aStatsDir : aFiles) {
			if (!aStatsDir.equals(aCurrStatsDir)) {
				// we have a directory that is old, erase it
				try {
					FileUtils.deleteDirectory(aStatsDir);
				} 
				catch (IOException ex) {
					// ignore
				}
			}
		}

		
		// the current statistics always end up in the main statistics directory
		try {
			// don't do anything if the statistics directory is already current
			if (aCurrStatsDir.getName().equals(getMainStatisticsDirName())) {
				return;
			}
			
			File aMainDir = getMainStatisticsDir(theIndexDir);
			
			// attempt to rename that directory to the main one				
			if (!aCurrStatsDir.renameTo(aMainDir)) {
			  // otherwise let's start copying files from the directory to a new directory (across partitions)
				aMainDir.mkdir();
				for (File aStatsFile : aCurrStatsDir.listFiles()) {
					Files.move(aStatsFile, new File(aMainDir, aStatsFile.getName()));
				}
				
				// now delete the previous statistics directory
				FileUtils.deleteDirectory(aCurrStatsDir);
			}
		}
		catch (Exception ex) {
			// Failures here are logged and not rethrown, so load goes on with whatever is in
			// statistics.0.
			LOGGER.error("Couldn't cleanup the main statistics directory", ex);
		}
	}
	
	private static boolean isValidDir(File theDir) {
		return theDir != null && theDir.exists();
	}
	
	/**
	 * Picks the directory with the latest modification time. Directories with equal times share
	 * one map key, so only the last one listed among them is kept.
	 */
	private static File getLastStatisticsDir(final File theIndexDir) {
		try {
			// look for all of the stats dir possibilities
			final SortedMap<Long, File> aStatsDirMap = Maps.newTreeMap();
			File[] aFiles = theIndexDir.listFiles(new StatsDirFileFilter());
			if (aFiles != null) {
				for (File aStatsDir : aFiles) {
					aStatsDirMap.put(aStatsDir.lastModified(), aStatsDir);
				}
			}
			return aStatsDirMap.isEmpty() ? getMainStatisticsDir(theIndexDir) : aStatsDirMap.get(aStatsDirMap.lastKey());
		} catch (IOException ex) {
			throw new RuntimeException();
		}
	}
	
	/**
	 * statistics.0 is the directory the loader always opens.
	 */
	protected static File getMainStatisticsDir(final File theIndexDir) throws IOException {
		return new File(theIndexDir, getStatisticsDirName(0));
	}
	
	static String getMainStatisticsDirName() {
		return getStatisticsDirName(0);
	}
	
	/**
	 * For example, index 3 gives "statistics.3".
	 */
	static String getStatisticsDirName(final int index) {
		return STATS_DIR + "." + index;
	}
}
