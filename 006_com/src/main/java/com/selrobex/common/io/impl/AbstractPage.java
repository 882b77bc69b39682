package com.selrobex.common.io.impl;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;

/**
 * Base for pages: a page knows its file, where it starts in that file and its id.
 */
public abstract class AbstractPage implements Page {

	/**
	 * The paged file holding the page
	 */
	protected final PagedFile mPagedFile;

	/**
	 * The position of the first byte of the page in the underlying file
	 */
	protected final long mFilePosition;

	/**
	 * The id of the page in its manager
	 */
	protected final long mID;

	protected AbstractPage(PagedFile thePagedFile, long theFilePosition, long theID) {
		mPagedFile = thePagedFile;
		mFilePosition = theFilePosition;
		mID = theID;
	}

	@Override
	public long getID() {
		return mID;
	}

	public PagedFile getPagedFile() {
		return mPagedFile;
	}

	@Override
	public PageManager getManager() {
		return mPagedFile.getManager();
	}

	@Override
	public boolean equals(Object theObject) {
		if (this == theObject) {
			return true;
		}
		if (!(theObject instanceof AbstractPage)) {
			return false;
		}
		AbstractPage aPage = (AbstractPage) theObject;
		return mID == aPage.mID && mPagedFile.getManager() == aPage.mPagedFile.getManager();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mID);
	}

	@Override
	public String toString() {
		return "Page " + mID + " at " + mFilePosition + " of " + mPagedFile;
	}
}
