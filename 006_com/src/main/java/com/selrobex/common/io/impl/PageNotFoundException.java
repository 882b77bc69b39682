package com.selrobex.common.io.impl;

import java.io.IOException;

/**
 * Thrown when a page id names no page of a page manager.
 */
public class PageNotFoundException extends IOException {

	private final long mPageID;

	public PageNotFoundException(long thePageID) {
		super("Page not found: " + thePageID);
		mPageID = thePageID;
	}

	public long getPageID() {
		return mPageID;
	}
}
