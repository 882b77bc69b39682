/*
 * Common write path for index writers. It checks that a transaction is open, then turns add and
 * remove requests into quad updaters obtained from a data map. Statement sources are handled three
 * ways: quad sources are streamed into an updater, in-memory sources go through an
 * IndexUpdaterHandler, and anything else goes to the data map's bulk add or remove. Metadata
 * changes are collected separately.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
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
 * Base class for {@link IndexWriter} implementations.
 */
public abstract class BaseIndexWriter implements IndexWriter {

    protected static final Logger LOGGER = LoggerFactory.getLogger(BaseIndexWriter.class);

    protected final IndexConnection mIndexConn;
    /**
     * Not assigned in this constructor. listeners, add, remove, sync and the bulk paths all
     * dereference it, so a subclass must set it before any of them is called.
     */
    protected IndexWriterDataMap mDataMap;
    protected final MappingDictionary mDictionary;
    protected final SelectivityStatistics mStatistics;
    /**
     * Collects the properties given to set(); this class only stores them.
     */
    protected final Metadata mMetadataChanges = Metadata.create();
    protected final CancellationPoint mCancellationPoint;

    public BaseIndexWriter(IndexConnection theConn, IndexState theState, String theName, CancellationManager theCancellationManager) {
        mIndexConn = theConn;
        mStatistics = theState.getStatistics();
        mDictionary = theState.getMappings();

        // Registered once per writer under the given name, then handed to the statement handler
        // for in-memory sources.
        mCancellationPoint = theCancellationManager.registerCancellationPoint("Writing to the database", theName);
    }

    @Override
    public MappingDictionary getMappings() {
        return mDictionary;
    }

    @Override
    public IndexListenerCollection<Quad> listeners() {
        return mDataMap.getListeners();
    }

    @Override
    public IndexUpdater<Quad> add() {
        // Throws IllegalStateException unless this writer is open and its connection is in a
        // transaction.
        Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");

        // A first argument of true selects additions; remove() passes false with the same other
        // arguments.
        return mDataMap.createUpdater(true, true, null);
    }

    /**
     * Returns true when the source was fully handled here, and false when the caller must fall
     * back to the data map. The supplier defers creating an updater, so a quad source with no
     * quads creates none.
     */
    private boolean updateWithIteration(final StatementSource theSource,
                                        final Supplier<IndexUpdater<Quad>> theUpdater) throws IndexException {
        if (theSource instanceof QuadSource) {
            try (final CloseableIterator<Quad> aQuads = ((QuadSource) theSource).iterator()) {
                if (aQuads.hasNext()) {
                    IndexUpdaters.update(theUpdater.get(), aQuads);
                }
            }
            // Counts as handled even when the source was empty.
            return true;
        }
        else if (theSource.inMemory()) {

            // The estimated count is narrowed to int with a cast, and the handler also receives
            // the dictionary and this writer's cancellation point.
            final IndexUpdaterHandler aUpdater = new IndexUpdaterHandler(theUpdater.get(),
                                                                         getMappings(),
                                                                         (int)theSource.estimatedCount(),
                                                                         mCancellationPoint);
            try (StatementIterator aIt = theSource.statements()) {
                aUpdater.handleStatements(aIt, theSource.getContext());
            }

            // finish runs only after the statement iterator has been closed, and is skipped if
            // handling throws.
            aUpdater.finish();

            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void add(final StatementSource theSource) throws IndexException {
        Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");

        if (updateWithIteration(theSource, this::add)) {
            return;
        }

        // Sources that are neither quad sources nor in memory go to the data map, and I/O failures
        // are wrapped in IndexException.
        try {
            mDataMap.add(theSource);
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public void sync() {
        mDataMap.waitForUpdates();
    }

    @Override
    public IndexUpdater<Quad> remove() {
        Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");
        return mDataMap.createUpdater(false, true, null);
    }

    @Override
    public void remove(final StatementSource theSource) throws IndexException {
        Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");

        if (updateWithIteration(theSource, this::remove)) {
            return;
        }

        try {
            mDataMap.remove(theSource);
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public <T> void set(MetaProperty<T> theProperty, T theValue) {
        mMetadataChanges.set(theProperty, theValue);
    }

    @Override
    public boolean isInTransaction() {
        // Requires both that this writer is open and that the connection reports a transaction.
        return isOpen() && mIndexConn.isInTransaction();
    }

    protected enum State {

        NOT_IN_TX,

        IN_TX,

        PREPARED,

        CLOSED

    }
}
