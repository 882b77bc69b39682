package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.Quad;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativePipelineWriter;
import com.drasator.starrocks.index.NativeWriterOptions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.concurrent.ThreadSafe;

/**
 * A writer which allows non-blocking writes, it should be used like:
 *
 * for (...) {
 * value();
 * }
 *
 * flush();
 *
 * for (...) {
 * value();
 * }
 *
 * finish().
 *
 */
@ThreadSafe
public class NativeFuturedWriter {
  /**
   * The transaction written into
   */
  private final Txn txn;

  /**
   * Capacity of the buffer in quads, taken from the block size in the constructor; also used as a
   * bit mask in value().
   */
  private final int maxBufferSize;

  /**
   * If this writer will execute delete operations
   */
  private final boolean isDelete;

  /**
   * Database being written into
   */
  private final NativeDatabase db;

  /**
   * Options used for this write
   */
  private final NativeWriterOptions opts;

  /**
   * The underlying writer
   */
  private NativePipelineWriter currentWriter;

  /**
   * A cancellation point to verify if this writer operation is cancelled
   */
  private final CancellationPoint mCancellationPoint;

  /**
   * The total reported size of data added to this writer
   */
  private final LongAdder size = new LongAdder();

  /**
   * The total number of unique tuples written
   */
  private AtomicLong uniqueWrites = new AtomicLong(0);

  /**
   * Buffer of written entries, this allows less interactions with the JNI
   */
  private final ConcurrentLinkedQueue<Quad> buffer = new ConcurrentLinkedQueue<>();

  /**
   * The current outstanding write op
   */
  private final AtomicReference<FutureTask<Void>> outstandingWriteOp = new AtomicReference<>();

  public NativeFuturedWriter(final NativeDatabase theDb,
                             final Txn writingTxn,
                             final boolean isDelete,
                             final NativeWriterOptions opts,
                             final CancellationPoint theCancellationPoint) {
    this.db = theDb;
    this.isDelete = isDelete;
    this.txn = writingTxn;
    this.mCancellationPoint = theCancellationPoint;
    this.currentWriter = db.newPipeline(writingTxn, isDelete, opts, theCancellationPoint);
    // number of 32 byte entries fitting in a buffer block, minus one
    this.maxBufferSize = (int) ((opts.getBufferBlockSize() / 32L) - 1);
    this.opts = opts;
  }

  /**
   * Remaining room before the buffer reaches maxBufferSize. Clamped at zero because concurrent
   * value() calls can push the buffer past that size.
   */
  public int available() {
    return Math.max(maxBufferSize - buffer.size(), 0);
  }

  /**
   * Returns true if there is an outstanding write operation
   */
  public boolean isWriting() {
    return outstandingWriteOp.get() != null;
  }

  /**
   * Write the specified value to the writer, this may be either a delete operation or a write depending on the implementation.
   *
   * @param q the quad to write
   * @throws IndexException
   */

  public void value(Quad q) throws IndexException {
    size.increment();
    // Counts every call, not the buffer length. With a 127 mask this fires on calls 128, 256 and
    // so on, before the quad is queued, so that quad lands in the next batch.
    if ((size.intValue() & maxBufferSize) == 0) {
      // buffer is full, write operation
      blockedWrite(null);
    }
    buffer.add(q);
  }

  /**
   * Flush all buffered writes to disk, but leave the writer in a position to be written to in the future.
   *
   * @throws IndexException
   */
  public void flush() throws IndexException {
    if (!buffer.isEmpty()) {
      // A non-null action forces this thread to write the buffer even if it first has to wait for
      // another writer.
      blockedWrite(() -> null);
    }
  }

  /**
   * Flush all writes to disk and completely finish this writing operation.
   */
  public void finish() throws IndexException {
    // Nothing is terminated when the buffer is already empty and no pipeline is open. After the
    // writer is closed, a later write opens a new pipeline in writeInternal.
    if (!buffer.isEmpty() || currentWriter != null) {
      blockedWrite(() -> {
        if (currentWriter != null) {
          currentWriter.terminate();
          // Read the count before close(), while the pipeline still holds it.
          uniqueWrites.addAndGet(currentWriter.getTotalUniqueWritten());
          currentWriter.close();
          currentWriter = null;
        }
        return null;
      });
    }
  }

  /**
   * Returns the accurate number of triples uniquely written
   */
  public long getTotalWritten() {
    return uniqueWrites.get();
  }

  /**
   * Disposes of any native resources held by underlying implementations
   */
  public void dispose() {
    opts.dispose();
  }

  /**
   * Waits for an outstanding write operation to complete; if there is none, writes the buffered entries and runs
   * {@code postWriteAction} afterwards. When {@code postWriteAction} is null, returns once an outstanding write has completed.
   *
   * @throws IndexException
   */
  private void blockedWrite(final Callable<Void> postWriteAction) throws IndexException {
    // With a null action: wait for an in-flight write, or do the write here if none is running,
    // then return. With an action: loop until this thread wins the slot, so the action runs after
    // its own write.
    while (true) {
      mCancellationPoint.check();
      FutureTask<Void> write = outstandingWriteOp.get();
      if (write != null) {
        try {
          write.get();
        }
        catch (InterruptedException theE) {
          // Restores the interrupt flag and gives up without writing the buffer.
          Thread.currentThread().interrupt();
          return;
        }
        catch (final ExecutionException theE) {
          final Throwable e = theE.getCause();
          Throwables.propagateIfPossible(e, IndexException.class);
          throw new IndexException(e);
        }
        if (postWriteAction == null) {
          break;
        }
      }
      else {
        write = new FutureTask<>(() -> {
          writeInternal();
          if (postWriteAction != null) {
            postWriteAction.call();
          }
          return null;
        });
        // Only one thread can own the slot. Losers loop back and wait on the winner's task.
        if (outstandingWriteOp.compareAndSet(null, write)) {
          write.run();
          try {
            write.get();
          }
          catch (InterruptedException theE) {
            Thread.currentThread().interrupt();
          }
          catch (final ExecutionException theE) {
            final Throwable e = theE.getCause();
            Throwables.propagateIfPossible(e, IndexException.class);
            throw new IndexException(e);
          }
          finally {
            // clear out the completed write
            outstandingWriteOp.set(null);
          }
          break;
        }
      }
    }
  }

  /**
   * Write all entries to this writer
   */
  private void writeInternal() throws IOException {
    if (currentWriter == null) {
      currentWriter = db.newPipeline(txn, isDelete, opts, mCancellationPoint);
    }
    // Drains until the queue reads empty, so quads added by other threads during the drain go into
    // this batch.
    List<Quad> toWrite = Lists.newLinkedList();
    while (!buffer.isEmpty()) {
      mCancellationPoint.check();
      toWrite.add(buffer.poll());
    }
    currentWriter.write(toWrite);
  }
}
