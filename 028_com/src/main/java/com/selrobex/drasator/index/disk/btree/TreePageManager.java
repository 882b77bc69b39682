package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.util.Comparator;

/**
 * <p>
 * Manages the different pages associated with an on disk B-Tree
 * </p>
 */
public interface TreePageManager<T> {

    /**
     * Return the {@link TreePage} for the given page ID. This method will return the page while
     * keeping the page in cache.
     * <br/>
     * Must provide synchronization between reading the {@link TreePage} from disk and inserting in the cache, this
     * prevents incorrect usage of the page manager accidentally corrupting the BTree data.
     *
     * @param pageID the page ID
     * @return the tree page
     */
    TreePage<T> getPage(long pageID);
    
    /**
     * Return the {@link TreePage} for the given page ID. This method will return the page for
     * modification and should provide synchronization for each page ID.
     *
     * @param pageID the page ID
     * @return the page for modification
     */
    TreePage<T> getPage(long pageID, boolean theUpdate);

    /**
     * Free the page associated with the given page ID
     *
     * @param pageId the page ID to free
     */
    void freePage(long pageId);

    /**
     * Return a new page for storing data.
     * <br/>
     * Must only be called when synchronized by the tree editor.
     *
     * @return a page for storing data
     * @throws IndexException 
     */
    TreePage<T> newPage() throws IndexException;

    /**
     * @return the object writer for writing data
     */
    PageObjectWriter<T> getObjectWriter();

    /**
     * @return an object to compress and decompress values on the tree page
     */
    SortedDataCompressor<T> compressor();

    /**
     * @return the comparator for sorting data on the pages
     */
    Comparator<T> comparator();

    /**
     * Return a sorter for sorting values for storage on the pages
     */
    ExternalSorter<T> sorter(Options options);
}
