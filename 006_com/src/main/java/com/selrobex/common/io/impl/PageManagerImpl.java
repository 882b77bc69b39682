package com.selrobex.common.io.impl;

import com.carrotsearch.hppc.LongOpenHashSet;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.FlushableByteWriter;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.PagedFileFactory;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps global page IDs onto a list of paged files, each holding at most mMaxNumberPagesPerFile
 * pages, so a file's position in mFiles is also its file ID. Freed page IDs are kept in a set and
 * persisted as a chain of pages that starts at the last page of the last file.
 */
final class PageManagerImpl implements PageManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(PageManagerImpl.class);

	// Encoded with a few more bytes...
	private static final long BEGIN_VALUE = Integer.MIN_VALUE;

	/**
	 * Marks the end of the stored free list. Free IDs are never negative and links are stored as
	 * -id - 2, which is at most -2, so -1 cannot be mistaken for either.
	 */
	private static final long END_VALUE = -1;

	/**
	 * Minimum allowed page size
	 */
	private static final int RESERVED_SIZE = 16;

	private final int mPageSize;

	private final long mMaxFilesize;

	private final int mMaxNumberPagesPerFile;

	private final Page.Factory mPageFactory;

	private final SerialFileCreator mFileCreator;

	private final List<PagedFile> mFiles;

	private final LongOpenHashSet mFreePages;

	private final ReentrantLock mFreePagesLock;

	private final PagedFileFactory mPagedFileFactory;

	/**
	 * Controls whether free pages should not be listed.
	 */
	private boolean mHideFreePages = false;

	private boolean mClosed;

	/**
	 * Create a page manager.
	 * @param theDirectory the directory to use to store the managed files
	 * @param theFilename the base filename for the managed files
	 * @param thePFFactory the factory to use to create files
	 * @param thePageFactory the factory to use to create pages
	 * @param theMaxFilesize the maximum size of files, used to define maximum number of pages
	 * @param thePageSize the size of pages
	 */
	PageManagerImpl(final Directory theDirectory, final String theFilename, final PagedFileFactory thePFFactory, final Page.Factory thePageFactory, final long theMaxFilesize, final int thePageSize) throws IOException {
		this(theDirectory, theFilename, thePFFactory, thePageFactory, theMaxFilesize, thePageSize, false);
	}

	/**
	 * Create a page manager.
	 * @param theDirectory the directory to use to store the managed files
	 * @param theFilename the base filename for the managed files
	 * @param thePFFactory the factory to use to create files
	 * @param thePageFactory the factory to use to create pages
	 * @param theMaxFilesize the maximum size of files, used to define maximum number of pages
	 * @param thePageSize the size of pages
	 * @param clear indicates whether to remove existing files or not
	 */
	PageManagerImpl(final Directory theDirectory, final String theFilename, final PagedFileFactory thePFFactory, final Page.Factory thePageFactory, final long theMaxFilesize, final int thePageSize, final boolean clear) throws IOException {
		if (thePageSize < RESERVED_SIZE) {
			throw new IllegalArgumentException("Page size too small: " + thePageSize);
		}

		mPageSize = thePageSize;
		// With a 1,048,584-byte file limit and 4,096-byte pages, this gives (1,048,584 - 8) /
		// 4,096 = 256 pages per file.
		mMaxFilesize = theMaxFilesize;
		// 8 bytes of file header: magic number and page count
		mMaxNumberPagesPerFile = (int) ((mMaxFilesize - 8L) / mPageSize);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Page manager: %s/%s Page size: %,d Max file size: %,d Max pages per file: %,d ", theDirectory, theFilename, mPageSize, mMaxFilesize, mMaxNumberPagesPerFile));
		}
		mPagedFileFactory = thePFFactory;
		mPageFactory = thePageFactory;
		// KEEP_FIRSTS_ORDERED keeps only files numbered 0, 1, 2... without gaps, so each file's
		// list index equals its ID, which getPageInternal relies on.
		mFileCreator = new SerialFileCreator(theDirectory, theFilename, clear ? SerialFileCreator.DirectoryMode.CLEAR : SerialFileCreator.DirectoryMode.KEEP_FIRSTS_ORDERED, IOFile.Mode.READ_WRITE, mMaxFilesize);

		mFiles = getPagedFiles();
		mClosed = false;
		mFreePages = new LongOpenHashSet();
		mFreePagesLock = new ReentrantLock();

		// The assignment runs only when assertions are enabled, so free pages are hidden from
		// getPage only under -ea.
		assert (mHideFreePages = true) == true;
		
		// This must come after mFiles and mFreePages are set, because it reads the chain from the
		// last page into the set.
		readFreePages();
	}

	/**
	 * Each page written holds BEGIN_VALUE, then free IDs, then a link: -1 on the first page
	 * written, otherwise -prev - 2 for the page written before it. readFreePages walks this chain
	 * backwards from the last page. Nothing is written when the set is empty.
	 */
	private void writeFreePages() throws IOException {
		mFreePagesLock.lock();
		try {
			if (mFreePages.isEmpty()) {
				return;
			}

			LOGGER.debug("Write {} free pages {}", mFreePages.size(), mFreePages);
			
			// Write all the free pages to a buffer, then try to write that across the available spaces of free pages
			// maintaining a linked list of free pages
			long aPrevPageID = -1;
			final LongOpenHashSet aNewFreePages = new LongOpenHashSet();

			// Pages for the list are taken from the free pages themselves. When those run out, new
			// pages are appended.
			final Iterator<LongCursor> aAvailPages = mFreePages.iterator();

			// 2 is the smallest negated negative number we will every see (with MAX id space == Long.MAX. Add 8 bytes
			// to ensure writes fit within the buffer, but still leave room for a long value representing the end of the
			// increasing values
			final int aMaxPosition = getPageSize() - mPageFactory.getReservedPageSize() - 10;
			// The extra 8 bytes hold the ID that crosses aMaxPosition, which is written and then
			// rolled back, and also the link that is appended after it.
			final MemoryByteWriter aBuffer = new MemoryByteWriter(aMaxPosition + 8);
			aBuffer.writeVLong(BEGIN_VALUE);

			for (final Iterator<LongCursor> i = mFreePages.iterator(); i.hasNext();) {
				final long aLastPosition = aBuffer.getPosition();
				final LongCursor cursor = i.next();
				aBuffer.writeVLong(cursor.value);

				// This ID did not fit. The buffer is cut back to before the ID and written out,
				// and the ID then starts the fresh buffer.
				if (aBuffer.getPosition() >= aMaxPosition) {
					aBuffer.setPosition(aLastPosition);

					// write the current buffer to a new page, keeping a link to the previous page
					final Page aPage = aAvailPages.hasNext() ? getPageInternal(aAvailPages.next().value) : createPage();

					writeBuffer(aBuffer, aPage, aPrevPageID, aNewFreePages);
					// For example, page 5 is stored as -7, and the reader recovers it as -(-7) - 2
					// = 5.
					aPrevPageID = -aPage.getID() - 2;

					aBuffer.writeVLong(cursor.value);
				}
			}

			// if there's anything left, write it
			if (aBuffer.getPosition() > 0) {
				// The final chunk has to land on the last page, because readFreePages starts from
				// there.
				final Page aPage = createLastPage();
				writeBuffer(aBuffer, aPage, aPrevPageID, aNewFreePages);
			}

			// The pages that now hold the list count as free pages. readFreePages adds them back
			// the same way on load.
			mFreePages.addAll(aNewFreePages);
		}
		finally {
			mFreePagesLock.unlock();
		}
	}

	/**
	 * The link goes after the IDs, so the reader's loop stops at the first negative value. The
	 * buffer is then reset to hold only BEGIN_VALUE.
	 */
	private void writeBuffer(final MemoryByteWriter theBuffer, final Page thePage, final long thePrevPageID, final LongOpenHashSet theNewFreePages) throws IOException {
		LOGGER.debug("Write buffer to page {} with link {}", thePage.getID(), -thePrevPageID - 2);
		theBuffer.writeVLong(thePrevPageID);
		final FlushableByteWriter aPageWriter = thePage.write();
		aPageWriter.write(theBuffer.toArray());
		aPageWriter.flush();
		theNewFreePages.add(thePage.getID());

		theBuffer.setPosition(0);
		theBuffer.writeVLong(BEGIN_VALUE);
	}

	/**
	 * The last page is reused only if it is already free, so no live data is overwritten.
	 * Otherwise a new page is appended, and that page becomes the last one. Any failure while
	 * reading the last page, such as having no files, also falls back to appending.
	 */
	private Page createLastPage() throws IOException {
		try {
			final Page aPage = getLastPage();
			if (mFreePages.contains(aPage.getID())) {
				return aPage;
			}
		}
		catch (Exception e) {
			LOGGER.debug("Last page does not exist", e);
			// no last page
		}

		// Easiest option is to free this new page rather than require the buffer to otherwise change
		return createPage();
	}

	/**
	 * If the last page does not start with BEGIN_VALUE, or cannot be read, no list is loaded and
	 * the set stays empty.
	 */
	private void readFreePages() throws IOException {
		ByteReader aReader = null;
		long aFreePage;
		try {
			final Page aLastPage = getLastPage();
			aReader = aLastPage.read();
			if (aReader.readVLong() != BEGIN_VALUE) {
				return;
			}
			mFreePages.add(aLastPage.getID());
			
			LOGGER.debug("Read free pages from {}", aLastPage.getID());

		}
		catch (Exception e) {
			// trace only, since this is the main failure scenario, i.e. free pages did not get
			// stored, or there was an overflow with floatable bytes so only a portion of the free page
			// IDs may be available
			LOGGER.trace("Last page does not contain free page IDs", e);
			return;
		}

		while (aReader != null) {
			// it is possible this loop does nothing, in the case of an empty buffer
			for (aFreePage = aReader.readVLong(); aFreePage >= 0; aFreePage = aReader.readVLong()) {
				mFreePages.add(aFreePage);
			}

			// Any negative value other than END_VALUE is a link to the page written before this
			// one.
			if (aFreePage != END_VALUE) {
				// reset back to the previous page
				final long aNextPage = -aFreePage - 2;
				LOGGER.debug("Read free pages from {}", aNextPage);

				aReader = getPageInternal(aNextPage).read();

				// A linked page without the BEGIN_VALUE marker makes this method throw, and so
				// does the constructor.
				if (aReader.readVLong() != BEGIN_VALUE) {
					throw new IOException("Page manager encountered corrupted data");
				}

				// A page that is already in the set means the chain loops back on itself, so
				// reading stops there.
				if (!mFreePages.add(aNextPage)) {
					LOGGER.warn("Cycle detected at page {}", aNextPage);
					aReader = null;
				}
			}
			else {
				aReader = null;
			}
		}

		LOGGER.debug("Read {} free pages {}", mFreePages.size(), mFreePages);

	}

	/**
	 * Returns the current size of the freed pages list
	 * @return the size of the free pages list
	 */
	public int getFreePageCount() {
		return mFreePages.size();
	}

	public int getMaxNumberPagesPerFile() {
		return mMaxNumberPagesPerFile;
	}

	/**
	 * Free IDs throw PageNotFoundException here only when mHideFreePages is set.
	 */
	public Page getPage(final long theID) throws IOException {
		if (mHideFreePages) {
			boolean isFree = false;
			mFreePagesLock.lock();
			try {
				isFree = mFreePages.contains(theID);
			}
			finally {
				mFreePagesLock.unlock();
			}
			if (isFree) {
				// This page has been marked as a free page and should no longer be accessed.
				throw new PageNotFoundException(theID);
			}
		}
		return getPageInternal(theID);
	}

	/**
	 * Retrieve the page with the corresponding page id. If the page is part of the free pages,
	 * skip the check and get the page anyway.
	 * @param thePageID the id of the page to retrieve
	 * @return the page
	 */
	private Page getPageInternal(final long thePageID) throws IOException {
		// For example, with 256 pages per file, page 600 is in file 2, at page 600 - 512 = 88 of
		// that file.
		final int aFileID = (int) (thePageID / mMaxNumberPagesPerFile);

		if (aFileID >= mFiles.size()) {
			throw new PageNotFoundException(thePageID);
		}

		final int aFilePageID = (int) (thePageID - aFileID * mMaxNumberPagesPerFile);

		return mFiles.get(aFileID).getPage(aFilePageID);
	}

	/**
	 * Returns a page from the manager.
	 * @param theID the id of the page
	 * @param create whether to create new pages until the requested one exists
	 * @return the page
	 * @throws IOException if the page cannot be retrieved or created
	 */
	public Page getPage(final long theID, final boolean create) throws IOException  {
		if (create) {
			Page aPage;
			try {
				aPage = getPage(theID);
			}
			catch (PageNotFoundException e) {
				do {
					aPage = newPage();
				}
				while (aPage.getID() < theID);
			}

			if (aPage.getID() != theID) {
				throw new IOException("Unable to create page " + theID);
			}

			return aPage;
		}
		else {
			return getPage(theID);
		}
	}

	public int getPageSize() {
		return mPageSize;
	}

	/**
	 * This only records the ID and leaves the page's bytes untouched. Adding the same ID twice has
	 * no effect.
	 */
	public void freePage(final long thePageID) {
		mFreePagesLock.lock();
		try {
			mFreePages.add(thePageID);
		}
		finally {
			mFreePagesLock.unlock();
		}
	}

	/**
	 * Any free ID is reused, in hash-set order, before a file grows. The ID is removed before
	 * getPage is called, so the hidden-page check passes.
	 */
	public Page newPage() throws IOException {
		mFreePagesLock.lock();
		try {
			if (!mFreePages.isEmpty()) {
				final LongCursor aNext = mFreePages.iterator().next();
				final long aPageID = aNext.value;
				mFreePages.remove(aPageID);
				return getPage(aPageID);
			}
		}
		finally {
			mFreePagesLock.unlock();
		}
		return createPage();
	}

	/**
	 * Create a new page. This method is not protected by the free pages
	 * lock. However it is protected by the synchronized block. The method
	 * which is protect by the lock is newPage(), so this remains thread
	 * safe.
	 * @return the newly created page
	 * @throws IOException if there was a problem creating the page
	 */
	private synchronized Page createPage() throws IOException {
		return freeFile().newPage();
	}

	/**
	 * Throws if there are no files or if the last file has no pages.
	 */
	private Page getLastPage() throws IOException {
		final PagedFile aLastFile = mFiles.get(mFiles.size() - 1);
		return aLastFile.getPage(aLastFile.getNumberOfPages() - 1);
	}

	/**
	 * Free pages are written first, so that the pages they touch are included in the file flushes.
	 * Every file is flushed even if one fails, and only the last failure is rethrown.
	 */
	public void flush() throws IOException {
		if (mClosed) {
			return;
		}
		writeFreePages();
		IOException aException = null;
		for (final PagedFile aFile : mFiles) {
			try {
				aFile.flush();
			}
			catch (IOException e) {
				aException = e;
			}
		}
		if (aException != null) {
			throw aException;
		}
	}

	/**
	 * mClosed is set first, so later flush or close calls do nothing.
	 */
	public void close() throws IOException {
		if (!mClosed) {
			mClosed = true;
			IOException aException = null;
			try {
				writeFreePages();
			}
			catch (IOException e) {
				aException = e;
			}
			for (final PagedFile file : mFiles) {
				try {
					file.close();
				}
				catch (IOException e) {
					aException = e;
				}
			}
			if (aException != null) {
				throw aException;
			}
		}
	}

	private List<PagedFile> getPagedFiles() throws IOException {
		final IOFile[] aFiles = mFileCreator.getFiles();

		final List<PagedFile> validPages = Lists.newArrayListWithExpectedSize(aFiles.length);

		for (IOFile aFile : aFiles) {
			// The current list size is passed as the file ID, which keeps each ID equal to its
			// list index.
			validPages.add(mPagedFileFactory.create(aFile, this, mPageFactory, validPages.size()));
		}

		return validPages;
	}

	/**
	 * Return the latest file if it has room for more pages, otherwise flush it and create a new file to use.
	 */
	private PagedFile freeFile() throws IOException {
		PagedFile latestFile = mFiles.isEmpty() ? null : mFiles.get(mFiles.size() - 1);

		// A full file is flushed before a new file is started after it.
		if (latestFile == null || latestFile.getNumberOfPages() >= mMaxNumberPagesPerFile) {
			if (latestFile != null) {
				latestFile.flush();
			}

			final IOFile next = mFileCreator.next();

			latestFile = mPagedFileFactory.create(next, this, mPageFactory, mFiles.size());

			mFiles.add(latestFile);
		}

		return latestFile;
	}

	/**
	 * The free set is emptied along with the files, so stale IDs are never handed out again.
	 */
	public void clear() throws IOException {
		for (PagedFile file : mFiles) {
			file.clear();
			file.close();
		}
		// This will clear all the old files to next does not detect them as existing
		mFileCreator.reload(SerialFileCreator.DirectoryMode.CLEAR);
		mFiles.clear();
		mFreePages.clear();
		assert mFiles.size() == 0;
	}

	/**
	 * The total includes pages that are currently free.
	 */
	public long size() {
		long count = 0;

		for (PagedFile file : mFiles) {
			count += file.getNumberOfPages();
		}
		return count;
	}

	/**
	 * theMaxPage must fall within the last file. Otherwise an IOException is thrown.
	 */
	public boolean repair(final long theMaxPage) throws IOException {
		// needs to be called before we do any other operations

		final int aFileID = (int) (theMaxPage / mMaxNumberPagesPerFile);
		if (aFileID != mFiles.size() - 1) {
			// if this is not the latest file, then we have a problem because we're not sure
			throw new IOException("Cannot repair page manager metadata, inconsistent file IDs: " + aFileID + " != " + (mFiles.size() - 1));
		}

		boolean aRepaired = false;

		for (int i = 0; i < aFileID; ++i) {
			aRepaired |= mFiles.get(i).repair(mMaxNumberPagesPerFile - 1);
		}

		final int aMaxFilePage = (int) (theMaxPage - aFileID * mMaxNumberPagesPerFile);
		aRepaired |= mFiles.get(aFileID).repair(aMaxFilePage);

		return aRepaired;
	}
}
