package com.selrobex.drasator.index.disk.btree.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayList;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;

/**
* A {@link BPlusTreeBuilder} that builds a {@link BPlusTree} from a pre-sorted set of elements.
* <p/>
* <b>Note</b> that this builder <b>requires</b> that the elements be added in sorted order; the comparator is only
* passed on to the resulting tree.
*/
public class SortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T> {

    private final BPlusTreeFactory<T> mFactory;

    private final KeysIO<T> mKeysIO;

    private final ObjectArrayList<T> mKeys = new ObjectArrayList<T>();

    private final LongArrayList mPositions = new LongArrayList();

    private PageObjectWriter<T> mObjectWriter;

    /**
     * This is the total record count across all written pages. It becomes the tree's total size.
     */
    private int mWrittenCount;

    public SortedBPlusTreeBuilder(PageManager thePageManager, KeysIO<T> theKeysIO, SortedDataCompressor<T> theCompression, Comparator<T> theComparator) {
        mFactory = BPlusTreeFactory.factory()
                                   .comparator(theComparator)
                                   .compressor(theCompression)
                                   .pages(thePageManager)
                                   .keys(theKeysIO);

        mKeysIO = theKeysIO;

        mObjectWriter = new PageObjectWriterImpl<T>(thePageManager, theCompression);

        mObjectWriter.listener(new PageListener<T>() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void pageCreated(long thePageID, T theFirst, T theLast, int theCount) {
                // The first element to be written to the page is the "key" for the new page
                mKeys.add(key(theFirst));
                mPositions.add(thePageID);

                // Keys, positions and the count all grow together, one entry per page created.
                mWrittenCount += theCount;
            }

        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(T theElement) throws IOException {
        mObjectWriter.write(theElement);
    }

    /**
     * This is the hook for the key recorded per page. By default the key is the page's first
     * element.
     */
    protected T key(T theElement) {
        return theElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BPlusTree<T> build() throws IOException {
        // Flushing makes the last partial page fire pageCreated, so its key and position are
        // included below.
        mObjectWriter.flush();

        // The backing buffers can be larger than their contents, so the used length is passed
        // explicitly. For example, 3 pages with a buffer capacity of 16 use only the first 3
        // slots. Keys and positions always have the same count.
        mKeysIO.write(new ArrayKeysInfo<T>(mKeys.buffer, mPositions.buffer, mKeys.elementsCount, mWrittenCount));

        return mFactory.build();
    }
}
