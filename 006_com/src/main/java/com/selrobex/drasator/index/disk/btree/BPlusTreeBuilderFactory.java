package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.drasator.index.AddListener;
import com.selrobex.drasator.index.disk.btree.impl.DefaultUnsortedBPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.impl.PagedKeysIO;
import com.selrobex.drasator.index.disk.btree.impl.SingleManagerUnsortedBPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.impl.SortedBPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.impl.UnsortedBPlusTreeBuilder;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Comparator;

/**
 * A factory for creating sorted and unsorted b+tree builders
 *
 *
 */
public final class BPlusTreeBuilderFactory<T> {

    /**
     * When enabled, unsorted builders try to minimize the disk space used at the cost of additional bookkeeping in ram
     */
    private static boolean MINIMIZE_SPACE = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.index.disk.btree.builder.minimize.space", false);

    /**
     * The options
     */
    private Metadata mOptions;

    /**
     * The page manager
     */
    private PageManager mPageManager;

    /**
     * The keys manager
     */
    private KeysIO<T> mKeysIO;

    /**
     * The compression
     */
    private SortedDataCompressor<T> mCompression;

    /**
     * The Comparator
     */
    private Comparator<T> theComparator;

    /**
     * Only the default unsorted builder receives this. The sorted and minimize-space builders
     * ignore it.
     */
    private Directory mDirectory;

    /**
     * Construct a new factory
     * @param <T>
     * @return
     */
    public static <T> BPlusTreeBuilderFactory<T> factory() {
        return new BPlusTreeBuilderFactory<T>();
    }

    /**
     * The progress monitor
     */
    private ProgressMonitor theProgressMonitor = ProgressMonitor.silent();

    /**
     * The Listener
     */
    private AddListener<T> theListener;

    /**
     * Construct a new instance.
     */
    private BPlusTreeBuilderFactory() {
    }

    /**
     * Set the options
     * @param theOpts
     * @return
     */
    public BPlusTreeBuilderFactory<T> options(final Metadata theOpts) {
        mOptions = theOpts;
        return this;
    }

    /**
     * Set the Page Manager
     * @param thePageManager
     * @return
     */
    public BPlusTreeBuilderFactory<T> pages(final PageManager thePageManager) {
        mPageManager = thePageManager;
        return this;
    }

    /**
     * Sets the Key Factory
     * @param theKeysIO
     * @return
     */
    public BPlusTreeBuilderFactory<T> keys(final KeysIO<T> theKeysIO) {
        mKeysIO = theKeysIO;
        return this;
    }

    /**
     * Sets the key factory
     * @param theKeyPage
     * @param thePosPage
     * @return
     */
    public BPlusTreeBuilderFactory<T> keys(final Page theKeyPage, final Page thePosPage) {
        // Call compressor() before this overload, because PagedKeysIO is created with the current
        // compressor right away.
        Preconditions.checkNotNull(mCompression, "Compression has not been defined");
        return keys(new PagedKeysIO<T>(theKeyPage, thePosPage, mCompression));
    }

    public BPlusTreeBuilderFactory<T> keys(final PageManager thePageManager, final long theKeyPage, final long thePosPage) throws IOException {
        Preconditions.checkNotNull(mCompression, "Compression has not been defined");
        // Loads both pages from the given manager and wraps them with the current compressor.
        return keys(thePageManager.getPage(theKeyPage, true), thePageManager.getPage(thePosPage, true));
    }

    /**
     * Set the compression
     * @param theCompression
     * @return
     */
    public BPlusTreeBuilderFactory<T> compressor(final SortedDataCompressor<T> theCompression) {
        mCompression = theCompression;
        return this;
    }

    public BPlusTreeBuilderFactory<T> comparator(final Comparator<T> theComparator) {
        this.theComparator = theComparator;
        return this;
    }

    /**
     * Set the progress monitor
     * @param theProgressMonitor
     * @return
     */
    public BPlusTreeBuilderFactory<T> monitor(final ProgressMonitor theProgressMonitor) {
        this.theProgressMonitor = theProgressMonitor;
        return this;
    }

    /**
     * Set the Add Listener
     * @param theListener
     * @return
     */
    public BPlusTreeBuilderFactory<T> listener(final AddListener<T> theListener) {
        this.theListener = theListener;
        return this;
    }

    /**
     * Set the directory.
     *
     * @param theDirectory the directory
     * @return the BPlusTreeBuilderFactory so we can chain them
     */
    public BPlusTreeBuilderFactory<T> directory(final Directory theDirectory) {
        mDirectory = theDirectory;
        return this;
    }

    /**
     * The sorted builder takes only pages, keys, compression and comparator. Options, monitor,
     * listener and directory have no effect here.
     */
    public SortedBPlusTreeBuilder<T> createSorted() {
        return new SortedBPlusTreeBuilder<T>(mPageManager, mKeysIO, mCompression, theComparator);
    }

    public UnsortedBPlusTreeBuilder<T> createUnsorted() throws IOException {
        // MINIMIZE_SPACE is read once, when the class loads, from a system property and defaults
        // to false. Changing the property later does not switch builders.
        if(MINIMIZE_SPACE) {
            // The single-manager builder receives no directory and works only through
            // mPageManager.
            return new SingleManagerUnsortedBPlusTreeBuilder<T>(mOptions, mPageManager, mKeysIO, mCompression, theComparator, theProgressMonitor, theListener);
        }
        else {
            // The default builder also needs mDirectory, so directory() should be set when this
            // path is taken.
            return new DefaultUnsortedBPlusTreeBuilder<T>(mOptions, mDirectory, mPageManager, mKeysIO, mCompression, theComparator, theProgressMonitor, theListener);
        }
    }
}
