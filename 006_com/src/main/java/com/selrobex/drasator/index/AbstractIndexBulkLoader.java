package com.selrobex.drasator.index;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.openrdf.model.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *
 * Abstract base class for writing an {@link com.selrobex.drasator.index.IndexBulkLoader}
 *
 * </p>
 */
public abstract class AbstractIndexBulkLoader implements IndexBulkLoader {

	/**
	 * Logger.
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexBulkLoader.class);

	protected final Stopwatch mLoadTimer;
	protected final Stopwatch mTotalTimer;
    protected volatile long mTripleCount = 0;

	protected final Optional<PrintStream> progressOutput;
	protected static DurationFormat FORMAT = DurationFormat.LONG;

	protected final Metadata mOptions;

	private final BlockingQueue<Namespace> mNamespaces;

	private final long mIndexSizeLimit;

	/**
	 * Subclasses must use this constructor.
	 *
	 * @param theOptions Options for the indexes
	 * @param theDefaultOptions the default options for the index
	 */
	protected AbstractIndexBulkLoader(final Metadata theOptions, final Metadata theDefaultOptions) {
		mOptions = MetaProperties.combine(theDefaultOptions, theOptions);

		mIndexSizeLimit = mOptions.get(IndexLimit.KEY).getSizeLimit();

		// 756 × 1024 × 1024 = 792,723,456 bytes.
		final long lowMem = 792723456L; // this is 756MB
		final long maxMem = Memory.max();

		if (maxMem < lowMem) {
			final int bulkLoadingBucketSize = mOptions.get(DiskOptions.BULK_LOADING_BUCKET_SIZE);
			// With less heap than this, the bucket size is capped at 100,000. A smaller configured
			// value is kept.
			mOptions.set(DiskOptions.BULK_LOADING_BUCKET_SIZE, Math.min(100000, bulkLoadingBucketSize));
            LOGGER.debug("Overriding bucket length due to low memory: " + Memory.readable(maxMem));
		}

		mLoadTimer = Stopwatch.createStarted();
        mTotalTimer = Stopwatch.createStarted();


		// Progress output comes from the given options only, not from the combined options.
		progressOutput = IndexOptions.bulkOutput(theOptions);

		// The queue holds at most 100 namespaces. offer returns false past that, and the namespace
		// is dropped.
		mNamespaces = new ArrayBlockingQueue<Namespace>(100);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Loader: " + getClass().getName());
			LOGGER.debug("Page  : " + Memory.readable(DiskOptions.pageSize(mOptions)));
			LOGGER.debug("Bucket: " + Numbers.readable(DiskOptions.bulkLoadingBucketSize(mOptions)));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<PrintStream> getProgressOutput() {
		return progressOutput;
	}

	/**
	 * @return the number of statements imported thus far in the bulk load process
	 */
	public long getTripleCount() {
		return mTripleCount;
	}

    /**
     * Add the provided quad of intern (long) ids.
     *
     * @param theQuad       the quad
     * @throws IOException  on IO errors
     */
    protected abstract void _add(final Quad theQuad) throws IOException;

	/**
	 * Assert that the accumulated size is not greater than the limit
	 * @throws IOException if the size exceeds the limit
	 */
	protected void assertSizeLimit() throws IOException {
		final long aNewSize = getTripleCount();

		// A count exactly equal to the limit is accepted.
		if (aNewSize > mIndexSizeLimit) {
			throw new IOException(new DrasatorLicenseException("Database size exceeds the limit allowed by the license: " + mIndexSizeLimit));
		}
	}

	public final void add(final long theSubject, final long thePredicate, final long theObject, final long theContext) throws IOException {
		// The count is raised before _add, so a quad that fails to add is still counted.
		mTripleCount++;

		Quad aQuad = Quads.create(theSubject, thePredicate, theObject, theContext);
		_add(aQuad);
	}

    @Override
    public void add(final BufferList<Quad> theList) throws IOException {
        for (final Quad q : theList) {
            _add(q);
        }

		// The count is raised only after the whole list is added. If _add throws, none of the list
		// is counted.
		mTripleCount += theList.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addNamespace(final String prefix, final String uri) {
		mNamespaces.offer(Values.namespace(prefix, uri));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Namespace> getNamespaces() {
		// This returns the live queue, not a snapshot.
		return mNamespaces;
	}

    /**
     {@inheritDoc}
     */
    public Metadata getOptions() {
        return mOptions;
    }
}
