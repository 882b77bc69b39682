package com.selrobex.common.io.impl;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.PagedFileFactory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link PageManager}.
 *
 *
 * @see PageManager
 */
final class PageManagerImpl implements PageManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(PageManager.class);

	/**
	 * First possible value for first page id in the file. Every page following the
	 * first one will have a value equal to the previous page id + 1.
	 */
	private static final long BEGIN_VALUE = Integer.MIN_VALUE;

	/**
	 * Last possible value for a page id in the file system.
	 */
	private static final long END_VALUE = -1;

	/** Smallest allowed page size */
	private static final int RESERVED_SIZE = 16;

	/** Generator of the unique IDs of page managers */
	private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

	/** Unique ID of this page manager */
	private final int mID = ID_GENERATOR.getAndIncrement();

	/** Specified page size */
	private final int mPageSize;

	/** Specified max file size */
	private final long mMaxFilesize;

	/** Max number of pages allowed in each chunk */
	private final int mMaxNumberPagesPerFile;

	/** Used to create pages appropriate for the page size */
	private final Page.Factory mPageFactory;

	/** Used to create files on disk */
	private final SerialFileCreator mFileCreator;

	/** List for paged files */
	private final List<PagedFile> mFiles;

	/** Last file created */
	private PagedFile mLastFile = null;

	/** Lock for page creation */
	private final Lock mCreatePageLock = new ReentrantLock();

	/** Queue of free pages ids */
	private final ConcurrentLinkedQueue<Long> mFreePages;

	/** Creates instances of paged files */
	private final PagedFileFactory mPagedFileFactory;

	// When set (only with assertions enabled), requests for pages that are already free are rejected
	private boolean mHideFreePages = false;

	/** Whether or not the page manager is closed */
	private boolean mClosed;

	/**
	 * Create a new page manager using the specified directory/file name to store the pages,
	 * the max file size, and page size
	 * @param theDirectory Directory where to put the files
	 * @param theFilename Prefix of the files to create
	 * @param theMaxFilesize Max size of a file on disk
	 * @param thePageSize Size of a page
	 * @param clear Should the current files be deleted (to give it a clean slate)
	 * @param isTemporary Whether this page manager is temporary; if not, the directory's temporary files are cleared
	 * @throws IOException
	 */
	PageManagerImpl(final DiskDirectory theDirectory, final String theFilename, final PagedFileFactory thePFFactory, final Page.Factory thePageFactory, final long theMaxFilesize, final int thePageSize, final boolean clear, final boolean isTemporary, boolean isReadOnly) throws IOException {
		// Pages must be at least 16 bytes.
		if (thePageSize < RESERVED_SIZE) {
			throw new IllegalArgumentException("Page size too small: " + thePageSize);
		}
		mPageSize = thePageSize;
		mMaxFilesize = theMaxFilesize;
		// Each file reserves 8 bytes before its pages. A max file size of 1,048,584 with 4096-byte
		// pages gives 256 pages per file. The result must be at least 1, otherwise the page-id
		// arithmetic divides by zero.
		mMaxNumberPagesPerFile = (int) ((mMaxFilesize - AbstractByteWriter.LONG_SIZE_IN_BYTES) / mPageSize);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Page manager: {}/{} Page size: {}, Max file size: {} Max pages per file: {} ", theDirectory, theFilename, mPageSize, mMaxFilesize, mMaxNumberPagesPerFile);
		}
		mPagedFileFactory = thePFFactory;
		mPageFactory = thePageFactory;

		IOFile.Mode aMode = isReadOnly ? IOFile.Mode.READ_ONLY : IOFile.Mode.READ_WRITE;
		mFileCreator = new SerialFileCreator(theDirectory, theFilename,
		                                     clear?SerialFileCreator.DirectoryMode.CLEAR : SerialFileCreator.DirectoryMode.KEEP_FIRSTS_ORDERED, aMode);
		mFiles = initPagedFiles();
		if (!mFiles.isEmpty()) {
			mLastFile = mFiles.get(mFiles.size() - 1);
		}
		mClosed = false;
		mFreePages = Queues.newConcurrentLinkedQueue();
		// A regular manager clears the directory's temporary files when it opens. A temporary one
		// skips this so it does not delete files belonging to other temporary managers.
		if (!isTemporary) {
			theDirectory.clearTempFiles();
		}
		// The assignment runs only when assertions are enabled, which turns on the free-page
		// checks.
		assert mHideFreePages = true;
	}

	@Override
	public int getID() {
		return mID;
	}

	@Override
	public int getFreePageCount() {
		return mFreePages.size();
	}

	@Override
	public int getMaxNumberPagesPerFile() {
		return mMaxNumberPagesPerFile;
	}

	@Override
	public Page getPage(long theID) throws IOException {
		if (mHideFreePages){
			if (mFreePages.contains(theID)){
				throw new PageNotFoundException(theID);
			}
		}
		return getPageInternal(theID);
	}
	
	private Page getPageInternal(long thePageID) throws IOException{
		// Page ids map to a file index and an offset. With 256 pages per file, id 600 is file 2,
		// page 88.
		final int aFileID = (int)(thePageID / mMaxNumberPagesPerFile);

		if (aFileID >= mFiles.size()) {
			throw new PageNotFoundException(thePageID);
		}

		final int aFilePageID = (int)(thePageID - (aFileID * mMaxNumberPagesPerFile));

		return mFiles.get(aFileID).getPage(aFilePageID);		
	}

	@Override
	public Page getPage(final long theID, final boolean create) throws IOException {
		if (create) {
			try {
				// An existing page is returned as is, and a freed one is taken back from the free
				// list. Otherwise pages are allocated until the id is reached, and those allocated
				// below it stay in use.
				if (!mFiles.isEmpty()) {
					if (mFreePages.remove(theID)) {
						return getPageInternal(theID);
					}
					return getPage(theID);
				}
			}
			catch (PageNotFoundException e) {
				// Do nothing
			}

			Page page;
			do {
				page = newPage();
			} while (page.getID() < theID);

			if (page.getID() == theID) {
				return page;
			}
			else {
				// We assume that if we tried to allocate a page for an ID which
				// is *smaller* than the one of the first file we create, then it
				// will never work.
				throw new IOException("Unable to create page " + theID);
			}
		}
		else {
			return getPage(theID);
		}
	}

	@Override
	public int getPageSize() {
		return mPageSize;
	}

	@Override
	public void freePage(long thePageID) {
		if (mHideFreePages){
			if (mFreePages.contains(thePageID)){
				throw new IllegalArgumentException("Page already free: " + thePageID);
			}
		}
		
		mFreePages.add(thePageID);
	}

	@Override
	public Page newPage() throws IOException {
		// Freed ids are reused oldest first before any file grows. They go through getPageInternal
		// so that the free-page check does not reject them.
		final Long aPageID = mFreePages.poll();
		if (aPageID != null) {
			// reuse the first free page
			return getPageInternal(aPageID);
		}

		return createPage();
	}

	private Page createPage() throws IOException{
		this.mCreatePageLock.lock();
		try {
			// Null before the first page and after clear.
			if (mLastFile == null){
				mLastFile = createNewFile();
			}
			Page aPage = mLastFile.newPage(); 
			// A null page means the last file is full, so a new file becomes the append target.
			if (aPage == null){
				aPage = createNewFile().newPage();
			}
			return aPage;
		}
		finally {
			mCreatePageLock.unlock();
		}
	}
	
	private PagedFile createNewFile() throws IOException{
		// The outgoing last file is flushed before it stops receiving new pages.
		if (mLastFile != null){
			mLastFile.flush();
		}
		// The file index is the list size before the add, which keeps page-id ranges contiguous.
		mLastFile = mPagedFileFactory.create(mFileCreator.next(), this, mPageFactory, mFiles.size());
		mFiles.add(mLastFile);
		return mLastFile;
	}

	@Override
	public void flush() throws IOException {
		if (mClosed) {
			return;
		}

		// Every file is flushed even if one fails. Only the last exception is thrown and earlier
		// ones are lost.
		IOException aException = null;
		for (PagedFile aFile : mFiles) {
			try {
				aFile.flush();
			} catch(IOException e){
				aException = e;
			}
		}
		if (aException != null){
			throw aException;
		}
	}

	@Override
	public void close() throws IOException {
		// Closing twice does nothing, and flush is a no-op once closed.
		if (!mClosed) {
			mClosed = true;
			IOException aException = null;
			for (PagedFile file : mFiles) {
				try {
					file.close();
				} catch(IOException e){
					aException = e;
				}
			}
			if (aException != null){
				throw aException;
			}
		}
	}

	/**
	 * Create the {@link PagedFile}s given the {@link DiskFile}s in the directory.
	 */
	private List<PagedFile> initPagedFiles() throws IOException {
		DiskFile[] aFiles = mFileCreator.getFiles();
		List<PagedFile> validPages = Lists.newArrayListWithExpectedSize(aFiles.length);
		// List position sets each file's page-id range, so the order of getFiles matters.
		for (DiskFile f : aFiles) {
			validPages.add(mPagedFileFactory.create(f, this, mPageFactory, validPages.size()));
		}

		return validPages;
	}

	@Override
	public void clear() throws IOException {
		// Holds the creation lock so no page can be created in a file while it is being cleared.
		mCreatePageLock.lock();
		try {

			for (final PagedFile file : mFiles) {
				file.clear();
				file.close();
			}

			mFileCreator.reload(SerialFileCreator.DirectoryMode.CLEAR);
			mFiles.clear();
			mLastFile = null;
			mFreePages.clear();
			assert mFiles.size() == 0;
		}
		finally {
			mCreatePageLock.unlock();
		}
	}

	@Override
	public long size() {
		// Every file except the last is counted as full. Three files of 256 pages whose last holds
		// 10 give 522.
		return (mLastFile==null) ? 0L : (((mFiles.size() - 1) * getMaxNumberPagesPerFile()) + mLastFile.getNumberOfPages());
	}

	@Override
	public boolean repair(final long theMaxPage) throws IOException {
		// The max page must fall in the last file or the repair is refused.
		int aFileID = (int)(theMaxPage / mMaxNumberPagesPerFile);

		if (aFileID != (mFiles.size() - 1)) {
			throw new IOException("Cannot repair page manager metadata, inconsistent file IDs: " + aFileID + " != " + (mFiles.size() - 1));
		}
		// To repair, we do this:
		// 1. call repair on previous files, they are probably ok
		// 2. trust the file ID and recompute the max from the max page passed
		// 3. repair the last file

		boolean aRepaired = false;
		for (int i = 0; i < aFileID; i++) {
			// Earlier files are repaired as completely full.
			aRepaired |= mFiles.get(i).repair(mMaxNumberPagesPerFile - 1);
		}

		int aMaxFilePage = (int)(theMaxPage - aFileID * mMaxNumberPagesPerFile);
		aRepaired |= mFiles.get(aFileID).repair(aMaxFilePage);

		return aRepaired;
	}

	@Override
	public PageManager createTempManager() throws IOException {
		final DiskDirectory mTempDirectory = mFileCreator.getDirectory().getTemporary();
		final String aTempName = mTempDirectory.getTempFilenamePart();
		// The temporary manager is always cleared on creation, marked temporary and read-write,
		// and lives in the shared temporary directory.
		return new PageManagerImpl(mTempDirectory, aTempName, mPagedFileFactory, mPageFactory, mMaxFilesize, mPageSize, true, true, false);
	}
}
