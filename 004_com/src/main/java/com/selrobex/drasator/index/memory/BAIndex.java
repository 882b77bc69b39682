package com.selrobex.drasator.index.memory;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.LockIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskIndexConnection;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.MemCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Basic {@link com.selrobex.drasator.index.Index} implementation in which all of the Index data is stored in a
 * {@link BAData}. This may be used in-memory or on disk.
 * </p>
 */
final class BAIndex extends LockIndex implements Index {
    private static Logger LOGGER = LoggerFactory.getLogger(BAIndex.class);

    /**
     * {@link com.selrobex.drasator.index.statistics.SelectivityStatistics.Factory} instance to be used for the index if none is specified.
     */
    public static final SelectivityStatistics.Factory DEFAULT_STATS_FACTORY = new MemCharacteristicSetStatistics.Factory();

    /**
     * Controls whether or not the index is persisted
     */
    private boolean mPersist;

    /**
     * What kind of persistence to use (sync or async).
     */
    private Persist mPersistType = Persist.Sync;

    /**
     * The copy of the data that is used to persist the index.
     */
    private volatile IndexData mDataToPersist = null;

    /**
     * What kind of persistence to use
     */
    public static enum Persist {
        /**
         * Synchronous persistence
         */
        Sync,
        /**
         * Asynchronous persistence
         */
        Async
    }

    /**
     * Construct a new {@link BAIndex} with {@link BAData} and the options encoded in the file.
     *
     * @param theFile     The file for the index.
     * @param theOptions  The options for the index.
     * @param theData     The data for the index.
     * @param theDict     The dictionary for the index.
     * @param theFactory  The factory for the statistics.
     * @throws IndexException If there is an error persisting the index configuration
     */
    BAIndex(final File theFile, final Metadata theOptions, final BAData theData, final MappingDictionary theDict, final SelectivityStatistics.Factory theFactory, final MetricRegistry theMetricRegistry) throws IndexException {
        // A null file gives a null directory, so the index has no on-disk location and only lives
        // in memory.
        super(getDirectory(theFile), new IndexMetadata(2, theOptions), theData, theDict, theFactory, theMetricRegistry);

        // Must run after super(...) because getOptions() reads the metadata built from theOptions
        // in that call.
        setFromOptions();
    }

    private static Directory getDirectory(final File theFile) {
        try {
            // The data goes into the data directory derived from theFile, not into theFile itself.
            return theFile == null ? null : new DiskDirectory(IndexUtils.getDataDir(theFile).toPath(), new ChannelFile.Factory());
        }
        catch (IOException e) {
            // Wrapped unchecked because the constructor declares only IndexException, and this
            // helper runs inside the super(...) argument list.
            throw new RuntimeException(e);
        }
    }

    private void setFromOptions() {
        Metadata aOptions = getOptions();

        setPersist(IndexOptions.isPersist(aOptions));
    }

    private void setPersist(boolean thePersist) {
        mPersist = thePersist;
    }

    boolean isPersist() {
        return mPersist;
    }

    /**
     * mPersistType is never reassigned in this class, so this always returns Sync.
     */
    Persist getPersistSync() {
        return mPersistType;
    }

    @Override
    protected IndexConnection newIndexConnection() {
        return new DiskIndexConnection(this);
    }

    @Override
    public String toString() {
        return "BA" + super.toString();
    }

    @Override
    protected void persist(final IndexData theData) throws IndexException {
        // With persistence off this is a no-op and the index data exists only in memory.
        if (!isPersist()) {
            return;
        }

        LOGGER.debug("Persisting memory index");

        // Every write goes through the synchronized persistSync, whatever mPersistType is set to.
        persistSync(theData);
    }

    @Override
    protected void persistMetadata() throws IndexException {
        // Metadata follows the same persist flag as the data, so a non-persistent index writes
        // nothing to disk.
        if (!isPersist()) {
            return;
        }

        super.persistMetadata();
    }

    /**
     * Synchronized on this index so that concurrent persist calls write one after another.
     */
    synchronized void persistSync(final IndexData theData) throws IndexException {
        super.persist(theData);
    }
}
