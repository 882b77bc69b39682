package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.primitives.Serializers;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * This is an implementation of the Page interface that stores its data in a single page of the file. A single page
 * can store up to floor((pageSize - 4)/8) longs.  This is because the first 4 bytes of each page indicate the size
 * of the data portion, so there is a 4 byte overhead per page.
 *
 */
final class SinglePage extends AbstractPage {
	/**
	 * Every page starts with a 4-byte int giving the length of its data section, so a 4096-byte
	 * page holds at most 4092 data bytes.
	 */
	private static final int HEADER_SIZE = 4;

	public SinglePage(final PagedFile theFile, final long theFilePosition, final long theID) {
		super(theFile, theFilePosition, theID);
	}

	public int getMaxSize() {
		return mPagedFile.getPageSize() - HEADER_SIZE;
	}

	public ByteReader read() throws IOException {
		final int aPageSize = mPagedFile.getPageSize();

		final byte[] data = new byte[aPageSize];

		mPagedFile.getFile().read(data, mFilePosition);

		// get the size of the data section from the page
		final int aLength = Serializers.INT.deserialize(data, 0);

		// The stored length is checked before the reader is built; a larger value would make the
		// reader run past the end of the page buffer.
		if (aLength > getMaxSize()) {
			throw new IOException("Data is too big for page. " + aLength + " > " + getMaxSize());
		}

		// create a reader for the requested data section
		return new MemoryByteReader(data, HEADER_SIZE, aLength);
	}

	public PageByteWriter write() throws IOException {
		return new Writer(this);
	}

	/**
	 * Loads the existing page bytes and starts the writer at the stored length, so new values go
	 * after the current data instead of replacing it.
	 */
	public PageByteWriter append() throws IOException {
		final int aPageSize = mPagedFile.getPageSize();

		final byte[] data = new byte[aPageSize];

		mPagedFile.getFile().read(data, mFilePosition);

		// get the size of the data section from the page
		final int aLength = Serializers.INT.deserialize(data, 0);

		// Create a writable page with our data
		return new Writer(this, data, aLength);
	}

	/**
	 * Buffers a whole page in memory. Nothing reaches the file until flush, which also writes the
	 * length header.
	 */
	private static class Writer extends AbstractByteWriter implements PageByteWriter {
		/** The raw bytes */
		private final byte[] bytes;

		/** The maximum position that may be written to */
		private int maxPosition;

		/** The position to write the next value */
		private int position;

		/** Did a write go past the limit? */
		private boolean overflowed;

		/** The page */
		private SinglePage page;

		public Writer(SinglePage p) {
			page = p;
			bytes = new byte[page.mPagedFile.getPageSize()];
			maxPosition = bytes.length - HEADER_SIZE;
			position = 0;
			overflowed = false;
		}

		public Writer(SinglePage p, final byte[] theData, final int thePosition) {
			page = p;
			bytes = theData;
			maxPosition = bytes.length - HEADER_SIZE;
			position = thePosition;
			overflowed = false;
		}

		public boolean isOverflowed() {
			return overflowed;
		}

		/**
		 * Returns the array index for a value of delta bytes, or -1 if it would pass maxPosition.
		 * Overflow is sticky: after one rejected write, every later write is dropped, even one
		 * that would fit. Position stays at the end of the last accepted write. Example: 16-byte
		 * page, maxPosition 12, position 10, writeInt gives 14 > 12, so -1 is returned and
		 * position stays 10.
		 */
		private int offset(final int delta) {
			int offset = HEADER_SIZE+position;
			position += delta;
			overflowed = overflowed || position > maxPosition;
			if (overflowed) {
				position -= delta;
				offset = -1;
			}
			return offset;
		}

		@Override
		public void writeByte(byte b) {
			final int offset = offset(1);
			if (offset != -1) {
				bytes[offset] = b;
			}
		}

		@Override
		public void writeShort(short theShort) throws IOException {
			final int offset = offset(2);
			if (offset != -1) {
				Serializers.SHORT.serialize(theShort, bytes, offset);
			}
		}

		@Override
		public void writeInt(final int i) throws IOException {
			final int offset = offset(4);
			if(offset != -1) {
				Serializers.INT.serialize(i, bytes, offset);
			}
		}

		@Override
		public void writeLong(final long i) throws IOException {
			final int offset = offset(8);
			if (offset != -1) {
				Serializers.LONG.serialize(i, bytes, offset);
			}
		}

		@Override
		public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
			final int offset = offset(theLength);
			if (offset != -1) {
				System.arraycopy(theData, theOffset, bytes, offset, theLength);
			}
		}

		@Override
		public void limit(final int thePageLimit) {
			// The limit counts page bytes including the header, so the data limit is thePageLimit
			// - 4.
			Preconditions.checkArgument(position < thePageLimit, "The limit cannot be less than the current position");
			maxPosition = thePageLimit - HEADER_SIZE;
		}

		@Override
		public long length() throws IOException {
			// Reports the page's data capacity, not the number of bytes written.
			return page.getMaxSize();
		}

		@Override
		public void setPosition(final long thePosition) throws IOException {
			position = (int) thePosition;
		}

		@Override
		public long getPosition() {
			return position;
		}

		@Override
		public void flush() throws IOException {
			// The header records how many data bytes follow. Only the header plus the used bytes
			// are written, so file bytes past that are left as they were.
			Serializers.INT.serialize(position, bytes, 0);

			page.mPagedFile.getFile().write(bytes, page.mFilePosition, 0, HEADER_SIZE + position);
		}

		@Override
		public void reset(Page thePage) throws IllegalArgumentException {
			Preconditions.checkArgument(thePage instanceof SinglePage);
			// The buffer is reused, so the new page must have the same page size.
			Preconditions.checkArgument(thePage.getMaxSize() == bytes.length - HEADER_SIZE);

			page = (SinglePage)thePage;
			position = 0;
			overflowed = false;
			this.maxPosition = bytes.length - HEADER_SIZE;
		}
	}

	public static class Factory implements Page.Factory {
		@Override
		public SinglePage create(PagedFile theFile, long theFilePosition, long theID) {
			return new SinglePage(theFile, theFilePosition, theID);
		}

		@Override
		public int getReservedPageSize() {
			return HEADER_SIZE;
		}
	}
}
