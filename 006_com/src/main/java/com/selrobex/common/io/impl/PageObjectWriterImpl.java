package com.selrobex.common.io.impl;

import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Writes objects across pages obtained from a {@link PageManager}, notifying the listener
 * whenever a page is completed.
 */
public class PageObjectWriterImpl<T> extends AbstractObjectWriter<T> implements PageObjectWriter<T> {
	
	/**
	 * When the limit is NO_LIMIT, the byte writer is not limited.
	 */
	private static final int NO_LIMIT = -1;

	private final PageManager mPageSupplier;
	
	private final ObjectWriterFactory<T> mFactory;
	
	private PageListener<T> mListener;
	
	private Page mCurrentPage;
	
	private T mPageStart;
	
	private T mPageEnd;
	
	private int mObjectCount;
			
	private int mPageLimit = NO_LIMIT;
	
	private ObjectWriter<T> mObjectWriter;
	
	private PageByteWriter mByteWriter;
	
	public PageObjectWriterImpl(PageManager thePageSupplier, ObjectWriterFactory<T> theFactory) {
		Preconditions.checkNotNull(thePageSupplier);
		Preconditions.checkNotNull(theFactory);
		
		mPageSupplier = thePageSupplier;
		mFactory = theFactory;
	}
	
	@Override
	public void limit(int thePageLimit) {
		// The limit takes effect on pages created afterwards, and flush removes it.
		mPageLimit = thePageLimit;
	}

	/**
	 * A page is opened on the first write. If an object overflows the page, the write head is
	 * rolled back, the page is reported without that object, and the object is rewritten at the
	 * start of a fresh page. An object larger than a page is caught only by the assert under -ea.
	 */
	@Override
	public void write(T theObject) throws IOException {
		// theObject could be a chunk or a single object
		if (mObjectCount == 0) {
			createPage();
			
			mPageStart = theObject;
		}
		
		// first, record where we are.  We might need to reset the write
		// head if this object doesn't fit on this page after we write it.
		long aPagePos = mByteWriter.getPosition();
		
		// try to write the object
		mObjectWriter.write(theObject);
				
		// now we'll check to see if we filled up the page.
		if (mByteWriter.isOverflowed()) {
			// filled it up!

			// reset previous position, now that we know we don't fit
			mByteWriter.setPosition(aPagePos);			
			
			// mPageEnd and mObjectCount do not yet include theObject, so the reported page
			// excludes it.
			flushPage();
						
			// create a new page for our object
			createPage();
			
			// rewrite our object
			mObjectWriter.write(theObject);
			
			mPageStart = theObject;

			// since we created a new page, just add the object, don't
			// notify the listener this object is filling the page.
			assert !mByteWriter.isOverflowed() : "Cannot fit a single object in a page";
		}

		mPageEnd = theObject;
			
		mObjectCount++;		
	}
	
	/**
	 * Only the current, unreported page is freed. Pages already passed to the listener are kept.
	 */
	@Override
	public void cancel() {
		if (mObjectCount > 0) {
			mPageSupplier.freePage(mCurrentPage.getID());
			
			reset();
		}
	}

	@Override
	public void flush() throws IOException {
		flushPage();
				
		// remove any page limit
		mPageLimit = NO_LIMIT;
	}

	@Override
	public void listener(PageListener<T> theListener) {
		mListener = theListener;
	}
	
	/**
	 * The listener receives the page ID, the first and last objects, and the count. The reset
	 * makes the next write open a new page.
	 */
	private void flushPage() throws IOException {
		// this will push out any leftover stuff to the page
		if (mObjectCount > 0) {
			mObjectWriter.flush();
			
			// pass the page off to the listener
			if (mListener != null) {
				mListener.pageCreated(mCurrentPage.getID(), mPageStart, mPageEnd, mObjectCount);
			}
			
			reset();
		}	
	}
	
	private void reset() {
		mCurrentPage = null;
		
		mPageEnd = null;
		
		mPageStart = null;
		
		mObjectCount = 0;	
	}
	
	private void createPage() throws IOException {
		// get a new page, which will be used for the writer.
		mCurrentPage = mPageSupplier.newPage();
			
		// A single byte writer and a single object writer are reused across pages, and reset
		// points them at each new page.
		if (mByteWriter == null) {
			// the first time through the byte writer won't exist, so we'll 
			// create a new one.
			mByteWriter = mCurrentPage.write();
			
			mObjectWriter = mFactory.writer(mByteWriter);
		}
		else {
			// when the writer is not null, that means we've already created
			// a page, so we can just reset the byte writer to use with the
			// new page we just requested. 			
			mByteWriter.reset(mCurrentPage);
		}
		
		// keep limiting the byte writer
		if (mPageLimit != NO_LIMIT) {
			mByteWriter.limit(mPageLimit);
		}
	}

}
