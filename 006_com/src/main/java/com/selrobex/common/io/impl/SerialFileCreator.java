package com.selrobex.common.io.impl;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file creator utility that applies an increasing seq_num extension for each file.
 * <br>
 * The next() method applies the next number extension, and getFiles() returns the
 * files in ascending numbered order.
 * <br>
 */
final class SerialFileCreator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SerialFileCreator.class);

	/**
	 * Used to check that the extension of the filename <br>
	 * i.e. name.seq_num contains only numbers.
	 */
	private static class NumberedExtension implements Predicate<String> {
		private final String filename;

		public NumberedExtension(final String filename) {
			this.filename = filename;
		}

		/**
		 * Quoting makes regex characters in the base name match literally. "data.12" matches,
		 * while "data.12.tmp" and "data." do not.
		 */
		public boolean apply(final String theFilename) {
			return theFilename.matches(Pattern.quote(filename) + "\\.\\d+");
		}
	}

	/**
	 * Determines which existing files are kept when the directory is read. <br>
	 */
	public enum DirectoryMode {
		/**
		 * CLEAR deletes every numbered file, KEEP_LAST keeps only the highest, KEEP_FIRSTS_ORDERED
		 * keeps the gapless run from 0, and KEEP_ALL deletes nothing.
		 */
		CLEAR,
		KEEP_LAST,
		KEEP_FIRSTS_ORDERED,
		KEEP_ALL
	}

	/**
	 * Contains directory to write/read from
	 */
	private final Directory mDirectory;

	/**
	 * The filename to prepend to the increasing numbers.
	 */
	private final String mFilename;

	/**
	 * The current file counter
	 */
	private long mCurrentID;

	/**
	 * The mode files are opened with.
	 */
	private final IOFile.Mode mFileMode;
	
	/**
	 * The file size the {@link SerialFileCreator} should create new files with.
	 */
	private final long mFilesize;

	/**
	 * Creates a new file creator based on the given directory and filename.
	 * @param theDirectory the directory containing the associated files.
	 * @param theFilename the base name of the files.
	 * @param theMode the mode to be used when initializing the files.
	 * @param theFileMode the mode to be used when opening the files.
	 * @param theFilesize the size of the files
	 */
	public SerialFileCreator(final Directory theDirectory, final String theFilename, final DirectoryMode theMode, final IOFile.Mode theFileMode, final long theFilesize) throws IOException {
		mDirectory = theDirectory;
		mFilename = theFilename;
		mFileMode = theFileMode;
		mFilesize = theFilesize;
		// This holds the highest kept ID, or -1 when none are kept, so the first call to next
		// creates ID 0.
		mCurrentID = readDirectory(theMode);
	}

	/**
	 * Gets the current file to be used, if none exist then
     * calls this.next and returns that.
	 */
	public IOFile current() throws IOException {
		// A negative ID means that no file exists yet.
		if (mCurrentID < 0) {
			return next();
		}
		else {
			return get(mCurrentID);
		}
	}
	
	/**
	 * Attempts to delete the file identified by the given ID.
	 * @param theID the id of the file
	 * @return {@code true} if the delete was successful; {@code false} otherwise.
	 */
	public boolean delete(final long theID) throws IOException {
		return mDirectory.deleteFile(toFilename(theID));
	}

	/**
	 * Gets the file associated with the given ID.
	 * @param theID the id
	 * @return {@link #mDirectory}'s file
	 */
	public IOFile get(final long theID) throws IOException {
		return mDirectory.getFile(toFilename(theID), mFileMode, mFilesize);
	}

	/**
	 * Creates the next file in the sequence.  An increasing sequence
     * number is appended to the filename and if this file already exists
     * then remove it. Then return the current file in the sequence.
	 */
	public synchronized IOFile next() throws IOException {
		// The ID is incremented first, so after files 0 and 1, next creates name.2. A leftover
		// file with that name is deleted so the new file starts empty. This method is synchronized
		// so that concurrent callers never get the same ID.
		final String next = toFilename(++mCurrentID);

		if (mDirectory.fileExists(next)) {
			mDirectory.deleteFile(next);
		}

		return current();
	}

	/**
	 * Get all the files contained in sorted order.
	 */
	public IOFile[] getFiles() throws IOException {
		final List<String> filenames = filenames();
		final IOFile[] files = new IOFile[filenames.size()];
		for (int i = 0; i < files.length; i++) {
			files[i] = mDirectory.getFile(filenames.get(i), mFileMode, mFilesize);
		}

		// The sort is numeric, not textual, so .2 comes before .10.
		Arrays.sort(files, NUMBERED_EXTENSION_COMP);

		return files;
	}

	/**
	 * Reload the directory information.
	 */
	public void reload(final DirectoryMode theMode) throws IOException {
		mCurrentID = readDirectory(theMode);
	}

	private List<String> filenames() throws IOException {
		final Predicate<String> predicate = new NumberedExtension(mFilename);

		final List<String> files = Lists.newArrayList();
		for (String aFile : mDirectory.getFilenames()) {
			if (predicate.apply(aFile)) {
				files.add(aFile);
			}
		}

		Collections.sort(files, NUMBERED_EXTENSION_COMP_STRING);

		return files;
	}

	private String toFilename(final long theID) {
		return mFilename + "." + theID;
	}

	private static long toID(final String theFilename) {
		// Only names that passed NumberedExtension reach this method, so the suffix is all digits.
		// A suffix beyond the long range throws NumberFormatException.
		return Long.parseLong(theFilename.substring(theFilename.lastIndexOf('.') + 1));
	}

	/**
	 * Returns the ID that next continues from, or -1 when no files remain.
	 */
	private long readDirectory(final DirectoryMode theMode) throws IOException {
		final List<String> files = filenames();
		
		LOGGER.debug("Found " + files.size() + " valid serial files in " + mDirectory);
		
		if (files.size() == 0) {
			return -1;
		}

		switch (theMode) {
			case CLEAR:
				delete(files);
				break;
			case KEEP_LAST:
				delete(files.subList(0, files.size() - 1));

				// The highest ID is returned, so numbering continues after the kept file.
				return toID(files.get(files.size() - 1));
			case KEEP_FIRSTS_ORDERED:
				// keep the leading files numbered 0, 1, 2, ... without gaps
				int i = 0;
				// For example, files .0, .1, .3 and .4 keep .0 and .1, delete .3 and .4, and
				// return 1. Without .0, every file is deleted.
				while (i < files.size() && toID(files.get(i)) == i) {
					++i;
				}

				delete(files.subList(i, files.size()));

				if (i > 0) {
					return i - 1;	
				}

				break;
			case KEEP_ALL:
				return toID(files.get(files.size() - 1));
		}

		return -1;
	}

	private void delete(final Collection<String> theFiles) throws IOException {
		LOGGER.debug("Deleting " + theFiles.size() + " serial files from " + mDirectory);
		for (String file : theFiles) {
			// The first failed delete stops the loop, and the files after it remain.
			if (!mDirectory.deleteFile(file)) {
				throw new IOException("Unable to delete " + file);
			}
		}
	}

	private static final Comparator<IOFile> NUMBERED_EXTENSION_COMP = new Comparator<IOFile>() {
		public int compare(final IOFile f1, final IOFile f2) {
			return Longs.compare(getID(f1), getID(f2));
		}
	};

	private static final Comparator<String> NUMBERED_EXTENSION_COMP_STRING = new Comparator<String>() {
		public int compare(final String f1, final String f2) {
			return Longs.compare(toID(f1), toID(f2));
		}
	};

	public static long getID(final IOFile f) {
		return toID(f.getName());
	}

	public String toString(){
		return mDirectory + File.separator + mFilename + ".N";
	}
}
