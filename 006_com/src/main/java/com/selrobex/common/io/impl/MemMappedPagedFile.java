/*
 * Stores fixed-size pages in a DiskFile whose header holds a magic number and the page count, with
 * page contents accessed through memory-mapped buffers from a SegmentedFile. The first four bytes
 * of each page record how many payload bytes are in use. MMapPage hands out readers limited to
 * that size, and Writer fills the payload and records the size on flush. The page count lives in
 * memory and reaches the header only through flush, close, repair and clear.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.SegmentedFile;
import com.selrobex.common.io.SegmentedFileBuilder;
import com.selrobex.common.io.disk.DiskFile;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.ByteBuffer;

final class MemMappedPagedFile extends AbstractPagedFile implements PagedFile {

	protected static final int FILE_HEADER_SIZE = 8; // The size of the file header in bytes

	protected static final int PAGE_HEADER_SIZE = 4; // The size of the page size in bytes

	private final DiskFile mFile;
	
	private final SegmentedFile mSegmentedFile;

	/** The maximum number of bytes to load into memory */
	private static final int MAX_BYTES_MEM_MAPPED = Ints.checkedCast(1 << 30);

	/** The size of each memory mapped segment (buffer) */
	private static final int MEM_MAP_BUFFER_SIZE = Ints.checkedCast(8 << 20);

	public MemMappedPagedFile(IOFile theFile, PageManager theManager, int theID) throws IOException {
		super(theManager, theID);
		// Only a DiskFile is accepted, because the segmented file is built on its channel; any
		// other type fails with IllegalArgumentException.
		Preconditions.checkArgument(theFile instanceof DiskFile);
		mFile = (DiskFile) theFile;

		mSegmentedFile = SegmentedFileBuilder.newBuilder()
				.file(mFile.getChannel())
				.fileOffset(FILE_HEADER_SIZE)
				.segmentSize(MEM_MAP_BUFFER_SIZE)
				.maxMemory(MAX_BYTES_MEM_MAPPED)
				.build();

		processHeader();
	}

	private void processHeader() throws IOException {
		int magicNumber = getFile().readInt(MAGIC_NUMBER_POS);
		// A matching magic number means the header is valid and its page count is loaded;
		// otherwise the file is reset to zero pages with a fresh header.
		if (magicNumber == MAGIC_NUMBER) {
			mNumberOfPages = getFile().readInt(N_PAGES_POS);

			assert mNumberOfPages >= 0;
			assert mNumberOfPages <= mManager.getMaxNumberPagesPerFile();

			assert mFile.length() > getPosition(mNumberOfPages - 1);
		}
		else {
			clear();
		}

	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public Page getPage(int thePageNumber) throws IOException {
		if (thePageNumber < mNumberOfPages) {
			int pageSize = mManager.getPageSize();
			// Page 3 with a 4096-byte page size lies at 3 * 4096 + 8 = 12296.
			long pagePosition = getPosition(thePageNumber);
			ByteBuffer aBuffer = mSegmentedFile.getBuffer(pagePosition, pageSize);
			return new MMapPage(getManager(), getPageID(thePageNumber),aBuffer);
		}
		else {
			throw new PageNotFoundException(getPageID(thePageNumber));
		}
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public Page newPage() throws IOException {
		// incrementSize returns the old count, so with 4 pages the new page is number 4 and the
		// count becomes 5.
		return getPage(incrementSize());
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public IOFile getFile() {
		return mFile;
	}

	private void writePageCount() throws IOException{
		mFile.writeInt(MAGIC_NUMBER, MAGIC_NUMBER_POS);
		mFile.writeInt(mNumberOfPages, N_PAGES_POS);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public boolean repair(int theMaxPage) throws IOException {

		// theMaxPage is the highest page number in use, so 9 sets the count to 10; true means the
		// header was rewritten.
		if (mNumberOfPages != theMaxPage + 1) {
			mNumberOfPages = theMaxPage + 1;
			writePageCount();
			return true;
		}

		return false;
	}

	@Override
	public void flush() throws IOException {
		// The header is written first, so the current page count is included when both layers
		// flush.
		writePageCount();
		mSegmentedFile.flush();
		mFile.flush();
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void close() throws IOException {
		writePageCount();
		mSegmentedFile.close();
		mFile.close();
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void clear() throws IOException {
		mNumberOfPages = 0;
		getFile().writeInt(MAGIC_NUMBER, MAGIC_NUMBER_POS);
		getFile().writeInt(mNumberOfPages, N_PAGES_POS);
	}


	public static class MMapPage implements Page {

		private final ByteBuffer mBuffer;

		private final long mId;

		private final PageManager mManager;

		private int mSize = 0;

		private MMapPage(PageManager theManager, long theId, ByteBuffer theBuffer) {
			mId = theId;
			mBuffer = theBuffer;
			mManager = theManager;

			// The stored payload size is read once, with an absolute get that leaves the buffer
			// position alone.
			mSize = mBuffer.getInt(0);
		}

		@Override
		public PageByteWriter write() throws IOException {
			return new Writer(this);
		}

		@Override
		public PageByteWriter append() throws IOException {
			throw new UnsupportedOperationException();
		}


		private ByteBuffer buffer(boolean theRead) {
			// A duplicate keeps the shared page buffer's position and limit intact, and the slice
			// puts the payload at index 0; a size of 100 makes the read view cover page bytes 4 to
			// 103.
			ByteBuffer aBuffer = mBuffer.duplicate();
			aBuffer.position(PAGE_HEADER_SIZE);
			aBuffer.limit(theRead ? PAGE_HEADER_SIZE + mSize : aBuffer.limit());
			return aBuffer.slice();
		}

		@Override
		public ByteReader read() throws IOException {
			return new ByteBufferByteReader(buffer(true));
		}

		@Override
		public long getID() {
			return mId;
		}

		@Override
		public PageManager getManager() {
			return mManager;
		}

		@Override
		public int getMaxSize() {
			return mManager.getPageSize() - PAGE_HEADER_SIZE;
		}
	}

	private static class Writer extends ByteBufferByteWriter implements PageByteWriter {

		private MMapPage mPage;

		public Writer(MMapPage thePage) {
			super(thePage.buffer(false));
			mPage = thePage;
			mOverflow = false;
		}

		@Override
		public void limit(int thePageLimit) {
			mBuffer.limit(thePageLimit);
		}

		@Override
		public void flush() throws IOException {
			// The slice position equals the bytes written, and it becomes the page's size both in
			// memory and in the four-byte page header.
			mPage.mSize = mBuffer.position();
			mPage.mBuffer.putInt(0, mPage.mSize);
		}

		@Override
		public void reset(Page thePage) throws IllegalArgumentException {
			// Only MMapPage instances pass the cast; the writer restarts at payload offset 0 with
			// overflow cleared.
			mPage = (MMapPage) thePage;
			mBuffer = mPage.buffer(false);
			mBuffer.position(0);
			mOverflow = false;
		}
	}

}
