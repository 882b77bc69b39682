package com.selrobex.drasator.spatial;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.search.waldo.ConcurrentBuffer;
import com.google.common.base.Throwables;

/**
 * <p>Utilities for loading data into a geospatial index</p>
 *
 */
public final class Indexing {

    /**
     * Holder of static helpers; the constructor throws so no instance is ever made.
     */
    private Indexing() {
        throw new AssertionError();
    }

    /**
     * Update the geo index w/ the data from the given {@code theSource} and wipe out
     * any previous data.
     *
     * @param theSource
     * @param theIndex
     * @throws GeoException
     */
    public static void wipeAndLoad(final GeospatialSource theSource, final GeospatialIndex theIndex) throws GeoException {
        // The connection opened here is closed on every exit, including when the load fails.
        try (GeospatialIndexConnection aConn = theIndex.openConnection()) {
            wipeAndLoad(theSource, aConn);
        }
    }

    /**
     * Update the geo index w/ the data from the given {@code theSource} and wipe out
     * any previous data.
     *
     * @param theSource
     * @param theConnection
     * @throws GeoException
     */
    public static void wipeAndLoad(final GeospatialSource theSource, final GeospatialIndexConnection theConnection) throws GeoException {
        // Clearing after begin puts the wipe and the reload in the same transaction, so they
        // commit together. If anything throws, commit is skipped and no rollback is issued here.
        theConnection.begin();
        theConnection.clear();
        apply(theSource, new DocumentAdder(theConnection));
        theConnection.commit();
    }

    /**
     * Add the geospatial data to the connection
     *
     * @param theSource
     * @param theConnection
     */
    public static void add(final GeospatialSource theSource, final GeospatialIndexConnection theConnection) throws GeoException {
        // No begin or commit here; the caller owns the transaction. Features go through update,
        // not add.
        apply(theSource, new DocumentUpdater(theConnection));
    }

    /**
     * Remove the geospatial data from the connection
     *
     * @param theSource
     * @param theConnection
     */
    public static void remove(final GeospatialSource theSource, final GeospatialIndexConnection theConnection) throws GeoException {
        // No begin or commit here; the caller owns the transaction.
        apply(theSource, new DocumentRemover(theConnection));
    }

    /**
     * Apply the operation to the source and finish the worker for the operation
     *
     * @param theSource
     * @param theOperation
     *
     * @throws GeoException
     */
    private static void apply(final GeospatialSource theSource, final SpatialConcurrentBuffer theOperation) throws GeoException {
        theSource.parse(theOperation::enqueue);
        // Called only after parsing succeeds; it hands the last partial batch to process.
        theOperation.finish();
    }

    /**
     * Buffer of features that reports its failures as {@link GeoException}
     */
    private static abstract class SpatialConcurrentBuffer extends ConcurrentBuffer<Feature> {

        protected final GeospatialIndexConnection mConnection;

        private SpatialConcurrentBuffer(final GeospatialIndexConnection theConnection) {
            mConnection = theConnection;
        }

        @Override
        public void enqueue(final Feature theElement) throws GeoException {
            try {
                super.enqueue(theElement);
            } catch (Exception e) {
                // A GeoException passes through unchanged. Any other exception is wrapped, so
                // callers see only GeoException.
                Throwables.propagateIfInstanceOf(e, GeoException.class);
                throw new GeoException(e);
            }
        }

        @Override
        public void finish() throws GeoException {
            try {
                super.finish();
            } catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, GeoException.class);
                throw new GeoException(e);
            }
        }
    }

    /**
     * Helper class for batching adding of documents to the connection
     *
     */
    private static class DocumentAdder extends SpatialConcurrentBuffer {

        public DocumentAdder(final GeospatialIndexConnection theConnection) {
            super(theConnection);
        }

        public void process(final BufferList<Feature> theBuffer) throws Exception {
            // The whole batch goes to the bulk add rather than one call per feature.
            mConnection.add(theBuffer);
        }
    }

    /**
     * Helper class for batching updates of documents to the connection
     *
     */
    private static class DocumentUpdater extends SpatialConcurrentBuffer {

        private DocumentUpdater(final GeospatialIndexConnection theConnection) {
            super(theConnection);
        }

        public void process(final BufferList<Feature> theBuffer) throws Exception {
            // Updates go one feature at a time; the first failure stops the rest of the batch.
            for (final Feature aFeature : theBuffer) {
                mConnection.update(aFeature);
            }
        }
    }

    /**
     * Helper class for batching removal of documents from the connection
     *
     */
    private static class DocumentRemover extends SpatialConcurrentBuffer {

        private DocumentRemover(final GeospatialIndexConnection theConnection) {
            super(theConnection);
        }

        public void process(final BufferList<Feature> theBuffer) throws Exception {
            // The whole batch goes to the bulk remove.
            mConnection.remove(theBuffer);
        }
    }
}
