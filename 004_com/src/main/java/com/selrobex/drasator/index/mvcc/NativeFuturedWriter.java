package com.selrobex.drasator.index.mvcc;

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
 * A writer that buffers incoming quad values to ensure that the writing txn is always in a writing state
 */
@ThreadSafe
public class NativeFuturedWriter {

	/**
	 * The current writer to get values
	 */
	private NativePipelineWriter currentWriter;

	/**
	 * The current writing operation
	 */
	private final AtomicReference<FutureTask<Void>> outstandingWriteOp = new AtomicReference<>();

	/**
	 * Pending writes
	 */
	private final ConcurrentLinkedQueue<Quad> buffer = new ConcurrentLinkedQueue<>();

	/**
	 * The maximum size of our buffer before flushing
	 */
	private final int maxBufferSize;

	/**
	 * Options for creating new pipeline writers
	 */
	private final NativeWriterOptions opts;

	/**
	 * A reference to the txn for which we're writing
	 */
	private final Txn txn;

	/**
	 * If we're a writer that writes deletions
	 */
	private final boolean isDelete;

    /**
     * Reference to the underlying native database that we are writing against
     */
    private final NativeDatabase db;

    /**
     * Total number of written quads
     */
    private AtomicLong uniqueWrites = new AtomicLong(0L);

    /**
     * Indicates the size of the buffer.
     *
     * A long adder is no atomic and so it is used thread-local variables
     * to improve scalability of parallel increments. In addition
     * correctness of sum calculation is not relied.
     */
    private final LongAdder size = new LongAdder();

    /**
     * @param theDb the destination database
     * @param writingTxn the writing transaction
     * @param isDelete ifwe'll be deleting new values
     * @param opts the options to create new writers
     */
    public NativeFuturedWriter(final NativeDatabase theDb,
                               final Txn writingTxn,
                               final boolean isDelete,
                               final NativeWriterOptions opts) {
        db = theDb;
        this.isDelete = isDelete;
        txn = writingTxn;

        currentWriter = db.newPipeline(writingTxn, isDelete, opts);

        // Used as a bit mask in value(), so a flush fires every (bufferBlockSize / 32) values when
        // that quotient is a power of two. For example, a block size of 32768 gives 1023 and a
        // flush on every 1024th value.
        maxBufferSize = (int) (opts.getBufferBlockSize() / 32) - 1;
        this.opts = opts;
	}

    /**
     * Clamped at zero because the buffer can hold more than maxBufferSize quads while a write is
     * pending.
     */
    public int available() {
        return Math.max(maxBufferSize - buffer.size(), 0);
    }

	/**
	 * Indicates if there is a write operation currently in progress
	 *
	 * @return yes if there is a writing operation, no otherwise
	 */
	public boolean isWriting() {
		return outstandingWriteOp.get() != null;
	}

	/**
	 * The counter only grows: it counts every value ever offered, not the current buffer length.
	 * The quad that trips the threshold is queued after the flush, so it goes out with the next
	 * write.
	 */
	public void value(Quad q) throws IndexException {
		// buffer up the quad and on a flush call blocked write
        this.size.increment();

        // Check if buffer size is above the threshold
        if ((this.size.intValue() & this.maxBufferSize) == 0) {
            // do it in blocked manner to prevent returning from a value call without
            // at least submitting the request for async flush
            blockedWrite(null);
        }

		buffer.add(q);
	}

	/**
	 * The non-null action makes blockedWrite start its own write even after waiting on one already
	 * in flight, so quads buffered since then are drained too.
	 */
	public void flush() throws IndexException {
		// Buffer a flush request
		if (!buffer.isEmpty()) {
			blockedWrite(() -> {
				return null;
			});
		}
	}

	/**
	 * Terminates and closes the pipeline after the last drain and adds its unique count to the
	 * total. writeInternal reopens a pipeline if writing resumes. Nothing happens when the buffer
	 * is empty and no pipeline is open.
	 */
	public void finish() throws IndexException {
		if (!buffer.isEmpty() || currentWriter != null) {
			blockedWrite(() -> {
				if (currentWriter != null) {
					currentWriter.terminate();
                    uniqueWrites.addAndGet(currentWriter.getTotalUniqueWritten());
                    currentWriter.close();
					currentWriter = null;
				}
				return null;
			});
		}
	}

	/**
	 * Only counts pipelines that finish() has closed.
	 */
	public long getTotalWritten() {
        return this.uniqueWrites.get();
    }

    /**
     * Cleanup the resources allocated by this writer
     */
    public void dispose() {
        this.opts.dispose();
    }

	/**
	 * Performs the writing in the current context
	 */
	private void blockedWrite(final Callable<Void> postWriteAction) throws IndexException {
		// this is entirely best-effort & there is no guarantee that anything actually gets written

		do {
			// At most one write op sits in the slot; other callers wait on it instead of writing
			// alongside it.
			final FutureTask<Void> write = outstandingWriteOp.get();
			if (write != null) {
				// there is an existing write op
				try {
					write.get();
				} catch (InterruptedException theE) {
					Thread.currentThread().interrupt();
					return;
				} catch (ExecutionException theE) {
					final Throwable e = theE.getCause();
					// IndexException and unchecked causes are rethrown as is; other checked causes
					// are wrapped in a RuntimeException.
					Throwables.propagateIfPossible(e, IndexException.class);
					throw new RuntimeException(e);
				}
				if (postWriteAction == null) {
					// just flushing, so we're good with this
					return;
				}
				// we did this so that we didn't add a new write op in the meantime w/o realizing it
			} else {
				FutureTask<Void> writeAction = new FutureTask<>(()-> {
					writeInternal();

					if (postWriteAction != null) {
						// this is a flush/close request
						postWriteAction.call();
					}
					return null;
				});
				// Claiming the empty slot makes this thread the only writer, so writeInternal's
				// drain never runs in two threads at once.
				if (outstandingWriteOp.compareAndSet(null, writeAction)) {
					// Runs in the calling thread, so the get() below returns at once.
					writeAction.run();
					// because the writing txn isn't being mutated by concurrent threads, it is OK
					// to block in the current thread until it is committed.
					try {
						writeAction.get();
					} catch (InterruptedException theE) {
						Thread.currentThread().interrupt();
					} catch (ExecutionException theE) {
						final Throwable e = theE.getCause();
						Throwables.propagateIfPossible(e, IndexException.class);
						throw new RuntimeException(e);
					} finally {
						outstandingWriteOp.set(null);
					}

					return;
				} else {
					// CAS failed, we're not alone
					continue;
				}
			}
		} while (true);
	}

	/**
	 * Writes out the newly buffered updates
	 */
	private void writeInternal() throws IOException {
		// The pipeline is null after finish(), so it is reopened lazily with the same txn, mode
		// and options.
		if (currentWriter == null) {
			currentWriter = db.newPipeline(txn, isDelete, opts);
		}

		final List<Quad> toWrite = Lists.newLinkedList();

		while (!buffer.isEmpty()) {
			// poll() cannot return null here because only the slot holder drains the queue.
			toWrite.add(buffer.poll());
		}
		currentWriter.write(toWrite);
	}
}
