/*
 * Sets up the shared state for a bulk load of an index. It merges the caller's options over
 * defaults, applies memory and progress settings to the merged options, starts two timers and
 * keeps a bounded queue of namespaces. Subclasses do the loading and call assertSizeLimit to stop
 * once the index grows past the configured limit. The merged options, timers and progress stream
 * are open to them as protected fields.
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
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base implementation of the {@link com.selrobex.drasator.index.IndexBulkLoader} interface for subclasses
 *
 */
public abstract class AbstractIndexBulkLoader implements IndexBulkLoader {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexBulkLoader.class);

	protected final Stopwatch mLoadTimer;
	protected final Stopwatch mTotalTimer;
	
	protected final Optional<PrintStream> progressOutput;
	
	protected static DurationFormat FORMAT = DurationFormat.LONG;

	protected final Metadata mOptions;

	/**
	 * Holds at most 100 entries; addNamespace describes what happens when it is full.
	 */
	private final BlockingQueue<Namespace> mNamespaces;
	private final long mIndexSizeLimit;

	protected AbstractIndexBulkLoader(Metadata theOptions, Metadata theDefaultOptions) {

		mOptions = MetaProperties.combine(theDefaultOptions, theOptions);

		// Read once here, so later changes to the IndexLimit option do not affect assertSizeLimit.
		mIndexSizeLimit = mOptions.get(IndexLimit.KEY).getSizeLimit();

		// 756 MiB, that is 792,723,456 bytes; when Memory.max() is below this, the bucket size is
		// capped.
		long lowMem = 756 * 1024 * 1024;
		long maxMem = Memory.max();

		if (maxMem < lowMem) {
			int bulkLoadingBucketSize = mOptions.get(DiskOptions.BULK_LOADING_BUCKET_SIZE);
			// Caps the value and never raises it: a configured 500000 becomes 100000, while 50000
			// stays 50000.
			mOptions.set(DiskOptions.BULK_LOADING_BUCKET_SIZE, Math.min(100000, bulkLoadingBucketSize));
			LOGGER.debug("Overriding bucket length due to low memory: " + Memory.readable(maxMem));
		}

		mOptions.set(IndexOptions.STATS_UPDATE_COUNT, 0L);
		// A transaction id that is already present is kept; a random one is set only when none is
		// given.
		if (!mOptions.contains(IndexOptions.LAST_COMMITTED_TX)) {
			mOptions.set(IndexOptions.LAST_COMMITTED_TX, UUID.randomUUID());
		}		

		mLoadTimer = Stopwatch.createStarted();
		mTotalTimer = Stopwatch.createStarted();

		Boolean isProgressEnabled = mOptions.get(DatabaseOptions.PROGRESS_MONITOR_ENABLED);
		// A missing setting counts as disabled.
		if(isProgressEnabled != null && isProgressEnabled) {
			progressOutput = Optional.of(IoBuilder.forLogger(Index.class)
					.setLevel(Level.INFO)
					.buildPrintStream());
			// Also stored in the options, so code that only receives the options writes to the
			// same INFO-level log stream.
			mOptions.set(IndexOptions.PROGRESS_OUTPUT, progressOutput.get());
		}
		else {
			progressOutput = Optional.empty();
		}
		
		mNamespaces = new ArrayBlockingQueue<>(100);	
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Loader: {}", getClass().getName());
		}
	}
	
	@Override
	public Optional<PrintStream> getProgressOutput(){
		return progressOutput;
	}

	protected void assertSizeLimit(final long theIndexSize) throws IndexException {
		// Only a larger size fails: with a limit of 1000, a size of 1000 passes and 1001 throws,
		// with the license error wrapped in an IndexException.
		if (theIndexSize > mIndexSizeLimit) {
			throw new IndexException(new DrasatorLicenseException("Database size exceeds the limit allowed by the license: " + mIndexSizeLimit));
		}
	}

	@Override
	public void addNamespace(final String prefix, final String uri) {
		// offer does not block; once 100 namespaces are queued it returns false and the new one is
		// not kept.
		mNamespaces.offer(Values.namespace(prefix, uri));
	}

	@Override
	public Iterable<Namespace> getNamespaces() {
		// Returns the queue itself rather than a snapshot.
		return mNamespaces;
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
