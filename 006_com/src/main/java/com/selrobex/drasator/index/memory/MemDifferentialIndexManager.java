/*
 * Creates the differential collections for a memory index, either as plain in-memory arrays or as
 * files in a diff subdirectory of the index directory. The constructor sets up that subdirectory
 * once, and each createCollection call then opens its file there. close releases the directory.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.DifferentialIndexManager;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.NaryIndexType;
import com.selrobex.drasator.index.disk.DiskOptions;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Differential index manager for the memory index. Without a directory the collections are plain in-memory arrays,
 * otherwise they are backed by files in the diff directory below the given one.
 */
public final class MemDifferentialIndexManager implements DifferentialIndexManager {

	private final DiskDirectory mDir;

	/**
	 * theEmpty true means a fresh start, so the files of an existing diff directory are deleted.
	 * False means the content must already exist, so a missing diff directory throws
	 * FileNotFoundException.
	 */
	public MemDifferentialIndexManager(DiskDirectory theDir, final boolean theEmpty) throws IOException {
		if (theDir == null) {
			mDir = null;
		}
		else {
      final File aDiffLocation = new File(theDir.getRootDir(), DiskOptions.DIFF_FILENAME.getDefaultValue());
			if (aDiffLocation.exists()) {
				if (theEmpty) {
					// delete files
					FileUtil.deleteFiles(aDiffLocation);
				}
			}
			else {
				if (!theEmpty) {
					throw new FileNotFoundException(aDiffLocation.getName());
				}
			}
			mDir = new DiskDirectory(aDiffLocation, theDir.getFileFactory());
		}
	}

	@Override
	public <T> IndexedCollection<T> createCollection(final IndexOrder theOrder, final NaryIndexType theType) throws IndexException {
		assert theType != NaryIndexType.BASE;

		final IOFile mFile;
		try {
			if (mDir == null) {
				return MemIndexUtils.createArray(theOrder);
			}

			// The file name packs both ordinals, the order in two digits and then the type. For
			// example, order 3 and type 1 give index.031.
			final String aFileName = String.format("index.%02d%d", theOrder.ordinal(), theType.ordinal());
			mFile = mDir.getFile(aFileName, IOFile.Mode.READ_WRITE);

			return MemIndexUtils.createArray(mFile, theOrder);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IndexException {
		try {
			if (mDir != null) {
				mDir.close();
			}
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public String toString() {
		// Gives the name of the directory that holds the diff directory, or an empty name when the
		// collections live in memory.
		String aIndexName = mDir == null ? "" : mDir.getRootDir().getParentFile().getName();
		return "MemDifferentialIndex(" + aIndexName + ")";
	}
}
