/*
 * Wraps a TxLog so that appends run on one background thread while the caller carries on. append
 * submits each record as a task and keeps its Future in a queue. Because the executor has a single
 * thread, records reach the wrapped log in submission order. Failures surface later: append
 * reports writes that have already failed, flush waits for every pending write before flushing the
 * wrapped log, and close drains the executor and flushes before it marks the log closed. The
 * public methods are synchronized, so the queue only changes under one lock.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.base.Preconditions;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * <p>A wrapper around {@link com.selrobex.tx.api.logging.TxLog} that performs asynchronous writes to the
 * underlying log</p>
 *
 */
final class AsyncTxLog implements TxLog {

    private final TxLog mLog;

    private boolean mClosed = false;

    private ExecutorService svc;
    private final BlockingQueue<Future<Void>> mList = Queues.newLinkedBlockingQueue();

    AsyncTxLog(TxLog theLog) throws IOException {
        mLog = theLog;
        svc = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("AsyncTxLog-%s").build());
        // Flushes the wrapped log once, before any asynchronous write is queued.
        theLog.flush();
    }

    @Override
    public synchronized boolean append(TxLogRecord theRecord) throws IOException {
        Preconditions.checkState(!mClosed, "Cannot append to a closed log");
        // Futures stay in the queue in submission order; writes that are still running remain
        // there for flush to wait on.
        mList.offer(svc.submit(new WriteRecord(mLog, theRecord)));

        Iterator<Future<Void>> aIter = mList.iterator();
        while (aIter.hasNext()) {
            Future<Void> aFuture = aIter.next();
            if(aFuture.isDone()){
                // Completed futures are removed and checked, so a failed write is reported here.
                aIter.remove();
                try {
                    aFuture.get();
                }
                catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }

        // Always true, even though the write itself may not have happened yet.
        return true;
    }

    @Override
    public synchronized void flush() throws IOException {
        Preconditions.checkState(!mClosed, "Cannot flush a closed log");

        Iterator<Future<Void>> aIter = mList.iterator();
        while (aIter.hasNext()) {
            Future<Void> aFuture = aIter.next();
            try {
                aFuture.get();
            }
            catch (Exception e) {
                // After one failure the remaining futures are dropped without being waited on, and
                // the wrapped log is not flushed.
                mList.clear();
                throw new IOException(e);
            }
            finally {
                aIter.remove();
            }
        }
        mLog.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        if (mClosed) {
            return;
        }

        svc.shutdown();

        // Wait
        boolean interrupt = false;
        try {
            // Waits up to one day for the queued writes to finish; shutdown above stops new tasks
            // from being accepted.
            svc.awaitTermination(1L, TimeUnit.DAYS);
        }
        catch (InterruptedException e) {
            interrupt = true;
        }

        // Runs before mClosed is set, because flush refuses to work on a closed log; it rethrows
        // any write failure.
        flush();
        mClosed = true;

        if (interrupt) {
            // Restores the interrupt status that was swallowed by the wait above.
            Thread.currentThread().interrupt();
        }
    }

    private static class WriteRecord implements Callable<Void> {
        private final TxLog mLog;
        private final TxLogRecord mRecord;

        private WriteRecord(TxLog theLog, TxLogRecord theRecord) {
            mLog = theLog;
            mRecord = theRecord;
        }

        @Override
        public Void call() throws Exception {
            mLog.append(mRecord);
            return null;
        }
    }
}
