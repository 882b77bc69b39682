/*
 * Fluent builder that assembles a BPlusTreeImpl from a page manager, a KeysIO, a compressor, a
 * comparator and an optional metric registry. Each setter returns the same builder, so calls
 * chain. The keys(Page, Page) and keys(PageManager, long, long) variants make a PagedKeysIO from
 * the current compressor, so compressor must be called first. buildNew and build check that the
 * comparator and compressor are set and differ only in whether the keys start empty or are loaded
 * through the KeysIO. Each built tree gets a fresh TreePageCache, and the builder keeps its
 * settings after build.
 */
package com.selrobex.drasator.index.disk.btree;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.drasator.index.disk.btree.impl.ArrayKeys;
import com.selrobex.drasator.index.disk.btree.impl.ArrayTreePage;
import com.selrobex.drasator.index.disk.btree.impl.BPlusTreeImpl;
import com.selrobex.drasator.index.disk.btree.impl.PagedKeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Comparator;

public final class BPlusTreeFactory<T> {

    private final TreePage.Factory mTreePageFactory;
    private final Keys.Factory mKeysFactory;

    private PageManager mPageManager;
    private KeysIO<T> mKeysIO;

    /**
     * Both start null; build and buildNew throw IllegalStateException if either is still null.
     */
    private SortedDataCompressor<T> mCompressor = null;
    private Comparator<T> mComparator = null;
    /**
     * May stay null and is handed unchanged to TreePageCache.newCache.
     */
    private MetricRegistry mMetricRegistry = null;


    @Inject
    BPlusTreeFactory(final Keys.Factory theKeysFactory,
                     final TreePage.Factory theTreePageFactory) {
        mKeysFactory = theKeysFactory;
        mTreePageFactory = theTreePageFactory;
    }

    /**
     * Uses the array-backed keys and tree page factories, the same implementations DiskIndexModule
     * binds.
     */
    public static <T> BPlusTreeFactory<T> factory() {
        return new BPlusTreeFactory<T>(new ArrayKeys.Factory(), new ArrayTreePage.Factory());
    }

    /**
     * The compressor and comparator setters throw NullPointerException for a null argument.
     */
    public static <T> BPlusTreeFactory<T> factory(SortedDataCompressor<T> theCompressor, Comparator<T> theComparator) {
        return BPlusTreeFactory.<T>factory().compressor(theCompressor).comparator(theComparator);
    }

    public static <T> BPlusTreeFactory<T> factory(Keys.Factory theKeysFactory, TreePage.Factory theTreePageFactory) {
        return new BPlusTreeFactory<T>(theKeysFactory, theTreePageFactory);
    }

    public BPlusTreeFactory<T> metrics(MetricRegistry theRegistry) {
        mMetricRegistry = theRegistry;
        return this;
    }

    public BPlusTreeFactory<T> compressor(SortedDataCompressor<T> theCompressor) {
        Preconditions.checkNotNull(theCompressor, "Cannot provide a null data compressor");
        mCompressor = theCompressor;
        return this;
    }

    public BPlusTreeFactory<T> comparator(Comparator<T> theComparator) {
        Preconditions.checkNotNull(theComparator, "Cannot provide a null comparator");
        mComparator = theComparator;
        return this;
    }

    public BPlusTreeFactory<T> pages(PageManager thePageManager) {
        mPageManager = thePageManager;
        return this;
    }

    public BPlusTreeFactory<T> keys(KeysIO<T> theIO) {
        this.mKeysIO = theIO;
        return this;
    }

    /**
     * Captures the compressor current at this call; setting a different compressor later does not
     * change this KeysIO.
     */
    public BPlusTreeFactory<T> keys(Page theKeyPage, Page thePosPage) {
        Preconditions.checkNotNull(mCompressor, "Compressor has not been defined");

        return keys(new PagedKeysIO<T>(theKeyPage, thePosPage, mCompressor));
    }

    public BPlusTreeFactory<T> keys(PageManager thePages, long theKeysPage, long thePositionsPage) throws IOException {
        Preconditions.checkNotNull(mCompressor, "Compressor has not been defined");

        return keys(thePages.getPage(theKeysPage, true),
                    thePages.getPage(thePositionsPage, true));
    }

    public BPlusTree<T> buildNew() {
        Preconditions.checkState(mComparator != null, "BPlusTree requires a comparator.");
        Preconditions.checkState(mCompressor != null, "BPlusTree requires a sorted data compressor");

        // Keys start empty through createEmpty, whereas build loads them through the KeysIO with
        // create, which may throw IOException.
        return build (mKeysFactory.createEmpty(mKeysIO, mComparator));
    }

    public BPlusTree<T> build() throws IOException {
        Preconditions.checkState(mComparator != null, "BPlusTree requires a comparator.");
        Preconditions.checkState(mCompressor != null, "BPlusTree requires a sorted data compressor");

        return build(mKeysFactory.create(mKeysIO, mComparator));
    }

    private BPlusTree<T> build(Keys<T> theKeys) {
        return new BPlusTreeImpl<T>(mPageManager,
                                    theKeys,
                                    mTreePageFactory,
                                    mKeysFactory,
                                    mCompressor,
                                    mComparator,
                                    TreePageCache.<T>newCache(mMetricRegistry));
    }
}
