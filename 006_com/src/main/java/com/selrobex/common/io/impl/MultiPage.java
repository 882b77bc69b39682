package com.selrobex.common.io.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;

import java.io.EOFException;
import java.io.IOException;

/**
 * A page whose data may span a chain of linked pages.
 */
final class MultiPage extends AbstractPage {

    /**
     * The size of the header information.
     */
    private static final int HEADER_SIZE = 16;

    /**
     * Magic number value to indicate this is a single page
     */
    private static final int NOT_LINKED = 1470419052;

    /**
     * Indicates this page points to an additional page
     */
    private static final int LINKED = 1470419053;

    /**
     * The offset in the page just past the magic number
     */
    private static final int AFTER_MAGIC = 4;

    /**
     * The offset in the page just past the linked page ID
     */
    private static final int AFTER_PAGEID = 12;

    /**
     * The largest composite page we will read fully into memory
     */
    private static final int MAX = 1024 * 1024;

    /**
     * Create a new MultiPage object
     * @param thePagedFile The file this is a part of
     * @param theFilePosition The position in the <code>thePagedFile</code> this page starts
     * @param theID The ID of this page
     */
    public MultiPage(PagedFile thePagedFile, long theFilePosition, long theID) {
        // Every page starts with a 4-byte magic number. A linked page then holds an 8-byte next
        // page ID and a 4-byte data size, with data from offset 16. An unlinked page keeps its
        // size straight after the magic number, so its data starts at offset 8.
        super(thePagedFile, theFilePosition, theID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxSize() {
        // The full 16-byte header is reserved on every page, even an unlinked one that uses only 8
        // of it. With 4096-byte pages this leaves 4080 bytes of data per page.
        return mPagedFile.getPageSize() - HEADER_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteReader read() throws IOException {
        // get the size of this composite page
        int aTotalSize = traversePageLinks(this, null);

        // we wil either read all the data into a single huge buffer, or build the on-demand reader.
        // which one to use is a decision we get to make as a function of the size of the data.
        if (aTotalSize <= MAX) {
            // The chain is walked twice, once for the size and once to copy, so the buffer can be
            // sized exactly. Chains over MAX (1 MiB) are streamed instead.
            byte[] aBuffer = new byte[aTotalSize];
            traversePageLinks(this, aBuffer);
            return new MemoryByteReader(aBuffer);
        }
        // The streaming reader holds one page of data at a time and cannot seek.
        return new MultiPageByteReader(this, aTotalSize);
    }

    /**
     * Traverse all the pages in this composite and populate the array; the data of each page
     * in the paged file is copied into the corresponding spot in the buffer.  If there is no
     * buffer we skip the actual data population but still return the size.  Using this helps
     * us get the size we have to use to either load into memory or stream.
     *
     * @param thePage the first page of the composite
     * @param theArray the buffer to populate, or if <code>null</code> then just get the size.
     * @return the total size of the data in the composite page.
     * @throws IOException if there is an error traversing the pages.
     */
    private static int traversePageLinks(AbstractPage thePage, byte[] theArray) throws IOException {
        // Starting from LINKED makes the loop run at least once, for the head page. The walk ends
        // after the first NOT_LINKED page, or at a page with any other magic number, whose data is
        // then not counted.
        int aTotalSize = 0, magicNumber = LINKED;
        while (magicNumber == LINKED) {
            IOFile aFile = thePage.getPagedFile().getFile();
            long aPos = thePage.mFilePosition;

            // read the magic number
            magicNumber = aFile.readInt(aPos);
            aPos += AFTER_MAGIC;
            // there should be another page to load
            if (magicNumber == LINKED) {
                // get the next page location.
                long aNextPageID = aFile.readLong(aPos);
                // aFile and aPos were taken from the page just read, so the size and data read
                // below still come from that page, not from the next one.
                thePage = (AbstractPage) thePage.getManager().getPage(aNextPageID);
                aPos += Long.SIZE / Byte.SIZE;
            }
            else if (magicNumber != NOT_LINKED) {
                // A head page with neither magic number yields a size of 0.
                break;
            }

            // we have the data size for this page, and its data
            int aPageSize = aFile.readInt(aPos);

            if (theArray != null) {
                // Each page's data lands straight after the previous page's data, at offset
                // aTotalSize in the array.
                aFile.read(theArray, aTotalSize, aPageSize, aPos + Integer.SIZE / Byte.SIZE);
            }
            aTotalSize += aPageSize;
        }
        return aTotalSize;
    }

    /**
     * An on-demand thing to read a multi-page on-disk thing
     */
    private static final class MultiPageByteReader extends AbstractByteReader {

        /**
         * The size of all the data loaded into this reader.
         */
        private final long mLength;

        /**
         * Our global position we are reading from.
         */
        private long mGlobalPosition;

        /**
         * The position in the current page
         */
        private long mPagePosition;

        /**
         * The size of the current page
         */
        private long mPageLength;

        /**
         * The current page
         */
        private AbstractPage mCurrPage;

        /**
         * The data of the current page
         */
        private byte[] mBuffer;

        /**
         * The id of the next page in the list, if we hit the end of the buffer.
         */
        private long mNextPageID = -1;

        /**
         * The buffer is sized to the first page's data area, and every later page is read into the
         * same buffer.
         */
        private MultiPageByteReader(AbstractPage theFirstPage, long theLength) throws IOException {
            mLength = theLength;
            mBuffer = new byte[theFirstPage.getMaxSize()];
            loadPage(theFirstPage);
        }

        /**
         * Try and go to the next page
         */
        private void next() throws IOException {
            // The next ID is cleared before loading, so a page without a link leaves it at -1,
            // which readByte treats as the end.
            mCurrPage = (AbstractPage) mCurrPage.getManager().getPage(mNextPageID);
            mNextPageID = -1;
            loadPage(mCurrPage);
        }

        /**
         * Set the given page as the input, we will start reading with the head of this page
         * @param theFirstPage the page to load
         */
        private void loadPage(AbstractPage theFirstPage) throws IOException {
            // The header is read first to get the next page ID and the data size. The buffer is
            // then filled from the data start, and only mPageLength bytes of it are used.
            long aFilePosition = theFirstPage.mFilePosition;
            // read the magic number
            int magicNumber = theFirstPage.getPagedFile().getFile().readInt(aFilePosition);
            aFilePosition += AFTER_MAGIC;

            // there should be another page to load
            if (magicNumber == LINKED) {
                // get the next page location
                mNextPageID = theFirstPage.getPagedFile().getFile().readLong(aFilePosition);
                aFilePosition += Long.SIZE / Byte.SIZE;
            }
            else if (magicNumber != NOT_LINKED) {
                // A page with neither magic number makes the reported position jump to the end.
                mGlobalPosition = mLength;
            }

            mCurrPage = theFirstPage;
            // get the data size for this page
            mPageLength = theFirstPage.getPagedFile().getFile().readInt(aFilePosition);
            aFilePosition += Integer.SIZE / Byte.SIZE;

            mPagePosition = 0;
            theFirstPage.getPagedFile().getFile().read(mBuffer, aFilePosition);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long length() throws IOException {
            return mLength;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getPosition() throws IOException {
            return mGlobalPosition;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setPosition(long thePosition) throws IOException {
            // Only forward, sequential reads are supported.
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte readByte() throws IOException {
            // we've hit our end in the page buffer
            if (mPagePosition == mPageLength) {
                // is there a next page?
                // if there is jump to the next page
                // if we are at the end, we need to throw a EOF.
                if (mNextPageID == -1) {
                    // EOF comes only when the current page is used up and it had no link; length()
                    // is not consulted.
                    throw new EOFException();
                }
                else {
                    next();
                }
            }

            // read the data; update the location pointers
            mGlobalPosition++;
            return mBuffer[(int) mPagePosition++];
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageByteWriter write() throws IOException {
        // The writer constructor frees the existing chain before anything is written, so write()
        // replaces the old content.
        return new MultiPageWriter(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageByteWriter append() throws IOException {
        // Writing continues after the last byte of the existing chain.
        return new MultiPageWriter(this, true);
    }

    /**
     * Buffers up to one page of data and puts it out on flush, linking further pages as the data
     * outgrows the current one. mPage is the last page written, and mPageSpace is the free room
     * left in its data area.
     */
    private static class MultiPageWriter extends AbstractByteWriter implements PageByteWriter {

        /**
         * The current page we are writing against
         */
        private MultiPage mPage;

        /**
         * The length of the data in this page
         */
        private long mLength;

        /**
         * The current position in the writer.
         */
        private long mPosition = 0;

        /**
         * The data buffer
         */
        private final byte[] mBuffer;

        /**
         * Where in the buffer we are writing
         */
        private int mBufferPosition;

        /**
         * The amount of space left on the current page
         */
        private int mPageSpace;

        /**
         * Create a new multi writer
         *
         * @param thePage the page to write to
         * @throws IOException if there is an error writing the page info.
         */
        public MultiPageWriter(MultiPage thePage) throws IOException {
            this(thePage, false);
        }

        /**
         * Create a new multi writer
         *
         * @param thePage the page to write to
         * @param theAppend if we should append, or complete override
         * @throws IOException if there is an error writing the page info.
         */
        public MultiPageWriter(MultiPage thePage, boolean theAppend) throws IOException {
            mPage = thePage;
            mLength = 0;
            mBuffer = new byte[thePage.getMaxSize()];
            mBufferPosition = 0;
            mPageSpace = thePage.getMaxSize();

            if (theAppend) {
                // get the size of this composite page
                int aTotalSize = 0, magicNumber = LINKED;
                MultiPage aPage = thePage;
                // Walks to the last page of the chain, as traversePageLinks does, keeping a
                // running total. Afterwards mPage is that last page, so flush writes new bytes
                // after its existing data.
                while (magicNumber == LINKED) {
                    IOFile aFile = aPage.getPagedFile().getFile();
                    long aPos = aPage.mFilePosition;

                    // read the magic number
                    magicNumber = aFile.readInt(aPos);
                    aPos += AFTER_MAGIC;
                    // there should be another page to load
                    if (magicNumber == LINKED) {
                        // get the next page location.
                        long aNextPageID = aFile.readLong(aPos);
                        aPage = (MultiPage) aPage.getManager().getPage(aNextPageID);
                        aPos += Long.SIZE / Byte.SIZE;
                    }
                    else if (magicNumber != NOT_LINKED) {
                        break;
                    }

                    // we have the data size for this page, and its data
                    int aPageSize = aFile.readInt(aPos);

                    aTotalSize += aPageSize;
                    // On a linked page aPage already points to the next page while aPageSize came
                    // from the previous one. On the final, unlinked page aPage has not moved, so
                    // the value left is the tail's free room.
                    mPageSpace = aPage.getMaxSize() - aPageSize;
                }

                mPosition = aTotalSize;
                mLength = aTotalSize;
                mPage = aPage;
            }
            else {
                // Unlinks and frees every page after the head. The head is then marked unlinked
                // even if it had neither magic number. mPageSpace is the full page, so the first
                // flush records sizes from zero.
                thePage.freeLinkedPages2();

                // mark the head page as unlinked, we will re-claim all the required pages in our first flush
                thePage.getPagedFile().getFile().writeInt(NOT_LINKED, thePage.mFilePosition);
            }
        }

        public void limit(int thePageLimit) {
        }

        public void reset(Page thePage) throws IllegalArgumentException {
            mPage = (MultiPage) thePage;
        }

        public long length() throws IOException {
            return mLength;
        }

        public long getPosition() throws IOException {
            return mPosition;
        }

        /**
         * Load the data of the current page into the buffer and update the buffer position and page space.
         *
         * @throws IOException if there is an error reading the page
         */
        private void loadPageIntoBuffer() throws IOException {
            // Reads the page with the unlinked layout: size at offset 4, data from offset 8.
            int aLen = mPage.getPagedFile().getFile().readInt(mPage.mFilePosition + AFTER_MAGIC);
            mPage.getPagedFile().getFile().read(mBuffer, mPage.mFilePosition + AFTER_MAGIC + (Integer.SIZE / Byte.SIZE));
            mBufferPosition = aLen;
            // The buffer now holds the page data from its start, so flush writes it from offset 0.
            mPageSpace = mPage.getMaxSize();
        }

        /**
         * Move the data held on an unlinked page to where the linked layout keeps it.
         *
         * @param thePage the page whose data is moved
         * @param theSize the amount of data on the page
         * @throws IOException if there is an error reading or writing the page
         */
        private static void moveToLinkedLayout(MultiPage thePage, int theSize) throws IOException {
            if (theSize > 0) {
                IOFile aFile = thePage.getPagedFile().getFile();
                byte[] aData = new byte[theSize];
                aFile.read(aData, 0, theSize, thePage.mFilePosition + AFTER_MAGIC + (Integer.SIZE / Byte.SIZE));
                aFile.write(aData, thePage.mFilePosition + HEADER_SIZE, 0, theSize);
            }
        }

        /**
         * Travel to the requested position; if we jump off the end of the composite page
         * we will link in further pages in the linked page list.
         *
         * We cannot travel back to an earlier page in this writer, only within the current
         * page.  To reduce the size make a new writer with <code>append</code> set to <code>false</code>.
         */
        public void setPosition(long thePosition) throws IOException {
            // Flushing first empties the buffer, so mPageSpace describes the current page as it is
            // on disk.
            flush();

            long aBytesToSkip = thePosition - mPosition;

            // we are jumping back to an earlier position
            if (aBytesToSkip < 0) {
                // check if we can jump back into this current page
                int aPageSize = mPage.getMaxSize() - mPageSpace;
                int aAbs = Math.abs((int) aBytesToSkip);
                if (aPageSize > aAbs) {
                    int aNewPos = aPageSize - aAbs;
                    loadPageIntoBuffer();
                    mPosition = thePosition;
                    mBufferPosition = aNewPos;
                    return;
                }
                // we can't jump to another page
                else {
                    throw new IllegalArgumentException("Cannot jump back to an earlier page");
                }
            }
            // we are jumping into the current page
            else if (aBytesToSkip < mPageSpace) {
                loadPageIntoBuffer();
                mPosition = thePosition;
                mBufferPosition += aBytesToSkip;
                return;
            }

            // we are jumping past the end of the current page, so we walk page by page,
            // marking each one as full and linked to the next.  Existing linked pages are
            // reused; once we run out of them, new pages are allocated.

            boolean newPage = false;
            MultiPage thisPage = mPage;
            // Each page passed over is marked LINKED, given a next page and recorded as holding
            // getMaxSize() bytes, without writing any data. Existing links are reused up to the
            // first page that has none, after which every page is newly allocated.
            while (aBytesToSkip >= mPageSpace) {
                PagedFile aPagedFile = thisPage.getPagedFile();
                long aFilePosition = thisPage.mFilePosition;

                // read the magic number
                int magicNumber = aPagedFile.getFile().readInt(aFilePosition);

                MultiPage nextPage;
                if (newPage || magicNumber != LINKED) {
                    nextPage = (MultiPage) thisPage.getManager().newPage();
                    newPage = true;
                }
                else {
                    long id = aPagedFile.getFile().readLong(aFilePosition + AFTER_MAGIC);
                    nextPage = (MultiPage) thisPage.getManager().getPage(id);
                }
                moveToLinkedLayout(thisPage, thisPage.getMaxSize() - mPageSpace);
                aPagedFile.getFile().writeInt(LINKED, aFilePosition);
                aPagedFile.getFile().writeLong(nextPage.getID(), aFilePosition + AFTER_MAGIC);
                int nBytesToWrite = thisPage.getMaxSize();
                aPagedFile.getFile().writeInt(nBytesToWrite, aFilePosition + HEADER_SIZE - (Integer.SIZE / Byte.SIZE));
                thisPage = nextPage;
                aBytesToSkip -= mPageSpace;
                mPageSpace = nextPage.getMaxSize();
            }

            // The rest of the skip uses up room on the landing page. The buffer restarts at 0
            // because it was flushed.
            if (aBytesToSkip > 0) {
                mPageSpace -= aBytesToSkip;
            }

            mPosition = thePosition;
            mBufferPosition = 0;
            mPage = thisPage;
        }

        /**
         * {@inheritDoc}
         */
        public void writeByte(byte theValue) throws IOException {
            // The length grows only when writing at the end; writing after a backward move
            // overwrites without changing it.
            if (mPosition == mLength) {
                mLength++;
            }
            mPosition++;

            // A full buffer is put out before the new byte is stored, so a full buffer stays in
            // memory until the next write or flush.
            if (mBufferPosition == mBuffer.length) {
                flush();
            }

            mBuffer[mBufferPosition++] = theValue;
        }

        public void flush() throws IOException {
            int nBytesWanted = mBufferPosition;
            int offset = 0;

            // iterate over the pages
            boolean newPage = false;
            MultiPage thisPage = mPage;
            // The >= test means a buffer that exactly fills the remaining room still links to a
            // following page. A LINKED page is followed to its existing next page; after the first
            // page without a link, every later page is new.
            while (nBytesWanted >= mPageSpace) {

                PagedFile aPagedFile = thisPage.getPagedFile();
                long aFilePosition = thisPage.mFilePosition;

                // read the magic number
                int magicNumber = aPagedFile.getFile().readInt(aFilePosition);

                MultiPage nextPage;
                if (newPage || magicNumber != LINKED) {
                    nextPage = (MultiPage) thisPage.getManager().newPage();
                    newPage = true;
                }
                else {
                    long id = aPagedFile.getFile().readLong(aFilePosition + AFTER_MAGIC);
                    nextPage = (MultiPage) thisPage.getManager().getPage(id);
                }
                int aPageSize = thisPage.getMaxSize() - mPageSpace;
                moveToLinkedLayout(thisPage, aPageSize);
                aPagedFile.getFile().writeInt(LINKED, aFilePosition);
                aPagedFile.getFile().writeLong(nextPage.getID(), aFilePosition + AFTER_MAGIC);
                int nBytesToWrite = thisPage.getMaxSize();
                // Each linked page is written as full, with its size at offset 12 and data from
                // 16.
                thisPage.writeData(mBuffer, aFilePosition + HEADER_SIZE - (Integer.SIZE / Byte.SIZE), offset, mPageSpace, aPageSize, nBytesToWrite);
                thisPage = nextPage;
                offset += mPageSpace;
                nBytesWanted -= mPageSpace;
                mPageSpace = nextPage.getMaxSize();
            }

            // Writes the tail as the unlinked last page. An empty buffer still rewrites the
            // header, so the page ends the chain.
            if (nBytesWanted > 0 || mBufferPosition == 0 || thisPage != mPage) {
                long aFilePosition = thisPage.mFilePosition;
                thisPage.getPagedFile().getFile().writeInt(NOT_LINKED, aFilePosition);
                int aPageSize = thisPage.getMaxSize() - mPageSpace;
                // The size recorded is the bytes already on the page plus the new ones. With 100
                // bytes there and 20 new, the data goes to offset 100 and the size becomes 120.
                thisPage.writeData(mBuffer, aFilePosition + AFTER_MAGIC, offset, nBytesWanted, aPageSize, aPageSize + nBytesWanted);
                mPageSpace -= nBytesWanted;
            }
            mBufferPosition = 0;
            mPage = thisPage;
        }

        public void write(byte[] theData, int theOffset, int theLength) throws IOException {
            // Strictly less than the free buffer room, so a write that would fill the buffer goes
            // byte by byte and flushes at the right point. The byte loop also stops at the end of
            // theData.
            if (theLength < (mBuffer.length - mBufferPosition)) {
                System.arraycopy(theData, theOffset, mBuffer, mBufferPosition, theLength);
                mBufferPosition += theLength;
                if (mPosition == mLength) {
                    mLength += theLength;
                }
                mPosition += theLength;
            }
            else {
                for (int i = theOffset; i < theOffset + theLength && i < theData.length; i++) {
                    writeByte(theData[i]);
                }
            }
        }
    }

    /**
     * A writer that buffers all data in memory and writes it to the linked pages on flush.
     */
    private static class Writer extends MemoryByteWriter implements PageByteWriter {

        /**
         * The current page
         */
        private MultiPage mPage;

        /**
         * Create a new page writer
         *
         * @param thePage the page we will write into.
         */
        public Writer(MultiPage thePage) {
            mPage = thePage;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void limit(int thePageLimit) {
            // no-op
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void reset(Page thePage) throws IllegalArgumentException {
            mPage = (MultiPage) thePage;
        }

        /**
         * Write the data in the buffer to the file.  If the data is greater than
         * one page in size, then we will try and use one or more linked pages.
         *
         * @throws IOException if there is an error writing to the paged file or manager.
         */
        @Override
        public void flush() throws IOException {
            int offset = 0;
            // The count is the bytes written so far, capped at the array length.
            int nBytesWanted = Math.min(position, bytes.length - offset);

            // iterate over the pages
            boolean newPage = false;
            MultiPage thisPage = mPage;
            // Uses a strict >, unlike MultiPageWriter, so data that exactly fills a page stays on
            // one unlinked page.
            while (nBytesWanted > thisPage.getMaxSize()) {

                PagedFile aPagedFile = thisPage.getPagedFile();
                long aFilePosition = thisPage.mFilePosition;

                // read the magic number
                int magicNumber = aPagedFile.getFile().readInt(aFilePosition);

                MultiPage nextPage;
                if (newPage || magicNumber != LINKED) {
                    nextPage = (MultiPage) thisPage.getManager().newPage();
                    newPage = true;
                }
                else {
                    long id = aPagedFile.getFile().readLong(aFilePosition + AFTER_MAGIC);
                    nextPage = (MultiPage) thisPage.getManager().getPage(id);
                }
                aPagedFile.getFile().writeInt(LINKED, aFilePosition);
                aPagedFile.getFile().writeLong(nextPage.getID(), aFilePosition + AFTER_MAGIC);
                int nBytesToWrite = thisPage.getMaxSize();
                thisPage.writeData(bytes, aFilePosition + HEADER_SIZE - (Integer.SIZE / Byte.SIZE), offset, nBytesToWrite);
                thisPage = nextPage;
                offset += nBytesToWrite;
                nBytesWanted -= nBytesToWrite;
            }

            // When only existing pages were reused, any pages after the last one still belong to
            // the old chain and are freed here. This does not change thisPage's own magic number;
            // the write below does.
            if (!newPage) {
                thisPage.freeLinkedPages();
            }

            // An empty writer still marks the page unlinked, with size 0.
            if (nBytesWanted > 0 || position == 0) {
                long aFilePosition = thisPage.mFilePosition;
                thisPage.getPagedFile().getFile().writeInt(NOT_LINKED, aFilePosition);
                thisPage.writeData(bytes, aFilePosition + AFTER_MAGIC, offset, nBytesWanted);
            }
        }
    }

    /**
     * Free all the pages linked from this page.
     *
     * @throws IOException if there is an error reading or freeing the pages
     */
    private void freeLinkedPages() throws IOException {
        // get the list of pages
        LongArrayList aLinkedPages = new LongArrayList();

        // get the list of all the pages
        MultiPage thisPage = this;
        // All IDs are gathered before any page is freed, so the whole chain is read first. Only
        // pages after this one are freed; this page's header is left as it is.
        PageManager aManager = getManager();
        while (thisPage != null) {
            IOFile aFile = thisPage.getPagedFile().getFile();
            long aFilePosition = thisPage.mFilePosition;

            // read the magic number
            int magicNumber = aFile.readInt(aFilePosition);

            // we have another page to work with
            if (magicNumber == LINKED) {
                // get the next page location.
                long id = aFile.readLong(aFilePosition + AFTER_MAGIC);
                aLinkedPages.add(id);
                thisPage = (MultiPage) aManager.getPage(id);
            }
            // there is no next page; we are done
            else {
                thisPage = null;
            }
        }

        // release each page
        for (LongCursor aCursor : aLinkedPages) {
            aManager.freePage(aCursor.value);
        }
    }

    /**
     * Free all the pages linked from this page, marking each linked page in the chain as unlinked first.
     *
     * @throws IOException if there is an error reading, writing or freeing the pages
     */
    private void freeLinkedPages2() throws IOException {
        // get the list of pages
        LongArrayList aLinkedPages = new LongArrayList();

        // get the list of all the pages
        MultiPage thisPage = this;
        PageManager aManager = getManager();
        while (thisPage != null) {
            IOFile aFile = thisPage.getPagedFile().getFile();
            long aFilePosition = thisPage.mFilePosition;

            // read the magic number
            int magicNumber = aFile.readInt(aFilePosition);

            // we have another page to work with
            if (magicNumber == LINKED) {
                // Each linked page, this head included, is marked unlinked before the collected
                // IDs are freed.
                thisPage.getPagedFile().getFile().writeInt(NOT_LINKED, thisPage.mFilePosition);
                // get the next page location.
                long id = aFile.readLong(aFilePosition + AFTER_MAGIC);
                aLinkedPages.add(id);
                thisPage = (MultiPage) aManager.getPage(id);
            }
            // there is no next page; we are done
            else {
                thisPage = null;
            }
        }

        // release each page
        for (LongCursor aCursor : aLinkedPages) {
            aManager.freePage(aCursor.value);
        }
    }

    /**
     * Write some data to this page.  It is not transactional
     *
     * @param theData the data to write
     * @param thePosition the position in the file this is being written to
     * @param offset the offset into the data where the information starts
     * @param theSize the amount of data to write
     * @return <code>true</code> if everything worked; otherwise <code>false</code>
     * @throws IOException if there was an error writing to the page
     */
    private boolean writeData(byte[] theData, long thePosition, int offset, int theSize) throws IOException {

        // Limited to one page's data area. The result is always true; failures come only as
        // exceptions.
        if (theSize > getMaxSize()) {
            throw new IOException("Data is too big for page. " + theSize + " > " + getMaxSize());
        }

        // write the size of the data in this page
        mPagedFile.getFile().writeInt(theSize, thePosition);
        // write the data and as much as was said we would do
        mPagedFile.getFile().write(theData, thePosition + (Integer.SIZE / Byte.SIZE), offset, theSize);

        return true;
    }

    /**
     * Write some data to this page.  It is not transactional
     *
     * @param theData the data to write
     * @param thePosition the position in the file this is being written to
     * @param offset the offset into the data where the information starts
     * @param length the amount of data to write
     * @param theOffset the offset into the page data where the writing starts
     * @param theSize the data size recorded for this page
     * @return <code>true</code> if everything worked; otherwise <code>false</code>
     * @throws IOException if there was an error writing to the page
     */
    private boolean writeData(byte[] theData,
                              long thePosition,
                              int offset,
                              int length,
                              long theOffset,
                              int theSize) throws IOException {

        // theOffset places the data inside the page's data area, while theSize, the value stored
        // in the size field, covers earlier bytes too. With 100 bytes already present and 20
        // appended, theOffset is 100 and theSize is 120. Only length is checked against
        // getMaxSize().
        if (length > getMaxSize()) {
            throw new IOException("Data is too big for page. " + length + " > " + getMaxSize());
        }

        // write the size of the data in this page
        mPagedFile.getFile().writeInt(theSize, thePosition);
        // write the data and as much as was said we would do
        mPagedFile.getFile().write(theData, thePosition + (Integer.SIZE / Byte.SIZE) + theOffset, offset, length);

        return true;
    }


    /**
     * A factory for creating multi-page objects.
     */
    public static class Factory implements Page.Factory {

        /**
         * {@inheritDoc}
         */
        @Override
        public MultiPage create(PagedFile thePagedFile, long theFilePosition, long theID) {
            return new MultiPage(thePagedFile, theFilePosition, theID);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getReservedPageSize() {
            // 16 bytes per page are reserved for the magic number, next page ID and data size.
            return HEADER_SIZE;
        }
    }
}
