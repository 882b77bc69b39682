/*
 * Buffers quads in a bounded BufferList and writes them in SPO order to a single
 * NativePipelineWriter, which is opened on the native database for one transaction. value() and
 * values() fill the buffer and trigger a write when it would overflow. flush() writes and clears
 * the buffer, then marks the data map's read caches dirty. finish() flushes, terminates and closes
 * the writer, may record the unique written count, and sets the writer to null so that a later
 * write opens a fresh one.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexComparators;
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
import java.util.Comparator;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class NativeSingleThreadedUpdater extends IndexUpdaterBase<Quad> {
   private static final Logger LOGGER = LoggerFactory.getLogger(NativeSingleThreadedUpdater.class);
   private static final Comparator<Quad> COMPARATOR = IndexComparators.Quads.SPO;
   private final boolean isDelete;
   private final Txn txn;
   private final NativeDatabase db;
   private final NativeWriterDataMap mNativeWriterDataMap;
   private BufferList<Quad> buffer;
   private NativePipelineWriter currWriter;
   private final NativeWriterOptions opts;
   private final CancellationPoint mCancellationPoint;

   NativeSingleThreadedUpdater(Txn theTxn, NativeDatabase theDb, NativeWriterOptions theOpts,
                               NativeWriterDataMap theNativeWriterDataMap,
                               boolean theIsDelete,
                               CancellationPoint theCancellationPoint) {
      this.isDelete = theIsDelete;
      this.opts = theOpts;
      this.mNativeWriterDataMap = theNativeWriterDataMap;
      this.txn = theTxn;
      this.db = theDb;
      mCancellationPoint = theCancellationPoint;
      this.currWriter = createPipelineWriter();
      // Guava's saturatedCast clamps an expected size beyond the int range to Integer.MAX_VALUE
      // instead of wrapping it.
      final int estimatedSize = Ints.saturatedCast(theOpts.getExpectedSize());

      // Example: a buffer block size of 1048576 bytes gives 1048576 / 32 - 1 = 32767 quads as the
      // buffer limit.
      final int maxBufferSize = (int) (opts.getBufferBlockSize() / 32L) - 1;
      this.buffer = BufferLists.limitedWithExpectedSize(estimatedSize, maxBufferSize);
   }

   private NativePipelineWriter createPipelineWriter() {
      // When listeners are registered, the pipeline gets a callback: removed for a delete updater,
      // added otherwise.
      final IndexListenerList<Quad> listeners = mNativeWriterDataMap.getListeners();
      if (!listeners.isEmpty()) {
            final IndexListener<Quad> listener = listeners.asListener();
            return db.newPipeline(txn, isDelete, opts,
                                  isDelete ? listener::removed : listener::added,
                                  mCancellationPoint);
      } else {
         return db.newPipeline(txn, isDelete, opts, mCancellationPoint);
      }
   }

   @Override
   public IndexUpdater.Result value(Quad quad, IndexUpdateFunction<Quad> theIndexUpdateFunction)
         throws IndexException {
      mCancellationPoint.check();
      // a full buffer is written out right away
      if (buffer.add(quad)) {
         flush();
      }
      return IndexUpdater.Result.UPDATED;
   }

   @Override
   public void values(BufferList<Quad> theUpdates) throws IndexException {
      mCancellationPoint.check();
      // Example: with capacity 100, 80 buffered and 30 incoming, the 80 are written first and the
      // 30 are then buffered; with 150 incoming, the 80 and then the 150 are written directly.
      if (buffer.size() + theUpdates.size() > buffer.capacity()) {
         // we need to clear some space. sort buffer then dump it in
         if (!buffer.isEmpty()) {
            flush(buffer);
            buffer.clear();
         }
         if (theUpdates.size() > buffer.capacity()) {
            // The caller's list is sorted in place and written without passing through the buffer.
            flush(theUpdates);
            return;
         }
      }
      buffer.addAll(theUpdates);
   }

   private void flush(BufferList<Quad> theBuffer) throws IndexException {
      if (theBuffer.isEmpty()) {
         return;
      }
      // Sorting comes before the write so the pipeline receives quads in SPO order; a missing
      // writer, as after finish(), is created on demand.
      theBuffer.sort(COMPARATOR);
      if (currWriter == null) {
         this.currWriter = createPipelineWriter();
      }
      try {
         // The writer gets a new list holding the buffer's elements, so clearing the buffer
         // afterwards does not change what was handed over.
         currWriter.write(Lists.newArrayList(theBuffer));
      } catch (IOException e) {
         throw new IndexException(e);
      }
   }

   @Override
   public void flush() throws IndexException {
      LOGGER.debug("flushing");
      try {
         flush(buffer);
         mNativeWriterDataMap.dirtyReadCaches();
      } finally {
         // The buffer is cleared even when the write throws, so failed entries are not retried on
         // the next flush.
         buffer.clear();
      }
   }

   @Override
   public void finish() throws IndexException {
      flush();

      try {
         if (currWriter != null) {
            try {
               // terminate runs before getTotalUniqueWritten is read, and close runs in the
               // finally so the writer is closed even if terminate or the count throws.
               currWriter.terminate();
               // capture the written count only if update counts are tracked internally
               if (opts.isTrackUpdateCountInternally()) {
                  long writtenCount = currWriter.getTotalUniqueWritten();
                  if (isDelete) {
                     mNativeWriterDataMap.setRemovedCount(writtenCount);
                  } else {
                     mNativeWriterDataMap.setUpdatedCount(writtenCount);
                  }
               }
            } finally {
               currWriter.close();
            }
         }
      } catch (IOException e) {
         throw new IndexException(e);
      } finally {
         // Setting the writer to null lets a later flush create a new pipeline through
         // flush(BufferList).
         currWriter = null;
      }
   }
}
