package com.selrobex.common.io.impl;

import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;

import java.io.IOException;

/**
 * <p>Abstract implementation of a paged file, holding the file header layout and page bookkeeping
 * shared by the paged file implementations.</p>
 *
 */
public abstract class AbstractPagedFile implements PagedFile {

	/**
	 * Magic number to validate a file is infact a good page file
	 */
	protected static final int MAGIC_NUMBER = 91901190;
	
	/**
	 * The number of bytes used for the header
	 */
	public static final int HEADER_SIZE = 8;
	
	/**
	 * The position offset of the magic number.
	 */
	protected static final int MAGIC_NUMBER_POS = 0;

	/**
	 * The position offset that records the number of pages in the file.
	 */
	protected static final int N_PAGES_POS = 4;
	
	/**
	 * A reference back to the PageManager which manages this file
	 */
	protected final PageManager mManager;

	/**
	 * The assigned id of this file.
	 */
	protected final int mID;

	/**
	 * The number of pages currently stored in this file.
	 */
	protected int mNumberOfPages;

	/**
	 * Creates a new instance of AbstractPagedFile
	 *
	 * @param theManager The PageManager that manages this file
	 * @param theID The id of this file
	 */
	public AbstractPagedFile(PageManager theManager, int theID) {
		mManager = theManager;
		mID = theID;
	}

	@Override
	public final int getID() {
		return mID;
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public final int getPageSize() {
		return getManager().getPageSize();
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public final PageManager getManager() {
		return mManager;
	}

	/**
	 * Returns the id of a page on this file, computed from the id of this file and the given page number.
	 *
	 * @param thePageNumber The page number to resolve the id of.
	 * @return The id.
	 */
	protected final long getPageID(int thePageNumber) {
		return mID * mManager.getMaxNumberPagesPerFile() + thePageNumber;
	}

	/**
	 * Returns the offset of the page relative to the start of this file
	 *
	 * @param thePageID The page number within this file
	 * @return The byte offset of the page, after the file header
	 */
	protected final long getPosition(int thePageID) {
		// Widening to long before multiplying keeps offsets past 2 GiB correct. Pages start after
		// the 8-byte header (magic number at 0, page count at 4). For example, page 3 with a
		// 4096-byte page size starts at 3 * 4096 + 8 = 12296.
		return ((long) thePageID * getPageSize()) + HEADER_SIZE;
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public final int getNumberOfPages() {
		return mNumberOfPages;
	}

	/**
	 * Increments the number of pages that this file contains.  The total number of pages stored
	 * in this file is returned and available via {@link #getNumberOfPages}
	 *
	 * @return The current page number
	 * @throws IOException If there is a problem storing the data.
	 */
	protected final synchronized int incrementSize() throws IOException {
		// Returns the number of the new page, which is the value before the increment.
		// Synchronization gives concurrent callers distinct numbers.
		int pageID = mNumberOfPages++;

		// This check only runs with assertions enabled. Otherwise the count can pass the per-file
		// maximum.
		assert mNumberOfPages <= mManager.getMaxNumberPagesPerFile() : "Invalid page number: " + mNumberOfPages + " > " + mManager.getMaxNumberPagesPerFile();

		return pageID;
	}
}
