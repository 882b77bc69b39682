package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.io.Page;
import com.selrobex.drasator.index.ImmutableIndexedCollection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * <p>
 * Represents a single on disk page associated with a BTree
 * </p>
 */
public interface TreePage<T> extends ImmutableIndexedCollection<T> {

    /**
     * Id of the backing disk page. AbstractTreePage reads it from its Page.
     */
    long getID();

    /**
     * Return the first element in this page.
     *
     * @return the first element
     */
    T getFirst();

    /**
     * Return the last element in this page.
     *
     * @return the last element.
     */
    T getLast();

    /**
     * Return whether this page is empty.
     *
     * @return whether this page is empty
     */
    boolean isEmpty();

    /**
     * Writes the values to disk
     */
    void persist() throws IndexException;

    /**
     * @return an object that can be used to compress and decompress this tree page
     */
    SortedDataCompressor<T> compressor();

    /**
     * Return an iterator into this tree page.
     * <br/>
     * Must be unmodifiable though multiple IndexedCollection's may be accessed at the same time.
     *
     * @return the iterator into this tree page
     */
    @Override
    PeekingSkippingIterator<T> iterator();

    /**
     * @return the size in bytes of this tree page
     */
    int getByteCount();
    
    /**
     * @return the maximum size in bytes of this tree page
     */
    int getMaxSize();

    /**
     * When theNew is true the page starts empty instead of decoding the stored bytes.
     * ArrayTreePage then starts with room for 10 elements.
     */
    interface Factory {
        <T> TreePage<T> create(TreePageManager<T> pageManager, Page theP, boolean theNew) throws IOException;
    }
}
