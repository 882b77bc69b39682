/*
 * Bulk-loader base that merges default and supplied options, then adjusts them for the load. It
 * caps the bulk bucket size on machines with little heap, resets the statistics update count,
 * ensures a last-committed transaction id and starts the load and total timers. When progress
 * monitoring is enabled, it routes progress text to the logging system at INFO. Subclasses check
 * sizes against the license limit with assertSizeLimit, and namespaces added during the load are
 * kept in an unbounded queue.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Memory;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Stopwatch;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;

import java.io.PrintStream;
import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIndexBulkLoader implements IndexBulkLoader {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexBulkLoader.class);

    /**
     * Timer for the loading time
     */
    protected final Stopwatch mLoadTimer;

    /**
     * Timer for the total time of the load
     */
    protected final Stopwatch mTotalTimer;

    /**
     * The output for any loading progress information
     */
    protected final Optional<PrintStream> progressOutput;

    /** Duration format used for reporting */
    protected static DurationFormat FORMAT = DurationFormat.LONG;

    /**
     * Metadata for the load
     */
    protected final Metadata mOptions;

    /**
     * Namespaces that have been used with this loader
     */
    private final BlockingQueue<Namespace> mNamespaces;

    /**
     * Database size limit for the current license
     */
    private final long mIndexSizeLimit;

    protected AbstractIndexBulkLoader(final Metadata theOptions, final Metadata theDefaultOptions) {
        mOptions = MetaProperties.combine(theDefaultOptions, theOptions);

        // Requires IndexLimit.KEY in the combined options; otherwise getSizeLimit is called on
        // null.
        mIndexSizeLimit = mOptions.<IndexLimit>get(IndexLimit.KEY).getSizeLimit();

        // 756 MiB is 792,723,456 bytes. With a 512 MiB maximum heap, a bucket size of 250000
        // becomes 100000, while 50000 stays unchanged.
        long lowMem = 756L * 1024 * 1024;
        long maxMem = Memory.max();

        if (maxMem < lowMem) {
            int bulkLoadingBucketSize = mOptions.get(DiskOptions.BULK_LOADING_BUCKET_SIZE);
            mOptions.set(DiskOptions.BULK_LOADING_BUCKET_SIZE, Math.min(100000, bulkLoadingBucketSize));

            LOGGER.debug("Overriding bucket length due to low memory: " + Memory.readable(maxMem));
        }

        // start counting statistics updates from zero for the loaded data
        mOptions.set(IndexOptions.STATS_UPDATE_COUNT, 0L);

        // An id already supplied is kept; only a missing one gets a random UUID.
        if (!mOptions.contains(IndexOptions.LAST_COMMITTED_TX)) {
            mOptions.set(IndexOptions.LAST_COMMITTED_TX, UUID.randomUUID());
        }

        mLoadTimer = Stopwatch.createStarted();
        mTotalTimer = Stopwatch.createStarted();

        Boolean isProgressEnabled = mOptions.get(DatabaseOptions.PROGRESS_MONITOR_ENABLED);
        // A null setting counts as disabled.
        if (isProgressEnabled != null && isProgressEnabled) {
            progressOutput = Optional.of(IoBuilder.forLogger(Index.class).setLevel(Level.INFO).buildPrintStream());
            // The stream is also stored in the options so that code reading PROGRESS_OUTPUT writes
            // to the same logger-backed stream.
            mOptions.set(IndexOptions.PROGRESS_OUTPUT, progressOutput.get());
        }
        else {
            progressOutput = Optional.empty();
        }

        // The queue is unbounded, so offer() keeps every namespace.
        // Duplicates are not filtered.
        mNamespaces = new LinkedBlockingQueue<>();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loader: {}", getClass().getName());
        }
    }

    @Override
    public Optional<PrintStream> getProgressOutput(){
        return progressOutput;
    }

    protected void assertSizeLimit(final long theIndexSize) throws IndexException {
        // Strictly greater: with a limit of 1000, a size of 1000 passes and 1001 throws.
        if (theIndexSize > mIndexSizeLimit) {
            throw new IndexException(new DrasatorLicenseException("Database size exceeds the limit allowed by the license: " + mIndexSizeLimit));
        }
    }

    @Override
    public void addNamespace(final String prefix, final String uri) {
        mNamespaces.offer(Values.namespace(prefix, uri));
    }

    @Override
    public Iterable<Namespace> getNamespaces() {
        // Returns the live queue, so callers also see namespaces added later.
        return mNamespaces;
    }

    @Override
    public void close() {
        // nothing to do
    }

    @Override
    public Metadata getOptions() {
        return mOptions;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void cancelAndWait() {
        throw new NotImplementedException("Not yet implemented");
    }
}
