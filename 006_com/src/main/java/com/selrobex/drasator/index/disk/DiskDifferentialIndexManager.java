/*
 * Manages a differential index kept as a B+ tree forest in a subdirectory of a disk directory. The
 * constructor either opens the existing forest there or creates a cleared one. The
 * createCollection, flush and close methods delegate to that forest. createCollection and close
 * wrap an IOException in IndexException, while flush lets it propagate.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.DifferentialIndexManager;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.NaryIndexType;
import com.selrobex.drasator.index.disk.btree.BPlusForest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class DiskDifferentialIndexManager implements DifferentialIndexManager {

	private final BPlusForest mForest;

	public DiskDifferentialIndexManager(final DiskDirectory mDir, final boolean theClear) throws IOException {
		// The subdirectory name comes from the option's default value, not from any configured
		// value.
		File aDiffLocation = new File(mDir.getRootDir(), DiskOptions.DIFF_FILENAME.getDefaultValue());

		// an existing diff location is required unless it is to be cleared
		if (!aDiffLocation.exists() && !theClear) {
			// When theClear is true, a missing location is allowed, because a cleared forest is
			// created there.
			throw new FileNotFoundException("File not found: " + aDiffLocation.getAbsolutePath());
		}

		DiskDirectory aDiffDirectory = new DiskDirectory(aDiffLocation, mDir.getFileFactory());

		// theClear picks between a cleared forest and the existing one.
		mForest = theClear ? BPlusForest.createClearForest(aDiffDirectory) : BPlusForest.createForest(aDiffDirectory);
	}

	public BPlusForest getForest() {
		return mForest;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public <T> IndexedCollection<T> createCollection(final IndexOrder theOrder, final NaryIndexType theType) throws IndexException {
		try {
			return mForest.<T>createTree(theOrder, theType);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public void flush() throws IOException {
		mForest.flush();
	}

	@Override
	public void close() throws IndexException {
		try {
			mForest.close();
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public String toString() {
		Directory mDir = mForest.getDirectory();
		// Takes the name of the parent of the forest's root directory; for example, a root of
		// /x/idx/diff gives "idx". Any other Directory type yields an empty name.
		String aIndexName = mDir instanceof DiskDirectory ? ((DiskDirectory) mDir).getRootDir().getParentFile().getName() : "";
		return "DiskDifferentialIndex(" + aIndexName + ")";
	}
}
