package com.selrobex.common.io.impl;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates files which are named sequentially using ascending numbers.
 */
final class SerialFileCreator {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SerialFileCreator.class);

	/**
	 * The directory being used
	 */
	private final DiskDirectory mDirectory;

	/**
	 * The format for generating new filenames
	 */
	private final String mFilename;

	/**
	 * The current file index
	 */
	private final AtomicLong mCurrentID;

	private final IOFile.Mode mFileMode;

	/**
	 * Create a new creator which will create filenames of the desired name in the given directory whose extension will be
	 * a number.  The directory is read according to the given mode, discovering the most recent filename.
	 *
	 * @param theDirectory the directory the files are located in
	 * @param theFilename  the name of the file to create
	 * @param theMode      the mode the serial file creator should read the directory
	 * @param theFileMode  the mode used to open the files
	 * @throws java.io.IOException if there is a problem loading the serial file creator
	 */
	public SerialFileCreator(DiskDirectory theDirectory, String theFilename, DirectoryMode theMode, IOFile.Mode theFileMode) throws IOException {
		mDirectory = theDirectory;
		mFilename = theFilename;
		mFileMode = theFileMode;
		// mCurrentID is -1 while no numbered file is tracked. readDirectory may delete files
		// before the counter is set.
		mCurrentID = new AtomicLong(readDirectory(theMode));
	}

	/**
	 * Return the directory in which we're creating files
	 *
	 * @return the directory
	 */
	public DiskDirectory getDirectory() {
		return mDirectory;
	}

	/**
	 * Gets the most recently created file.  If no file has been created yet, the file with id 0 is used, removing any
	 * existing file with that name.
	 *
	 * @return the current file
	 * @throws java.io.IOException
	 */
	@VisibleForTesting
	public IOFile current() throws IOException {
		// compareAndSet lets exactly one caller move -1 to 0 and clear a stale file 0; later calls
		// only read the id.
		if (mCurrentID.compareAndSet(-1, 0)) {
			mDirectory.deleteFileIfExists(toFilename(0));
		}

		return get(mCurrentID.get());
	}

	/**
	 * Delete the file matching the given id
	 *
	 * @param theID the id
	 * @throws java.io.IOException if there is an io error
	 */
	public void delete(long theID) throws IOException {
		mDirectory.deleteFile(toFilename(theID));
	}

	/**
	 * Return the file matching the given id
	 *
	 * @param theID the id
	 * @return the matching file
	 * @throws java.io.IOException if there is an io error
	 */
	public DiskFile get(long theID) throws IOException {
		return mDirectory.getFile(toFilename(theID), mFileMode);
	}

	/**
	 * Return the next file.  The file will not exist yet.
	 *
	 * @return the next file
	 * @throws java.io.IOException if there is a problem generating the filename
	 */
	public DiskFile next() throws IOException {
		// incrementAndGet hands each caller a distinct id. From the -1 state the first call yields
		// 0.
		long aNextID = mCurrentID.incrementAndGet();

		String aNext = toFilename(aNextID);

		// Ensure it does not exist
		mDirectory.deleteFileIfExists(aNext);

		return get(aNextID);
	}

	/**
	 * Return all of the numbered files matching this file's basename
	 *
	 * @return all numbered files
	 */
	public DiskFile[] getFiles() throws IOException {
		List<String> aFilenames = filenames();

		DiskFile[] aReturn = new DiskFile[aFilenames.size()];
		for (int i = 0; i < aReturn.length; i++) {
			aReturn[i] = mDirectory.getFile(aFilenames.get(i), mFileMode);
		}

		// Files are sorted by numeric extension, so "name.10" follows "name.9" rather than
		// preceding it as string order would.
		Arrays.sort(aReturn, NUMBERED_EXTENSION_COMP);

		return aReturn;
	}

	/**
	 * Replaces the counter with the id found by readDirectory and applies the mode's deletions
	 * again.
	 */
	public void reload(DirectoryMode theMode) throws IOException {
		mCurrentID.set(readDirectory(theMode));
	}

	private List<String> filenames() throws IOException {
		Predicate<String> aFilenameCheck = new NumberedExtension(mFilename);

		// The numeric sort here is what lets readDirectory treat the last entry as the highest id.
		return mDirectory.getFileNames()
				   .stream()
				   .filter(aFilenameCheck)
				   .sorted(NUMBERED_EXTENSION_COMP_STRING)
				   .collect(Collectors.toList());

	}

	private String toFilename(long theID) {
		return mFilename + "." + theID;
	}

	private static long toID(String theFilename) {
		// Takes the text after the last dot, so a base name containing dots still parses. Digits
		// beyond long range throw NumberFormatException.
		return Long.parseLong(theFilename.substring(theFilename.lastIndexOf('.') + 1));
	}

	private long readDirectory(DirectoryMode theMode) throws IOException {
		List<String> files = filenames();

		LOGGER.debug("Found " + files.size() + " valid serial files in " + mDirectory);

		// -1 means there is no current file; current() and next() both start from 0 in that case.
		if (files.size() == 0) {
			return -1;
		}

		switch (theMode) {
			case CLEAR: {
				delete(files);
				break;
			}
			case KEEP_LAST: {
				// Delete all but the most recent
				delete(files.subList(0, files.size() - 1));

				// the last is the current
				return toID(files.get(files.size() - 1));
			}
			// e.g. with ids 0,1,2,5,6, i stops at 3, files 5 and 6 are deleted and 2 is returned.
			// If the lowest id is not 0, every file is deleted and -1 is returned.
			case KEEP_FIRSTS_ORDERED: {
				// keep the leading files whose id matches their position, delete the rest
				int i = 0;
				while (i < files.size() && toID(files.get(i)) == i) {
					i++;
				}

				delete(files.subList(i, files.size()));

				if (i > 0) {
					return i - 1;
				}

				break;
			}
			// Nothing is deleted, so gaps in the sequence remain. The counter resumes after the
			// highest id.
			case KEEP_ALL: {
				return toID(files.get(files.size() - 1));
			}
			default: {
				break;
			}
		}

		return -1;
	}

	private void delete(Collection<String> theFiles) throws IOException {
		LOGGER.debug("Deleting " + theFiles.size() + " serial files from " + mDirectory);
		for (String file : theFiles) {
			mDirectory.deleteFile(file);
		}
	}

	/**
	 * Throws if the name has no numeric extension.
	 */
	public static long getID(IOFile f) {
		return toID(f.getName());
	}

	@Override
	public String toString() {
		// N stands for the numeric id.
		return mDirectory + File.separator + mFilename + ".N";
	}

	/**
	 * An enum which describes the ways the directory can be reloaded.
	 */
	public enum DirectoryMode {
		/**
		 * Should clear all currently accumulated log files
		 */
		CLEAR,

		/**
		 * Should only keep the last file in known state, remove others
		 */
		KEEP_LAST,

		/**
		 * When checking, it will keep only the first files where the #i file matches its position in the directory, other files after this condition will not be kept.
		 */
		KEEP_FIRSTS_ORDERED,

		/**
		 * Keep all files that satisfy the matching requirements.
		 */
		KEEP_ALL;
	}

	/**
	 * A predicate that checks if the filename matches a given name followed by a numeric extension.
	 */
	private static class NumberedExtension implements Predicate<String> {

		private final Pattern pattern;

		public NumberedExtension(String filename) {
			// Pattern.quote makes dots and other regex characters in the base name literal.
			// matches() requires the whole name to match, with at least one digit after the dot.
			this.pattern = Pattern.compile(Pattern.quote(filename) + "\\.\\d+");
		}

		@Override
		public boolean test(String theFilename) {
			return pattern.matcher(theFilename).matches();
		}
	}

	private static final Comparator<IOFile> NUMBERED_EXTENSION_COMP = new Comparator<IOFile>() {
		@Override
		public int compare(IOFile f1, IOFile f2) {
			return Longs.compare(getID(f1), getID(f2));
		}
	};

	private static final Comparator<String> NUMBERED_EXTENSION_COMP_STRING = new Comparator<String>() {
		@Override
		public int compare(String f1, String f2) {
			return Longs.compare(toID(f1), toID(f2));
		}
	};
}
