/*
 * Handles transaction-level writer behavior for the native index. Each new data map gets fresh
 * writer options whose update-count tracking follows the index's write-conflict strategy. clear
 * empties the index by streaming every quad from the SPO order into a remover.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.mvcc.rocks.NativeWriterDataMap;
import com.drasator.starrocks.index.NativeWriterOptions;

// this class is mostly just to manage the higher-level semantics of transaction control
// the actual writing is managed by NativeWriterDataMap
public class NativeIndexWriter extends MvccIndexWriter {

    NativeIndexWriter(final NativeIndexConnection theNativeIndexConnection,
                      final IndexState theIdxState,
                      final long theSizeLimit) {
        super(theNativeIndexConnection, theIdxState, theSizeLimit);
    }

    @Override
    protected MvccWriterDataMap newWriterDataMap(final IndexData theIndexData) {
        // A fresh options object is created for each data map, so settings are not shared between
        // maps.
        NativeWriterOptions writerOpts = new NativeWriterOptions();

        // get the current settings for the conflict strategy
        switch (mData.getOptions().get(IndexOptions.WRITE_CONFLICT_STRATEGY)) {
            // LAST_COMMIT_WINS turns internal update-count tracking off. Every other strategy
            // turns it on through the default branch.
            case LAST_COMMIT_WINS:
                writerOpts.setTrackUpdateCountInternally(false);
                break;
            default:
                writerOpts.setTrackUpdateCountInternally(true);
                break;
        }

        return new NativeWriterDataMap(this.getMappings(), (NativeIndexData) theIndexData, this.mUpdateLimit, writerOpts);
    }

    @Override
    public void clear() throws IndexException {
        final IndexReader ir = mIndexConn.getReader();

        // The iterator is closed by the try-with-resources block even if a removal fails.
        try (CloseableIterator<Quad> q = ir.getTernaryIndex(IndexOrder.SPO).iterator_2()) {
            final IndexUpdater<Quad> remover = remove();
            while (q.hasNext()) {
                remover.value(q.next());
            }
            // finish is called only after every quad read from SPO has been passed to the remover.
            remover.finish();
        }
    }

}
