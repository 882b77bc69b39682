/*
 * Collects page-manager settings through chained setters. build checks that a file size, page size
 * and file name were given, then passes everything to PageManagerImpl with a single-page or
 * multi-page factory and a PagedFileImpl factory. Flags that are never set default to keeping
 * existing files, single pages, read-write access and a non-temporary manager.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFileFactory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Builder for building a {@link PageManager}, using a variety of options
 */
public final class PageManagerBuilder {

	/**
	 * Marks a size as unset; passing -1 explicitly is also treated as unset and makes build fail.
	 */
	private static final int NO_SIZE = -1;

	private int mPageSize = NO_SIZE;

	/**
	 * Upper bound for each file. The manager fits (fileSize - 8) / pageSize pages per file, so
	 * 1,048,584 and 4,096 give 256.
	 */
	private long mFileSize = NO_SIZE;

	private boolean mClear = false;

	private String mFileName = null;

	private boolean mMultiPage = false;

	private boolean isReadOnly = false;

	private boolean isTemp = false;

	public PageManagerBuilder fileName(String theFileName) {
		mFileName = theFileName;
		return this;
	}

	public PageManagerBuilder clear() {
		mClear = true;
		return this;
	}

	public PageManagerBuilder fileSize(long theSize) {
		mFileSize = theSize;
		return this;
	}

	public PageManagerBuilder pageSize(int theSize) {
		mPageSize = theSize;
		return this;
	}

	public PageManagerBuilder multiPage() {
		mMultiPage = true;
		return this;
	}

	public PageManagerBuilder singlePage() {
		// The two calls override each other, so whichever of multiPage and singlePage comes last
		// wins.
		mMultiPage = false;
		return this;
	}

	public PageManagerBuilder readOnly() {
		isReadOnly = true;
		return this;
	}

	public PageManagerBuilder temporary() {
		isTemp = true;
		return this;
	}

	/**
	 * Build the page manager using the configuration values supplied to the builder
	 */
	public PageManager build(DiskDirectory theDirectory) throws IOException {
		// A failing check throws IllegalArgumentException; PageManagerImpl enforces the minimum
		// page size of 16 later.
		Preconditions.checkArgument(mFileSize != NO_SIZE, "You must set a file size for the page manager.");
		Preconditions.checkArgument(mPageSize != NO_SIZE, "You must set a page size for the page manager.");
		Preconditions.checkArgument(mFileName != null, "You must specify a file name for the page manager");

		return new PageManagerImpl(theDirectory, mFileName, createPagedFileFactory(), createPageFactory(), mFileSize, mPageSize, mClear, isTemp, isReadOnly);
	}


	/**
	 * Create an appropriate {@link com.selrobex.common.io.Page.Factory} given the configuration
	 */
	private Page.Factory createPageFactory() {
		if (mMultiPage) {
			return new MultiPage.Factory();
		}
		else {
			return new SinglePage.Factory();
		}
	}

	/**
	 * Create an appropriate {@link com.selrobex.common.io.PagedFileFactory} given the configuration
	 */
	private PagedFileFactory createPagedFileFactory() {
		// Constructor reference: each file is built from the disk file, the manager, the page
		// factory and its index in the manager's file list.
		return PagedFileImpl::new;
	}
}
