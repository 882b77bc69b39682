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
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.StatisticsUpdateEvent;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.util.concurrent.Futures;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of an in-memory index using a disk-backed BATree implementation.</p>
 *
 */
final class BAIndex extends LockIndex implements Index {

	private static Logger LOGGER = LoggerFactory.getLogger(BAIndex.class);

	/**
	 * The default factory for creating selectivity statistics.
	 */
	public static final SelectivityStatistics.Factory DEFAULT_STATS_FACTORY = SelectivityStatistics.EMPTY_FACTORY;
	private boolean mPersist;
	private Persist mPersistType = Persist.Sync;
	private volatile IndexData mDataToPersist = null;

	public enum Persist {
		Sync, Async
	}


	/**
	 * <p>Create a new BAIndex in the directory provided.</p>
	 *
	 * @param theFile          the directory to store the index
	 * @param theOptions       the options with which to build the index
	 * @param theData          the index data for the index
	 * @param theDict          the dictionary to be used by the index
	 * @param theStatsFactory  the factory for creating SelectivityStatistics
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	BAIndex(final File theFile, final Metadata theOptions, final BAData theData,
	        final MappingDictionary theDict, final SelectivityStatistics.Factory theStatsFactory,
	        final MetricRegistry theMetricRegistry) throws IndexException {
		// A null file yields a null directory, which leaves the index without a data directory.
		super(getDirectory(theFile), new IndexMetadata(2L, theOptions), theData, theDict,
		      theStatsFactory, theMetricRegistry);

		// This runs after the super constructor so that getOptions returns the options passed in.
		setFromOptions();
	}

	private static Directory getDirectory(final File theFile) {
		try {
			// The data directory comes from IndexUtils.getDataDir and is backed by ChannelFile
			// instances.
			return theFile == null ? null : new DiskDirectory(IndexUtils.getDataDir(theFile).toPath(),
			                                                  new ChannelFile.Factory());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void setFromOptions() {
		Metadata aOptions = getOptions();
		setPersist(IndexOptions.isPersist(aOptions));
	}

	private void setPersist(final boolean thePersist) {
		mPersist = thePersist;
	}

	boolean isPersist() {
		return mPersist;
	}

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
	protected void persist(IndexData theData) throws IndexException {
		// When the persist option is off, writing data and writing metadata are both no-ops, and
		// the index lives only in memory.
		if (!isPersist()) {
			return;
		}
		LOGGER.debug("Persisting memory index");
		// Data is always written synchronously here, whatever the persist type.
		persistSync(theData);
	}

	@Override
	protected void persistMetadata() throws IndexException {
		if (!isPersist()) {
			return;
		}

		super.persistMetadata();
	}

	/**
	 * Synchronized on this index, so concurrent persist calls are serialized.
	 */
	synchronized void persistSync(final IndexData theData) throws IndexException {
		super.persist(theData);
	}

	@Override
	public SelectivityStatistics computeStatistics(IndexConnection theIndexConnection, Consumer<StatisticsUpdateEvent> theOnUpdate, Consumer<SelectivityStatistics> theOnSuccess, Consumer<Throwable> theOnError, BooleanSupplier theCancel) {
		// statistics are not computed for this index
		return SelectivityStatistics.EMPTY;
	}

	@Override
	public Future<SelectivityStatistics> computeStatistics(IndexConnection theIndexConnection, BooleanSupplier theCancel) {
		// statistics are not computed for this index
		return Futures.immediateFuture(SelectivityStatistics.EMPTY);
	}

}
