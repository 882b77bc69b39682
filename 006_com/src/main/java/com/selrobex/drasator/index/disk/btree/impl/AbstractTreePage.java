package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.FlushableByteWriter;
import com.selrobex.common.io.Page;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunctions;
import com.selrobex.drasator.index.IndexUpdater;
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

    protected AbstractTreePage(final TreePageManager<T> thePageManager, final Page thePage) {
        mPageManager = thePageManager;
        mPage = thePage;
        mByteCount = -1;
    }

    protected AbstractTreePage(final AbstractTreePage<T> theOther) {
        mPageManager = theOther.mPageManager;
        mPage = theOther.mPage;
        mByteCount = theOther.mByteCount;
    }

    @Override
    public SortedDataCompressor<T> compressor() {
        return mPageManager.compressor();
    }

    @Override
    public Comparator<T> comparator() {
        return mPageManager.comparator();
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
    public int getMaxSize() { return mPage.getMaxSize(); }

    @Override
    public final boolean insert(final T... theValues) throws IndexException {
        long aSize = size();

        insert().values(theValues).finish();

        return aSize != size();
    }

    @Override
    public final boolean delete(final T... theValues) throws IndexException {
        long aSize = size();

        delete().values(theValues).finish();

        return aSize != size();
    }

    @Override
    public final IndexUpdater<T> insert() {
        return update(IndexUpdateFunctions.<T>insert());
    }

    @Override
    public final IndexUpdater<T> delete() {
        return update(IndexUpdateFunctions.<T>delete());
    }

    @Override
    public void persist() throws IndexException, TreePageFullException {
        try {
            int aMaxPageSize = mPage.getMaxSize();

            FlushableByteWriter aWriter = mPage.write();

            // Only write enough elements to account for the needed size of the page
            int aWritten = compressor().compressUntil(iterator(), aMaxPageSize, aWriter);

            if (aWritten < size()) {
                throw new TreePageFullException(aWritten);
            }

            // Now flush whatever remains to the page.
            aWriter.flush();

        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }
}
