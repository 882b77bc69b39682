/*
 * Ties a B-tree page to its manager and its disk page: the comparator and compressor come from the
 * manager, and the id and maximum size come from the disk page. Subclasses hold the elements and
 * supply iteration and size. Persisting streams those elements through the compressor into the
 * page's writer and flushes only when all of them fit.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageFullException;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTreePage<T> implements TreePage<T> {

  protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractTreePage.class);

  protected final TreePageManager<T> mPageManager;

  private Page mPage;

  protected int mByteCount;

  protected AbstractTreePage(TreePageManager<T> pageManager, Page theP) {
    mPageManager = pageManager;
    mPage = theP;
    // -1 marks the byte count as unknown, and getByteCount reports -1 until a subclass assigns it.
    mByteCount = -1;
  }

  protected AbstractTreePage(AbstractTreePage<T> other) {
    mPageManager = other.mPageManager;
    mPage = other.mPage;
    mByteCount = other.mByteCount;
  }

  @Override
  public Comparator<T> comparator() {
    return mPageManager.comparator();
  }

  @Override
  public SortedDataCompressor<T> compressor() {
    return mPageManager.compressor();
  }

  @Override
  public long getID() {
    return mPage.getID();
  }

  protected Comparator<T> getComparator() {
    return comparator();
  }

    @Override
    public int getByteCount() {
        return mByteCount;
    }

    @Override
    public int getMaxSize() {
        return mPage.getMaxSize();
    }
    
    @Override
    public void persist() throws IndexException, TreePageFullException {
        try {
            final int aMaxPageSize = mPage.getMaxSize();

            PageByteWriter aWriter = mPage.write();
            // compressUntil is given the page's maximum size as its limit and returns how many
            // elements it wrote. If that is fewer than size(), for example 80 of 100, the
            // exception carries 80 and the writer is never flushed.
            int aWritten = compressor().compressUntil(iterator(), aMaxPageSize, aWriter);
            if (aWritten < size()) {
                throw new TreePageFullException(aWritten);
            }
            aWriter.flush();
        }
        catch (IOException e) {
            // Failures while opening, writing or flushing the page reach callers only as
            // IndexException.
            throw new IndexException(e);
        }
    }
}
