package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.mvcc.rocks.NativeWriterDataMap;
import com.drasator.starrocks.index.NativeWriterOptions;

/**
 * <p>
 * An index writer which uses native code to carry out most of the index tasks.  The
 * functionality is essentially equivalent to {@link MvccIndexWriter}.
 * </p>
 *
 * @see MvccIndexWriter
 *
 */
public class NativeIndexWriter extends MvccIndexWriter {

    /**
     * Attached to every writer data map this writer creates, so it sees the updates made through
     * each one.
     */
    private final IndexListener<Quad> mIndexListener;

    NativeIndexWriter(final NativeIndexConnection theNativeIndexConnection,
                      final IndexState theIdxState,
                      final long theSizeLimit,
                      final String theName,
                      final CancellationManager theCancellationManager,
                      final IndexListener<Quad> theIndexListener) {
        super(theNativeIndexConnection, theIdxState, theSizeLimit, theName, theCancellationManager);

        mIndexListener = theIndexListener;
    }

    @Override
    protected MvccWriterDataMap newWriterDataMap(final IndexData theIndexData) {
        final NativeWriterOptions writerOpts = new NativeWriterOptions();
        switch (mData.getOptions().get(IndexOptions.WRITE_CONFLICT_STRATEGY)) {
            // Only LAST_COMMIT_WINS turns off internal update-count tracking. Every other strategy
            // takes the default branch and turns it on, including constants added later.
            case LAST_COMMIT_WINS:
                writerOpts.setTrackUpdateCountInternally(false);
                break;
            default:
                writerOpts.setTrackUpdateCountInternally(true);
        }
        final MvccWriterDataMap writerDataMap = new NativeWriterDataMap(getMappings(),
                                                            (NativeIndexData) theIndexData,
                                                            mUpdateLimit,
                                                            writerOpts,
                                                            mCancellationPoint);

        // Added after construction, so the listener is present before any update goes through the
        // returned map.
        writerDataMap.getListeners().add(mIndexListener);

        return writerDataMap;
    }

    @Override
    public void close() throws IndexException {
        // The cancellation point is closed even when the parent close throws.
        try {
            super.close();
        }
        finally {
            mCancellationPoint.close();
        }
    }

    /**
     * Clears all statements in Drasator for all contexts.
     * <strong>Use with care, as this cannot be undone!</strong>
     *
     * @throws IndexException
     */
    @Override
    public void clear() throws IndexException {
        final IndexReader ir = mIndexConn.getReader();
        // Removes every quad by scanning the SPO ternary index. The try-with-resources closes the
        // iterator whether or not the scan completes.
        try (final CloseableIterator<Quad> q = ir.getTernaryIndex(IndexOrder.SPO).iterator()){
            final IndexUpdater<Quad> remover = remove();
            while (q.hasNext()) {
                remover.value(q.next());
            }
            // Reached only if the scan finishes without throwing. An empty index still calls
            // finish with no values.
            remover.finish();
        }
    }
}
