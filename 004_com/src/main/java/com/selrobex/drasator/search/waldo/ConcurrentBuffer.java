package com.selrobex.drasator.search.waldo;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.drasator.DrasatorExecutor;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
* <p>A {@link java.util.concurrent.Callable} which maintains a pair of buffers to
* ensure ordered processing of a batch of data without blocking the addition to
* the batch.</p>
*/
public abstract class ConcurrentBuffer<T> implements Callable<Void> {

    /**
     * Capacity of each of the two buffers, in elements.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1000;

    private Future<Void> mFuture;

    private BufferList<T> mAddBuffer;
    private BufferList<T> mWorkBuffer;

    public ConcurrentBuffer() {
        this(DEFAULT_BUFFER_SIZE);
    }

    public ConcurrentBuffer(final int theBufferSize) {
        mAddBuffer = BufferLists.fixed(theBufferSize);
        mWorkBuffer = BufferLists.fixed(theBufferSize);

        // Starts with an already-completed future, so the first swap does not wait.
        mFuture = Futures.immediateFuture(null);
    }

    /**
     * When add returns true, the buffers are swapped and the swapped-out contents are processed on
     * the executor while new elements keep filling the other buffer.
     */
    public void enqueue(final T theElement) throws Exception {
        if (mAddBuffer.add(theElement)) {
            swap();

            mFuture = DrasatorExecutor.get().submit(this);
        }
    }

    /**
     * Waiting first means at most one batch is in flight and batches are processed in order. A
     * failure from the previous batch surfaces here through get.
     */
    private void swap() throws Exception {
        // wait to finish last batch
        mFuture.get();

        BufferList<T> aTemp = mWorkBuffer;
        mWorkBuffer = mAddBuffer;
        mAddBuffer = aTemp;

        // The reused buffer still holds the batch that was just processed, so it is emptied before
        // taking new elements.
        mAddBuffer.clear();
    }

    /**
     * Used to ensure that any remaining data is processed.
     *
     * @throws Exception
     */
    public void finish() throws Exception {
        // Runs the last batch on the calling thread, after swap has waited for any in-flight
        // batch.
        swap();

        process(mWorkBuffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void call() throws Exception {
        process(mWorkBuffer);
        return null;
    }

    /**
     * Process the bulk of data in the specified buffer.
     *
     * @param theBuffer
     */
    public abstract void process(BufferList<T> theBuffer) throws Exception;
}
