package com.selrobex.common.io.impl;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;

import java.io.IOException;

/**
 * A paged file backed by an {@link IOFile}, whose header holds a magic number and the page count.
 */
final class PagedFileImpl extends AbstractPagedFile {

	/**
	 * The recorded file
	 */
	private final IOFile mFile;

	/**
	 * The factory used to create the pages of this file.
	 */
	private final Page.Factory mPageFactory;

	public PagedFileImpl(final IOFile theFile, final PageManager theManager, final Page.Factory thePageFactory, final int theID) throws IOException {
		super(theManager, theID);
		mFile = theFile;
		mPageFactory = thePageFactory;

		processHeader();
	}

	/**
	 * The header holds the magic int at offset 0 and the page count at offset 4. Without the magic
	 * int, the count starts at 0, and the header is written only on flush or close.
	 */
	private void processHeader() throws IOException {
		final int magicNumber = getFile().readInt(0);

		// header magic number
		if (magicNumber == 91901190) {
			// the page count can never be negative
			mNumberOfPages = getFile().readInt(4);

			// These checks run only with assertions enabled.
			assert mNumberOfPages >= 0;
			assert mNumberOfPages <= mManager.getMaxNumberPagesPerFile();
			assert mFile.length() > getPosition(mNumberOfPages-1);
		}
		else {
			// Reset the header information.
			clear();
		}
	}

	/**
	 * The header is written before the file is closed, so the page count survives reopening.
	 */
	public void close() throws IOException {
		writePageCount();

		mFile.close();
	}

	public Page getPage(final int thePageNumber) throws IOException {

		// Only numbers below the page count exist here. Pages are added only by newPage or repair.
		if (thePageNumber < mNumberOfPages) {
			return mPageFactory.create(this, getPosition(thePageNumber), getPageID(thePageNumber));
		}
		else {
			throw new PageNotFoundException(getPageID(thePageNumber));
		}
	}

	public Page newPage() throws IOException {
		// A full file adds no page; the manager then starts a new file.
		if (mNumberOfPages >= mManager.getMaxNumberPagesPerFile()) {
			return null;
		}
		final int pageNumber = incrementSize();
		return mPageFactory.create(this, getPosition(pageNumber), getPageID(pageNumber));
	}

	public void flush() throws IOException {
		writePageCount();

		mFile.flush();
	}

	public final IOFile getFile() {
		return mFile;
	}
	
	/**
	 * Reset the file to be empty by setting the page count to 0.
	 */
	public void clear() throws IOException {
		// TODO if clear is ever used in practice, then the free pages file should also be reset
		mNumberOfPages = 0;
	}

	private void writePageCount() throws IOException {
		// write out the magic number and the total number of pages
		mFile.writeInt(91901190, 0);
		mFile.writeInt(mNumberOfPages, 4);
	}

	/**
	 * The count is raised to cover theMaxPage and is never lowered. For example, a count of 10
	 * with theMaxPage 14 becomes 15. Returns whether the count changed.
	 */
	public boolean repair(final int theMaxPage) throws IOException {
		if (mNumberOfPages <= theMaxPage) {
			mNumberOfPages = theMaxPage + 1;
			flush();

			return true;
		}

		return false;
	}

	public String toString() {
		return mFile.toString();
	}
}
