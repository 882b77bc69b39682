package com.selrobex.common.io.impl;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.IOException;

/**
 * Page Object Writer Implementation
 */
public class PageObjectWriterImpl<T> extends AbstractObjectWriter<T> implements PageObjectWriter<T> {

	/**
	 * Always false here, so mDebug is never assigned in the code shown.
	 */
	private static final boolean DEBUG = false;

	/**
	 * The page supplier
	 */
	private final PageManager mPageSupplier;

	/**
	 * The object writer factory
	 */
	private final ObjectWriterFactory<T> mFactory;

	/**
	 * The listener for when pages are created
	 */
	private PageListener<T> mListener;

	/**
	 * The current page
	 */
	private Page mCurrentPage;

	/**
	 * The object with which we started
	 */
	private T mPageStart;

	/**
	 * The last object added to the page
	 */
	private T mPageEnd;

	/**
	 * The number of objects in the page
	 */
	private int mObjectCount;

	/**
	 * The page size limit, or {@code -1}, if limit is not used
	 */
	private int mPageLimit = -1;

	/**
	 * The current object writer
	 */
	private ObjectWriter<T> mObjectWriter;

	private PageByteWriter mByteWriter;

	private StringBuilder mDebug = null;

	/**
	 * Checked before each new page, so a cancelled write stops at a page boundary
	 */
	private CancelCheck mCancelCheck;

	/**
	 * Create a new PageObjectWriterImpl
	 */
	public PageObjectWriterImpl(PageManager thePageSupplier,
								ObjectWriterFactory<T> theFactory) {
		Preconditions.checkNotNull(thePageSupplier);
		Preconditions.checkNotNull(theFactory);

		mPageSupplier = thePageSupplier;
		mFactory = theFactory;
		mCancelCheck = CancelCheck.DUMMY;
	}

	/**
	 * Create a new PageObjectWriterImpl that checks for cancellation before each new page.
	 */
	public PageObjectWriterImpl(PageManager thePageSupplier,
								ObjectWriterFactory<T> theFactory,
								CancelCheck theCancelCheck) {
		this(thePageSupplier, theFactory);
		mCancelCheck = Preconditions.checkNotNull(theCancelCheck);
	}

	/**
	 * Limit the current page size to the specified number of bytes.
	 *
	 * @param thePageLimit the page size byte limit
	 */
	@Override
	public void limit(int thePageLimit) {
		mPageLimit = thePageLimit;
		// mByteWriter exists only while a page is open; otherwise the limit is applied in
		// createPage when the next page opens.
		if (mObjectWriter != null) {
			mByteWriter.limit(mPageLimit);
		}
	}

	/**
	 * Writes the given object using the object writer available.  If this is the first object written, creates
	 * a new page.  If the object does not fit in the current page, the page is flushed and the object is
	 * written to a new page.
	 *
	 * @param theObject the object to write
	 * @throws IOException If there is an error writing the object
	 * @see ObjectWriter#write(Object)
	 */
	@Override
	public void write(T theObject) throws IOException {

		// A page is allocated lazily on the first object, so a writer that is never written to
		// allocates nothing.
		if (mObjectCount == 0) {
			createPage();

			mPageStart = theObject;
		}

		// Position before this object, so a write that overflows the limit can be rolled back to
		// here.
		final long aPagePos = mByteWriter.getPosition();

		mObjectWriter.write(theObject);
		// On overflow the partial bytes are discarded by rewinding, the page holding the earlier
		// objects is reported, and the object is rewritten as the first object of a fresh page.
		// Because flushPage resets mPageLimit to -1, the fresh page has no limit unless limit() is
		// called again.
		if (mByteWriter.isOverflowed()) {
			mByteWriter.setPosition(aPagePos);

			if (mObjectCount == 0) {
				mPageSupplier.freePage(mCurrentPage.getID());
				reset();
			}
			flushPage();
			createPage();

			mObjectWriter.write(theObject);
			mPageStart = theObject;

			assert !mByteWriter.isOverflowed() : "Cannot fit a single object in a page";
		}

		mPageEnd = theObject;
		mObjectCount++;
	}

	@Override
	public void cancel() {
		// Only an open page holds an allocated page. Cancelling frees it without notifying the
		// listener, and does nothing when no object was written.
		if (mObjectCount > 0) {
			mPageSupplier.freePage(mCurrentPage.getID());

			reset();
		}
	}

	/**
	 * Flush the current page
	 */
	@Override
	public void flush() throws IOException {
		flushPage();
	}

	/**
	 * Add a listener that is notified when new pages are created.
	 *
	 * @param theListener the listener for when pages are created
	 */
	@Override
	public void listener(PageListener<T> theListener) {
		mListener = theListener;
	}


	/**
	 * Flush the current page and notify the listener
	 */
	private void flushPage() throws IOException {

		// An empty page is neither flushed nor reported.
		if (mObjectCount > 0) {
			mObjectWriter.flush();

			if (mListener != null) {
				// bytesWritten() must be read before reset() clears mByteWriter, otherwise it
				// would report 0.
				mListener.pageCreated(mCurrentPage.getID(),
									  mPageStart,
									  mPageEnd,
									  mObjectCount,
									  bytesWritten());
			}

			reset();
		}
	}

	/**
	 * Reset the page writing
	 */
	private void reset() {

		mCurrentPage = null;
		mPageEnd = null;
		mPageStart = null;
		mObjectCount = 0;
		// The limit is cleared too, so a limit set through limit() covers only the current or next
		// page.
		mPageLimit = -1;
		mByteWriter = null;
		mObjectWriter = null;
	}

	/**
	 * Create a new page
	 */
	private void createPage() throws IOException {
		mCancelCheck.check();
		mCurrentPage = mPageSupplier.newPage();
		mByteWriter = mCurrentPage.write();
		mObjectWriter = mFactory.writer(mByteWriter);

		if (mPageLimit != -1) {
			mByteWriter.limit(mPageLimit);
		}
	}

	/**
	 * Returns the number of objects written
	 *
	 * @return the number of objects written
	 */
	@Override
	public int objectsWritten() {
		return mObjectCount;
	}

	/**
	 * Returns the number of bytes written
	 *
	 * @return the number of bytes written
	 */
	@Override
	public int bytesWritten() {
		try {
			// The position is a long; saturatedCast clamps it to Integer.MAX_VALUE instead of
			// wrapping. Returns 0 when no page is open.
			return mByteWriter == null ? 0 : Ints.saturatedCast(mByteWriter.getPosition());
		}
		catch (IOException e) {
			// bytesWritten declares no IOException, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}

	}
}
