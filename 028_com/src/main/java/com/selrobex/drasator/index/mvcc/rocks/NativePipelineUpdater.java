/*
 * Streams quad additions or deletions into a NativePipelineWriter through a bounded in-memory
 * buffer. value adds one quad and flushes when the buffer's add returns true. values either
 * appends a batch, or, when the batch would overflow the buffer, flushes the buffer and writes an
 * oversized batch directly. Each public flush copies the buffered quads to the writer and marks
 * read caches dirty. finish flushes, terminates and closes the writer, optionally records its
 * unique written count, and drops the writer so a later write creates a new one.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerList;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.Quad;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativePipelineWriter;
import com.drasator.starrocks.index.NativeWriterOptions;

import java.io.IOException;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class NativePipelineUpdater extends IndexUpdaterBase<Quad> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativePipelineUpdater.class);
    private final Txn txn;
    private final NativeDatabase db;
    /**
     * {@code true} for 'delete' updates
     */
    private final boolean isDelete;

    private final BufferList<Quad> buffer;
    private  NativePipelineWriter currWriter;

    private final NativeWriterOptions opts;
    private final CancelCheck mCancelCheck;
    /**
     * map containing information about disk data for each index order
     */
    private final NativeWriterDataMap mNativeWriterDataMap;
     /**
     * Create a new {@link NativePipelineUpdater}
      */
    NativePipelineUpdater(final Txn theTxn,
                          final NativeDatabase theDb,
                          final NativeWriterOptions theOpts,
                          final NativeWriterDataMap theNativeWriterDataMap,
                          final boolean theIsDelete,
                          final CancelCheck theCancelCheck) {
        isDelete = theIsDelete;
        opts = theOpts;
        mNativeWriterDataMap = theNativeWriterDataMap;
              txn = theTxn;
               db = theDb;
        mCancelCheck = theCancelCheck;
        currWriter = createPipelineWriter();
        // Ints.saturatedCast clamps the long expected size into int range, e.g. 5,000,000,000
        // becomes Integer.MAX_VALUE.
        final int estimatedSize = Ints.saturatedCast(theOpts.getExpectedSize());
        // buffer capacity is derived from the block size, at 32 bytes per item
        int maxBufferSize = (int)(opts.getBufferBlockSize() / 32) -1;
        // For example, a block size of 65,536 gives 65,536 / 32 - 1 = 2,047 items.
        buffer = BufferLists.limitedWithExpectedSize(estimatedSize, maxBufferSize );
    }

    private NativePipelineWriter createPipelineWriter() {
        final IndexListenerList<Quad> listeners = mNativeWriterDataMap.getListeners();
        if (!listeners.isEmpty()) {
            final IndexListener<Quad> listener = listeners.asListener();
            // isDelete picks the listener's removed or added callback, so the writer reports each
            // item as a deletion or an addition.
            return db.newPipeline(txn, isDelete, opts, (isDelete ? listener::removed : listener::added),mCancelCheck);
        } else {
            return db.newPipeline(txn, isDelete, opts, null, mCancelCheck);
        }
    }

    @Override
    public IndexUpdater.Result value(final Quad quad, final IndexUpdateFunction<Quad> func) throws IndexException {
        mCancelCheck.check();
        if (buffer.add(quad)) {
            flush();
        }
        // UPDATED is returned even when the quad is still only buffered and not yet written.
        return IndexUpdater.Result.UPDATED;
    }

    @Override
    public void values(BufferList<Quad> updates)throws IndexException {
        // Example with capacity 100 and 80 buffered: 30 updates make 110, so the 80 are written
        // and cleared, then the 30 are buffered; 150 updates are written directly after the flush.
        if (buffer.size() + updates.size() > buffer.capacity()) {
            if (!buffer.isEmpty()){
                flush(buffer);
                buffer.clear();
            }
            // A batch larger than the whole buffer goes straight to the writer and is never copied
            // into the buffer.
            if (updates.size() > buffer.capacity()) {
                flush(updates);
                return;
            }
        }

        buffer.addAll(updates);
    }
    

    private void flush(BufferList<Quad> buffer) throws IndexException {
        if (buffer.isEmpty()){
            return;
        }
        mCancelCheck.check();
        // The writer is null after finish, so a write after finish starts a new pipeline.
        if (currWriter == null) currWriter = createPipelineWriter();
        try {
            // The writer gets a new ArrayList copy, separate from the buffer that flush() clears
            // afterwards.
            currWriter.write(Lists.newArrayList(buffer));
        }catch (IOException e){
            throw new IndexException(e);
        }

    }


    @Override
    public void flush() throws IndexException {
        LOGGER.debug("flushing");
        try{
            flush(buffer);
            mNativeWriterDataMap.dirtyReadCaches();
        }finally {
            buffer .clear();
        }

    }

    @Override
    public void finish() throws IndexException {

        flush();
        try{
            if (currWriter != null){
                try {
                    currWriter .terminate();
                    // The count read after terminate is stored as the removed or the updated count
                    // depending on isDelete.
                    if (opts.isTrackUpdateCountInternally()) {
                        long writtenCount = currWriter.getTotalUniqueWritten();
                        if (isDelete) mNativeWriterDataMap.setRemovedCount(writtenCount); else mNativeWriterDataMap.setUpdatedCount(writtenCount);
                    }
                } finally {
                    currWriter .close();
                }
            }
        }catch (IOException e){
            throw new IndexException(e);
        }finally {
            // Nulled even on failure, so the closed writer is never used again.
            currWriter  = null;
        }
    }

}
