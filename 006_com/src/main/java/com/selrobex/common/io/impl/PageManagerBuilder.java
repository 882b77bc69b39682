/*
 * Gathers settings through chained calls and turns them into a PageManagerImpl. build checks that
 * file size, page size and file name were set, using Guava's checkArgument, which throws
 * IllegalArgumentException. It then picks the page type (MultiPage or SinglePage) and the file
 * backing (memory-mapped or plain) from the flags at that moment. Call order matters: multiPage
 * turns memory mapping off, but a later memMapPages(true) turns it back on, and build then fails.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.PagedFileFactory;

import java.io.IOException;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Builder for {@link PageManager} instances.
 */
public final class PageManagerBuilder {

    /**
     * Flag for a empty size
     */
    private static final int NO_SIZE = -1;

    /**
     * The size of the pages in this manager
     */
    private int mPageSize = NO_SIZE;

    /**
     * The size of the file
     */
    private long mFileSize = NO_SIZE;

    /**
     * Whether to clear the manager when creating it.
     */
    private boolean mClear = false;

    /**
     * Whether the pages should be memory mapped
     */
    private boolean mMemMapPages = false;

    /**
     * The name of the file to back the manager with
     */
    private String mFileName = null;

    /**
     * If we are creating a multi-paged manager
     */
    private boolean mMultiPage = false;

    public PageManagerBuilder fileName(String theFileName) {
        mFileName = theFileName;
        return this;
    }

    /**
     * Only records the flag; PageManagerImpl receives it at build time.
     */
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

    public PageManagerBuilder memMapPages(boolean theMMap) {
        mMemMapPages = theMMap;
        return this;
    }

    /**
     * Memory mapping is cleared because createPagedFileFactory rejects mapping combined with
     * multi-page.
     */
    public PageManagerBuilder multiPage() {
        mMultiPage = true;
        mMemMapPages = false;
        return this;
    }

    public PageManagerBuilder singlePage() {
        mMultiPage = false;
        return this;
    }

    /**
     * An unset size still holds the NO_SIZE sentinel of -1, so passing -1 to fileSize or pageSize
     * also fails this check.
     */
    public PageManager build(Directory theDirectory) throws IOException {
        checkArgument(mFileSize != NO_SIZE, "You must set a file size for the page manager.");
        checkArgument(mPageSize != NO_SIZE, "You must set a page size for the page manager.");
        checkArgument(mFileName != null, "You must specify a file name for the page manager");

        return new PageManagerImpl(theDirectory, mFileName, createPagedFileFactory(), createPageFactory(), mFileSize, mPageSize, mClear);
    }

    /**
     * Chooses which page layout the manager creates, for example MultiPage when multiPage() was
     * the last of the two page-type calls.
     */
    private Page.Factory createPageFactory() {
        if (mMultiPage) {
            return new MultiPage.Factory();
        }
        else {
            return new SinglePage.Factory();
        }
    }

    private PagedFileFactory createPagedFileFactory() {
        if (mMemMapPages) {
            // This is reached only when memMapPages(true) was called after multiPage().
            checkArgument(!mMultiPage, "You cannot use memory mapped files with MultiPage.");
            return new PagedFileFactory() {
                @Override
                public PagedFile create(IOFile theFile, PageManager theManager, Page.Factory theFactory, int theID) throws IOException {
                    // The page factory passed in is not handed to the mapped file, unlike the
                    // non-mapped branch.
                    return new MemMappedPagedFile(theFile, theManager, theID);
                }
            };
        }
        else {
            return new PagedFileFactory() {
                @Override
                public PagedFile create(IOFile theFile, PageManager theManager, Page.Factory theFactory, int theID) throws IOException {
                    return new PagedFileImpl(theFile, theManager, theFactory, theID);
                }
            };
        }
    }
}
