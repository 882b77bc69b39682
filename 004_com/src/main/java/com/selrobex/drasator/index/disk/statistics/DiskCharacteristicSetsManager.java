package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.Files2;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.statistics.RestrictedCharacteristicSetCompressor;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.google.common.io.MoreFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * General utility functionality for maintaining on disk statistics for the index
 * </p>
 *
 */
class DiskCharacteristicSetsManager {

	public static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSetsManager.class);

	/**
	 * Accepts any directory whose name starts with "statistics": the main "statistics.0", every
	 * numbered generation, and any other directory with that prefix.
	 */
	public static DirectoryStream.Filter<Path> STATS_DIR_FILE_FILTER = new DirectoryStream.Filter<Path>() {
      @Override
      public boolean accept(final Path thePath) {
        return Files.isDirectory(thePath) && thePath.getFileName().toString().startsWith(STATS_DIR);
      }
    };

	/**
	 * Filename for the on-disk representation of the characteristic sets structure (trie)
	 */
	static final String TRIE_STRUCTURE_FILE_NAME = "stats.structure";

	/**
	 * Filename for the on-disk representation of the global (all characteristic sets)
	 * statistics
	 */
	static final String GLOBAL_STATS_FILE_NAME = "stats.global";

	/**
	 * Filename for the on-disk representation of the statistics directory
	 */
	static final String STATS_DIR = "statistics";

	/**
	 * The smallest power of two that is not below the compressor's upper bound for one serialized
	 * set, so one set fits in a page. For example, a bound of 3000 gives 4096, and a bound of 1 or
	 * less gives 1.
	 */
	static final int CHAR_SET_PAGE_SIZE;

	static {
		int aResult = 1;

		final int aThreshold = RestrictedCharacteristicSetCompressor.characteristicSetSizeUpperBound();

		while (aResult < aThreshold) {
			aResult <<= 1; // equivalent to aResult *= 2
		}

		CHAR_SET_PAGE_SIZE = aResult;
	}

	/**
	 * The location of the index
	 */
	private final Path mIndexDir;

	DiskCharacteristicSetsManager(final Path theIndexDir) {
		mIndexDir = theIndexDir;
	}

	/**
	 * Returns the index data directory location
	 *
	 * @return the index data directory location
	 */
	public Path getIndexLocation() {
		return mIndexDir;
	}

	/**
	 * Create a B+ tree using the given parameters and the statistics-specific
	 * parameters
	 *
	 * @param theKeyMgr, the memory manager for the keys
	 * @param theValueMgr, the memory manager for the values
	 * @param theCompressor, the compressor that is used for the values
	 * @param theComparator, the comparator used for ordering the keys
	 * @return a B+ tree builder ready which can be used for building an appropriate
	 *         B+ tree
	 * @throws java.io.IOException
	 */
	static <T> BPlusTree<T> createTreeBuilder(
	                                         final PageManager theKeyMgr,
	                                         final PageManager theValueMgr,
	                                         final SortedDataCompressor<T> theCompressor,
	                                         final Comparator<T> theComparator) throws IOException {
		return BPlusTreeFactory.factory()
				                   .comparator(theComparator)
		                       .compressor(theCompressor)
		                       .pages(theValueMgr)
		                       .keys(theKeyMgr, 0L, 1L)
		                       .buildNew();
	}

	/**
	 * Computes a new directory for storing the new statistics ensuring that no other
	 * old statistics exist in the same location so that they can be safely deleted
	 *
	 * @param theStatistics, the statistics
	 * @param theIndexDir, the index directory
	 * @return a new disk directory in which the updated statistics will be serialized
	 * @throws java.io.IOException
	 */
	static DiskDirectory getNewStatsDirectory(final SelectivityStatistics theStatistics, final Path theIndexDir) throws IOException {
		// Stays 0 (the main directory name) when there are no disk statistics, no location, or an
		// unparseable suffix.
		int aStatsCount = 0;

		if (theStatistics != null && theStatistics instanceof DiskStatistics) {
			final DiskDirectory aStatsDir = ((DiskStatistics) theStatistics).getLocation();

			if (aStatsDir != null) {
				final String aDirName = aStatsDir.getRootDir().getFileName().toString();

				// The suffix after the last period is the current generation, so "statistics.3"
				// yields 4. With no period, or one at index 0, the suffix becomes "-1", which
				// yields 0.
				final int aPeriodPos = aDirName.lastIndexOf('.');

				final String aCurrCount = aPeriodPos > 0 ? aDirName.substring(aPeriodPos + 1) : "-1";

				try {
					aStatsCount = Integer.valueOf(aCurrCount) + 1;
				} catch(NumberFormatException e) {
					LOGGER.warn("This name for a statistics directory is probably invalid: " + aDirName);
				}
			}
		}

		return new DiskDirectory(new File(theIndexDir.toFile(),
				                             getStatisticsDirName(aStatsCount)).toPath(),
				                        new ChannelFile.Factory());
	}

	/**
	 * Tries to persist and close the disk file
	 *
	 * @param theFile, the disk file
	 */
	static void persistAndClose(IOFile theFile) {
		// Failures are logged rather than thrown, so callers in a finally block still close their
		// remaining files. The file is persisted before it is closed.
		try {
			if (theFile != null) {
				try {
					theFile.persist();
				}
				finally {
					theFile.close();
				}
			}
		}
		catch (IOException e) {
			LOGGER.warn("Error persisting and closing " + theFile.getName(), e);
		}
	}

	/**
	 * <p>
	 * Does a cleanup of the statistics dir s.t. only one directory of statistics exists
	 * </p>
 	 *
 	 * @param theStatistics, the currently written statistics entity
	 * @param theIndexDir, the index directory
	 */
	static void doStatsCleanup(final SelectivityStatistics theStatistics, final Path theIndexDir) {
		Path aStatsDir = theStatistics != null && theStatistics instanceof DiskStatistics
		                 && ((DiskStatistics) theStatistics).getLocation() != null ?
										  ((DiskStatistics) theStatistics).getLocation().getRootDir() :
		                 null;

		doStatsCleanup(aStatsDir, theIndexDir);
	}

	/**
	 * @param theStats
	 * @see #doStatsCleanup(SelectivityStatistics, java.nio.file.Path)
	 */
	static void doStatsCleanup(DiskStatistics theStats) {
		if (theStats.getLocation() != null) {
			final Path aStatsDir = theStats.getLocation().getRootDir();
			final Path aIndexDir = aStatsDir.getParent();
			doStatsCleanup(aStatsDir, aIndexDir);
		}
	}

	/**
	 * Delete all but one statistics directories in the given index directory. If the
	 * statistics directory which is going to be kept is not the one with the default
	 * name, then this method makes the modifications required to rename the kept
	 * directory accordingly.
	 *
	 * @param theCurrStatsDir, the kept statistics directory
	 * @param theIndexDir, the root index data directory
	 */
	static void doStatsCleanup(Path theCurrStatsDir, final Path theIndexDir) {
		try {
			// If the directory to keep is null or no longer exists, the most recently modified
			// statistics directory is kept instead, or the main directory path if there is none.
			if (!isValidDir(theCurrStatsDir)) {
				theCurrStatsDir = getLastStatisticsDir(theIndexDir);
			}

			final List<Path> aFiles = Files2.listFiles(theIndexDir, STATS_DIR_FILE_FILTER);

			// Every other matching directory is deleted, including the main one when it is not
			// kept. A failed deletion is logged and the loop continues.
			for (Path aStatsDir : aFiles) {
				if (!aStatsDir.equals(theCurrStatsDir)) {
					try {
						Files2.deleteRecursively(aStatsDir);
					} catch (IOException e) {
						LOGGER.warn("Problems while removing directory {}", aStatsDir.toAbsolutePath(), e);
					}
				}
			}

			// The kept directory already has the main name, so nothing needs renaming.
			if (theCurrStatsDir.getFileName().toString().equals(getMainStatisticsDirName())) {
				return;
			}

			// The kept generation directory is renamed to "statistics.0", the name used by default
			// at start-up. The old main directory was removed by the loop above.
			final Path aMainDir = getMainStatisticsDir(theIndexDir);
			moveStatsDirectoryPersistently(theCurrStatsDir, aMainDir);
		}
		catch (IOException e) {
			LOGGER.error("Couldn't cleanup the main statistics directory", e);
		}
	}

	/**
	 * <p>
	 * Ensures that moving theCurrStatsDir to theMainDir is performed in a durable way
	 * such that after the end of this method the contents of the directory is persisted
	 * to the disk as well as the structure of the directory.
	 * </p>
	 *
	 * @param theCurrStatsDir, the currently used statistics dir
	 * @param theMainDir, the (currently non-existent) filename of the main statistics
	 *                    dir
	 * @throws java.io.IOException
	 */
	private static void moveStatsDirectoryPersistently(Path theCurrStatsDir, Path theMainDir) throws IOException {
		try {
			// An atomic rename is tried first. If that is unsupported, each entry is moved
			// durably, one at a time, and the emptied source is deleted. Either way the target
			// directory is persisted afterwards.
			Files.move(theCurrStatsDir, theMainDir, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			// To perform the rename persistently
			Files.createDirectories(theMainDir);
			final List<Path> aStatFiles = MoreFiles.listFiles(theCurrStatsDir);
			for (Path aStatsFile : aStatFiles) {
				// Each entry keeps its name relative to the old directory.
				final Path aNewStatsFile = theMainDir.resolve(theCurrStatsDir.relativize(aStatsFile));
				Files2.movePersistently(aStatsFile, aNewStatsFile);
			}

			Files2.deleteRecursively(theCurrStatsDir);
		}

		Files2.persist(theMainDir, true);
	}

	private static boolean isValidDir(final Path theDir) {
		return theDir != null && Files.exists(theDir);
	}

	/**
	 * Enumerates all files in theIndexDir and finds out the one with last modification
	 * date
	 *
	 * @param theIndexDir the index dir
	 * @return the directory of the last modified statistics (or the default statistics
	 *         dir if no other dir with statistics is found
	 * @throws java.io.IOException
	 */
	private static Path getLastStatisticsDir(final Path theIndexDir) throws IOException {
		Path aTheLastModifiedStatsDir = null;
		// Starting at Long.MIN_VALUE lets the first directory win. On equal times the earlier
		// listed directory stays.
		long aTheLastModified = Long.MIN_VALUE;

		List<Path> aFiles = Files2.listFiles(theIndexDir , STATS_DIR_FILE_FILTER);

		for (Path aStatsDir : aFiles) {
			final long aStatsDirLastModified = Files.getLastModifiedTime(aStatsDir).toMillis();

			if (aStatsDirLastModified > aTheLastModified) {
				aTheLastModifiedStatsDir = aStatsDir;
				aTheLastModified = aStatsDirLastModified;
			}
		}

		// With no statistics directory present, this returns the main directory path, which may
		// not exist.
		return aTheLastModifiedStatsDir == null ? getMainStatisticsDir(theIndexDir) :
		                                          aTheLastModifiedStatsDir;
	}

	/**
	 * Returns the main statistics directory (the one that is used by default during
	 * the database start-up).
	 *
	 * @param theIndexDir, the database index directory
	 * @return the main statistics dir
	 */
  static Path getMainStatisticsDir(final Path theIndexDir) {
    return theIndexDir.resolve(getStatisticsDirName(0));
  }

  /**
   * Returns the main statistics directory name (the one that is used by default during
   * the database start-up)
   *
   * @return the main statistics name
   */
  static String getMainStatisticsDirName() {
    return getStatisticsDirName(0);
  }

  /**
   * Returns the name of a statistics dir.
   *
   * @param i, the number of this statistics dir - 0 indicates the main statistics dir
   * @return the statistics dir name for the given i
   */
  static String getStatisticsDirName(final int i) {
    // For example, 0 gives "statistics.0" and 3 gives "statistics.3".
    return STATS_DIR + "." + i;
  }
}
