/*
 * Applies additions and removals to an index through a data map, and allows changes only while the
 * writer is open and its connection is in a transaction. The add and remove methods either hand
 * out an updater from the data map directly or take a whole statement source. A source is first
 * tried by direct iteration, which pulls an updater from add() or remove(). Any other source is
 * passed to the data map's bulk methods. mVersion counts each of these change requests. The
 * constructor leaves mDataMap unset, so it must be assigned before any mutation, sync or listeners
 * call.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base class for non-consistent <code>IndexWriter</code> implementations.
 */
public abstract class BaseIndexWriter implements IndexWriter {

	/**
	 * Logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(BaseIndexWriter.class);

	protected enum State {
		NOT_IN_TX,
		IN_TX,
		PREPARED,
		CLOSED
	}

	/**
	 * The connection to this index.
	 */
	protected final IndexConnection mIndexConn;

	/**
	 * The data map to use with this index.
	 */
	protected IndexWriterDataMap mDataMap;

	/**
	 * The dictionary for this writer.
	 */
	protected final MappingDictionary mDictionary;

	/**
	 * Statistics
	 */
	protected final SelectivityStatistics mStatistics;

    /**
     * A bundle containing the changes to the meta-data file that will be mase upon transaction.
     */
    protected final Metadata mMetadataChanges = Metadata.create();

	/**
	 * Starts at zero. It rises by one for each updater request and by one for each source that
	 * takes the bulk path, so an empty QuadSource leaves it unchanged.
	 */
	long mVersion;

	/**
	 * The statistics and mappings are taken from the given state once and kept for the writer's
	 * lifetime.
	 */
	public BaseIndexWriter(IndexConnection theConn, IndexState theState) {
		mVersion = 0;
		mIndexConn = theConn;
		mStatistics = theState.getStatistics();
		mDictionary = theState.getMappings();
	}

	@Override
	public MappingDictionary getMappings() {
		return mDictionary;
	}

	@Override
	public IndexUpdater<Quad> add() {
		Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");
		mVersion++;
		// The arguments ask for an addition updater that assumes statements carry a context and
		// give no size estimate.
		return mDataMap.createUpdater(true, true, null);
	}

	/**
	 * Returns true only when the source was handled here. For a QuadSource the updater supplier
	 * runs only if there is at least one quad. A MemoryStatementSource always gets an updater,
	 * sized by its estimated count narrowed to int.
	 */
	private boolean updateWithIteration(StatementSource theSource, Supplier<IndexUpdater<Quad>> theUpdater) throws IndexException {
		if (theSource instanceof QuadSource) {
			try (CloseableIterator<Quad> aQuads = ((QuadSource) theSource).iterator()) {
				if (aQuads.hasNext()) {
					IndexUpdaters.update(theUpdater.get(), aQuads);
				}
			}
			return true;
		} else if (theSource instanceof MemoryStatementSource) {
			final MemoryStatementSource aStatements = (MemoryStatementSource) theSource;
			IndexUpdaterHandler aUpdater = new IndexUpdaterHandler(theUpdater.get(), getMappings(), (int) aStatements.estimatedCount());
			try (StatementIterator aIt = theSource.statements()) {
				aUpdater.handleStatements(aIt, theSource.getContext());
			}
			aUpdater.finish();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void add(StatementSource theSource) throws IndexException {
		Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");
		// The method reference sends each updater request back through add(), so the transaction
		// check and the version increment still apply.
		if (updateWithIteration(theSource, this::add)) {
			return;
		}
		// On the bulk path the version rises once for the whole source, however many statements it
		// holds.
		mVersion++;
		try {
			mDataMap.add(theSource);
		} catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public void sync() throws IndexException {
		// Blocks until the data map has processed all streamed work still pending.
		mDataMap.waitForUpdates();
	}

	@Override
	public IndexUpdater<Quad> remove() {
		Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");

		mVersion++;
		return mDataMap.createUpdater(false, true, null);
	}

	@Override
	public void remove(StatementSource theSource) throws IndexException {
		Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");

		// Same two-step dispatch as add, with this::remove supplying removal updaters.
		if (updateWithIteration(theSource, this::remove)) {
			return;
		}
		mVersion++;
		try {
			mDataMap.remove(theSource);
		} catch (IOException e) {
			throw new IndexException(e);
		}
	}


    @Override
    public <T> void set(final MetaProperty<T> theProperty, final T theValue) {
        mMetadataChanges.set(theProperty, theValue);
    }

	/**
	 * Return a non-tx reader.
	 * @return Non-tx reader.
	 */
	protected abstract IndexReader newReader();

	/**
	 * Hook for sub-classes to be notified when our writer has failed and started a rollback. Concrete implementations
	 * must ensure that allocated resources are freed, and that the index state is not changed.
	 */
	protected void transitionCancelled() {

	}

	@Override
	public boolean isInTransaction() {
		// Both conditions must hold, so a closed writer reports no transaction even if its
		// connection is still in one.
		return isOpen() && mIndexConn.isInTransaction();
	}

	@Override
	public IndexListenerCollection<Quad> listeners() {
		return mDataMap.getListeners();
	}

}
