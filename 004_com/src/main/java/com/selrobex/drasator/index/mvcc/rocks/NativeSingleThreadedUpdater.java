/*
 * Collects quads in a bounded buffer, sorts each batch in SPO order and writes it through one
 * NativePipelineWriter, which is created at construction and again after finish. value adds one
 * quad and flushes when the buffer reports it is full, while values merges a batch and flushes
 * first when the batch would overflow. finish writes what is left, then terminates and closes the
 * writer. When the options ask for internal tracking, it also stores the writer's unique written
 * count in the NativeWriterDataMap as a removed or updated count.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerList;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.Quad;
import com.google.common.primitives.Ints;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativePipelineWriter;
import com.drasator.starrocks.index.NativeWriterOptions;

import java.io.IOException;
import java.util.Comparator;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An updater which accepts updates one-at-a-time, buffers them internally, sorts them, and issues them on a
 * {@link com.drasator.starrocks.index.NativePipelineWriter}.
 */
@ThreadSafe
public class NativeSingleThreadedUpdater extends IndexUpdaterBase<Quad> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativeSingleThreadedUpdater.class);

    /**
     * Every batch is sorted with this before it reaches the pipeline writer.
     */
    private static final Comparator<Quad> COMPARATOR = IndexComparators.Quads.SPO;

    /**
     * The Txn
     */
    private final Txn txn;

    /**
     * The database we're updating
     */
    private final NativeDatabase db;

    /**
     * Buffer to accumulate updates
     */
    private BufferList<Quad> buffer;

    /**
     * Current pipeline writer
     */
    private NativePipelineWriter currWriter;

    /**
     * If this updated removes/deletes or not
     */
    private final boolean isDelete;

    /**
     * Options for the pipeline.
     */
    private final NativeWriterOptions opts;

    /**
     * A reference to any listeners which should be notified of changes.
     */
    private final NativeWriterDataMap mNativeWriterDataMap;

    NativeSingleThreadedUpdater(Txn theTxn, NativeDatabase theDb, NativeWriterOptions theOpts, NativeWriterDataMap theNativeWriterDataMap, boolean theIsDelete) {
        this.isDelete = theIsDelete;
        this.opts = theOpts;
        this.mNativeWriterDataMap = theNativeWriterDataMap;
        this.txn = theTxn;
        this.db = theDb;
        // Created eagerly; flush creates a new one lazily only after finish has set it to null.
        this.currWriter = createPipelineWriter();
        // Ints.saturatedCast clamps the long expected size into int range: 5,000,000,000 becomes
        // Integer.MAX_VALUE, and -1 stays -1.
        int estimatedSize = Ints.saturatedCast(theOpts.getExpectedSize());
        // Buffer cap in quads, derived from the block size: a 67,108,864 block gives 2,097,152
        // minus 1, which is 2,097,151.
        int maxBufferSize = (int) (opts.getBufferBlockSize() / 32L) - 1;
        this.buffer = BufferLists.limitedWithExpectedSize(estimatedSize, maxBufferSize);
    }

    private NativePipelineWriter createPipelineWriter() {
        IndexListenerList<Quad> listeners = mNativeWriterDataMap.getListeners();
        // With listeners present, the pipeline gets a callback, listener.removed for a delete
        // updater and listener.added otherwise; with none, it is built without a callback.
        if (!listeners.isEmpty()) {
            IndexListener<Quad> listener = listeners.asListener();
            return db.newPipeline(txn, isDelete, opts, isDelete ? listener::removed : listener::added);
        }
        else {
            return db.newPipeline(txn, isDelete, opts);
        }
    }

    @Override
    public Result value(Quad quad, IndexUpdateFunction<Quad> func) throws IndexException {
        // Flushes when buffer.add returns true, which this code takes as the buffer having filled.
        if (buffer.add(quad)) {
            flush();
        }
        return Result.UPDATED; //we cant know if it was deleted or updated here, so just return updated
    }

    @Override
    public void values(BufferList<Quad> updates) throws IndexException {
        // With capacity 1000, a buffer of 600 plus 500 updates exceeds it, so the 600 are written
        // and cleared and the 500 are then buffered; 1500 updates would instead be sorted and
        // written straight from the caller's list.
        if (buffer.size() + updates.size() > buffer.capacity()) {

            //would exceed max capactiy
            if (!buffer.isEmpty()) {
                flush(buffer);
                buffer.clear();
            }

            //if we have set too much and might have more to add, issue the new updates w/o buffering
            if (updates.size() > buffer.capacity()) {
                flush(updates);
                return;
            }
        }
        buffer.addAll(updates);

    }

    private void flush(BufferList<Quad> buffer) throws IndexException {
        // An empty batch returns before any writer is created.
        if (buffer.isEmpty()) {
            return;
        }

        buffer.sort(COMPARATOR);

        // finish leaves currWriter null, so a write after finish opens a new pipeline writer.
        if (currWriter == null) {
            currWriter = createPipelineWriter();
        }

        try {
            currWriter.write(buffer);
        }
        catch (IOException e) {
            throw new IndexException(e);
        }

    }

    @Override
    public void flush() throws IndexException {
        LOGGER.debug("flushing");
        try {
            flush(buffer);
        }
        finally {
            // The buffer is cleared even when the write fails, so a later flush does not write the
            // failed batch again.
            buffer.clear();
        }
    }

    @Override
    public void finish() throws IndexException {
        // Writes the remaining buffered quads before terminating.
        flush();

        try {
            if (currWriter != null) {
                try {
                    currWriter.terminate();

                    // Counts are stored only when the writers track them; otherwise nothing is set
                    // here.
                    if (opts.isTrackUpdateCountInternally()) {
                        final long writtenCount = currWriter.getTotalUniqueWritten();
                        if (isDelete) {
                            mNativeWriterDataMap.setRemovedCount(writtenCount);
                        }
                        else {
                            mNativeWriterDataMap.setUpdatedCount(writtenCount);
                        }
                    }
                }
                finally {
                    // Closed whether or not terminate or the count update throws.
                    currWriter.close();
                }

            }
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
        finally {
            // Cleared even on failure, so the next flush builds a fresh writer instead of reusing
            // a closed one.
            currWriter = null;
        }
    }
}
