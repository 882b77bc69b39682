/*
 * Spreads incoming quads over a pool of up to maxWriters NativeFuturedWriter instances, so that a
 * writer busy with a background write does not hold up new values. One writer is "current" in an
 * atomic reference and the rest wait in a bounded queue. Whenever the current writer reports that
 * it is writing, value() swaps it for an idle queued writer or for a newly created one. flush()
 * and finish() go through both the current writer and the queue. finish() drains every writer,
 * sums their written totals and reports the sum to the NativeWriterDataMap as an updated or
 * removed count, and the open-writer counter links writer creation in value() to this draining.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.mvcc.NativeFuturedWriter;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeWriterOptions;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class MultiplexingNativeUpdater extends IndexUpdaterBase<Quad> {
   private static final Logger LOGGER = LoggerFactory.getLogger(MultiplexingNativeUpdater.class);
   /**
    * Stores the writers that are not the current writer.
    */
   private final BlockingQueue<NativeFuturedWriter> writers;

   /**
    * The current writer to write to.
    */
   private final AtomicReference<NativeFuturedWriter> currWriter = new AtomicReference<>(null);

   private final Txn txn;
   private final NativeDatabase db;
   private final NativeWriterOptions opts;
   private final int maxWriters;
   private final boolean isDelete;

   private final NativeWriterDataMap mNativeWriterDataMap;
   private final CancellationPoint mCancellationPoint;

   /**
    * The number of writers that have been created and not yet finished.
    */
   private final AtomicInteger openWriterCount = new AtomicInteger(1);

   MultiplexingNativeUpdater(Txn theTxn,
                             NativeDatabase theDb, NativeWriterOptions theOpts,
                             NativeWriterDataMap theNativeWriterDataMap,
                             boolean theIsDelete, int theMaxWriters,
                             CancellationPoint theCancellationPoint) {
      this.db = theDb;
      this.txn = theTxn;
      this.opts = theOpts;
      this.isDelete = theIsDelete;
      this.maxWriters = theMaxWriters;
      mCancellationPoint = theCancellationPoint;
      this.mNativeWriterDataMap = theNativeWriterDataMap;
      // The queue holds at most theMaxWriters entries, which matches the cap that createNewWriter
      // puts on openWriterCount.
      this.writers = new ArrayBlockingQueue<>(theMaxWriters);

      // The first writer is created here rather than through createNewWriter, which is why
      // openWriterCount starts at 1; each writer gets its own copy of the options.
      currWriter.set(new NativeFuturedWriter(theDb, theTxn, theIsDelete, opts.copy(), mCancellationPoint));
   }

   @Override
   public IndexUpdater.Result value(Quad theValue, IndexUpdateFunction<Quad> theIndexUpdateFunction) throws IndexException {
      // if there is no current writer or it is busy writing, switch to an idle or a new writer
      NativeFuturedWriter cw = null;
      outer:
      do {
         // The current writer is read again on each pass because other threads may swap it through
         // compareAndSet at any time.
         cw = currWriter.get();
         if (cw == null || cw.isWriting()) {
            // try to pull a new one from the list
            for (int numWorkers = writers.size(); numWorkers > 0; --numWorkers) {
               mCancellationPoint.check();
               // The inner loop polls at most as many writers as the queue held when it started;
               // an empty poll means other threads took them, so the outer loop starts over.
               NativeFuturedWriter nextWriter = writers.poll();
               if (nextWriter == null || nextWriter.isWriting()) {
                  if (nextWriter == null) {
                     continue outer;
                  }
                  // still busy, just put this one back
                  writers.add(nextWriter);
               } else {
                  // The swap succeeds only if no other thread replaced cw first; the displaced
                  // writer goes back into the queue so it can be reused once its write completes.
                  if (currWriter.compareAndSet(cw, nextWriter)) {
                     if (cw != null) {
                        writers.add(cw);
                     }
                     cw = nextWriter;
                     mSize.incrementAndGet();
                     cw.value(theValue);
                     return IndexUpdater.Result.UPDATED;
                  }

                  // Another thread won the swap, so the idle writer is returned to the queue and
                  // the current writer is checked again.
                  writers.add(nextWriter);
                  continue outer;
               }
            }
            // if none could be found, create a new one
            NativeFuturedWriter newWriter = createNewWriter();
            // createNewWriter returns null once maxWriters writers are open; the code then falls
            // through and writes to whichever writer is current, even if it is busy.
            if (newWriter != null) {
               if (currWriter.compareAndSet(cw, newWriter)) {
                  if (cw != null) {
                     writers.add(cw);
                  }
                  cw = newWriter;
                  break;
               } else {
                  // A freshly created writer that loses the swap is kept in the queue rather than
                  // dropped, so it stays counted in openWriterCount and reachable by finish().
                  writers.add(newWriter);
                  continue;
               }
            }
         } else {
            break;
         }
         // no new writer could be made, so use the current one if there is one, otherwise keep looking
         NativeFuturedWriter fw = currWriter.get();
         if (fw != null) {
            cw = fw;
            break;
         }
      } while (true);
      // Each accepted value raises the inherited mSize counter before it is handed to the chosen
      // writer.
      mSize.incrementAndGet();
      cw.value(theValue);
      return IndexUpdater.Result.UPDATED;
   }

   /**
    * Reserves a slot by raising openWriterCount with compareAndSet and retries on contention; with
    * maxWriters 3 and the count starting at 1, two calls create writers and the third returns
    * null.
    */
   private NativeFuturedWriter createNewWriter() {
      int cnt;
      do {
         cnt = openWriterCount.get();
         if (cnt >= maxWriters) {
            return null;
         }
      } while (!openWriterCount.compareAndSet(cnt, (cnt + 1)));
      return new NativeFuturedWriter(db, txn, isDelete, opts.copy(), mCancellationPoint);
   }

   /**
    * Holds the instance lock, but value() is not synchronized, so writers may be swapped during
    * this walk; the ArrayBlockingQueue iterator is weakly consistent.
    */
   @Override
   @GuardedBy("this")
   public synchronized void flush() throws IndexException {
      LOGGER.error("flushing");
      NativeFuturedWriter writer = currWriter.get();
      if (writer != null) {
         writer.flush();
      }

      for (NativeFuturedWriter w : writers) {
         w.flush();
      }
      mNativeWriterDataMap.dirtyReadCaches();
   }

   @Override
   @GuardedBy("this")
   public synchronized void finish() throws IndexException {
      // Totals are summed across every writer as each one is finished and disposed.
      long totalWritten = 0L;
      do {
         mCancellationPoint.check();
         NativeFuturedWriter writer = currWriter.get();
         if (writer != null) {
            writer.finish();
            // If the swap to null fails, a concurrent value() has moved this writer into the
            // queue, so it is removed from there to avoid finishing it twice, and the outer loop
            // runs again for the new current writer.
            boolean success = currWriter.compareAndSet(writer, null);
            if (!success) {
               writers.remove(writer);
            }
            openWriterCount.decrementAndGet();
            totalWritten += writer.getTotalWritten();
            writer.dispose();
            if (!success) {
               // currWriter changed in the meantime, loop again
               continue;
            }
         }
         do {
            // Drains the queue until openWriterCount reaches zero; a poll that returns null simply
            // repeats the check.
            int size = openWriterCount.get();
            if (size <= 0) {
               // Example: three writers that wrote 10, 20 and 5 quads give 35, stored as the
               // removed count for a delete updater and as the updated count otherwise.
               if (isDelete) {
                  mNativeWriterDataMap.setRemovedCount(totalWritten);
               } else {
                  mNativeWriterDataMap.setUpdatedCount(totalWritten);
               }
               return;
            }

            NativeFuturedWriter writer1 = writers.poll();
            if (writer1 != null) {
               openWriterCount.decrementAndGet();
               writer1.finish();
               totalWritten += writer1.getTotalWritten();
               writer1.dispose();
            }
         } while (true);
      } while (true);
   }
}
