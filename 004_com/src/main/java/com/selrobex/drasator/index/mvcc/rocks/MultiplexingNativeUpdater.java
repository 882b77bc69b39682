/*
 * Spreads quad updates from concurrent callers across up to maxWriters NativeFuturedWriter
 * instances. One writer is current and held in an atomic reference, while the others wait in a
 * bounded queue. value writes to the current writer when it is idle; otherwise it swaps in an idle
 * queued writer or a newly created one, and once the cap is reached it falls back to the busy
 * current writer. finish finishes and disposes each writer, sums their written counts and stores
 * the total in the NativeWriterDataMap as removed or updated, depending on isDelete.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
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
/**
 * Multiplexes updates to underlying NativeFuturedWriters. Opens a new writer, up to maxWriters, when it detects that the
 * current writer is busy writing.
 * <p>
 * Writers that are not current are kept in a queue and are not closed until {@link #finish()} is called.
 */
public class MultiplexingNativeUpdater extends IndexUpdaterBase<Quad> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiplexingNativeUpdater.class);

    /**
     * Capacity equals maxWriters, the same bound that createNewWriter keeps on openWriterCount.
     */
    private final BlockingQueue<NativeFuturedWriter> writers;

    /**
     * Null after finish clears it; value treats null as not usable and replaces it through
     * compareAndSet.
     */
    private final AtomicReference<NativeFuturedWriter> currWriter = new AtomicReference<>(null);

    /**
     * Counts writers created and not yet finished; it starts at 1 for the writer built in the
     * constructor.
     */
    private final AtomicInteger openWriterCount = new AtomicInteger(1);

    private final int maxWriters;

    private final NativeDatabase db;

    private final Txn txn;

    private final boolean isDelete;

    private final NativeWriterOptions opts;

    private final NativeWriterDataMap mNativeWriterDataMap;

    public MultiplexingNativeUpdater(Txn theTxn, NativeDatabase theDb, NativeWriterOptions theOpts, NativeWriterDataMap theNativeWriterDataMap, boolean theIsDelete, int theMaxWriters) {
        writers = new ArrayBlockingQueue<>(theMaxWriters);
        maxWriters = theMaxWriters;
        db = theDb;
        txn = theTxn;
        isDelete = theIsDelete;
        opts = theOpts;
        this.mNativeWriterDataMap = theNativeWriterDataMap;
        // Each writer gets its own copy of the options.
        currWriter.set(new NativeFuturedWriter(theDb, theTxn, isDelete, opts.copy()));
    }

    @Override
    public Result value(Quad theValue, IndexUpdateFunction<Quad> theUpdateFunction) throws IndexException {

        NativeFuturedWriter cw;
        while (true) {
            cw = currWriter.get();
            // Fast path: an idle current writer is used directly.
            if (cw != null && !cw.isWriting()) {
                break;
            }

            //cycle through available writers and see if one is not busy writing
            int numWorkers = writers.size();
            boolean failed = false;
            while (numWorkers > 0) {

                NativeFuturedWriter nextWriter = writers.poll();
                if (nextWriter != null && !nextWriter.isWriting()) {
                    // The swap happens only if no other thread replaced the current writer since
                    // it was read, and the displaced writer is queued for reuse.
                    if (currWriter.compareAndSet(cw, nextWriter)) {
                        if (cw != null) { //update possible was null if the writer was made availible, but not yet set
                            writers.add(cw);
                        }
                        cw = nextWriter;
                        mSize.incrementAndGet();
                        cw.value(theValue);
                        return Result.UPDATED;
                    }
                    else {
                        // Another thread changed the current writer first, so the polled writer is
                        // returned to the queue and the loop restarts from the new current one.
                        writers.add(nextWriter);
                        failed = true;
                        break;
                    }
                }
                else if (nextWriter == null) {
                    // Other threads emptied the queue between size() and poll(), so the loop
                    // restarts.
                    failed = true;
                    break;
                }
                else {
                    writers.add(nextWriter);
                }
                numWorkers--;
            }

            if (failed) {
                continue;
            }

            // No queued writer is idle, so a new one is tried: with maxWriters 3, the second and
            // third writers are made here and a fourth request gets null.
            NativeFuturedWriter newWriter = createNewWriter();
            if (newWriter != null) {
                if (currWriter.compareAndSet(cw, newWriter)) {
                    if (cw != null) {  //update possible was null if the writer was made availible, but not yet set
                        writers.add(cw);
                    }

                    cw = newWriter;
                    //current writer was updated. break out and use current writer
                    break;
                }
                else {
                    // Lost the race: the new writer stays open and counted, and it is queued for
                    // later use.
                    writers.add(newWriter);
                }
            }
            else {
                // At the cap, the value goes to the current writer even though it is busy; if
                // finish has cleared it, the loop runs again.
                NativeFuturedWriter fw = currWriter.get();
                if (fw != null) {
                    cw = fw;
                    break;
                }
            }

        }
        // mSize counts every accepted value, whichever path chose the writer.
        mSize.incrementAndGet();
        cw.value(theValue);
        //we cant determine now if a quad is udpated vs removed so just return updated
        return Result.UPDATED;
    }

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
    }

    //TODO what if finish is called concurrently with value?
    @Override
    @GuardedBy("this")
    public synchronized void finish() throws IndexException {

        long totalWritten = 0;
        while (true) {
            NativeFuturedWriter writer = currWriter.get();
            if (writer != null) {
                writer.finish();

                // A failed swap means another thread moved this writer into the queue meanwhile,
                // so it is removed from there and the loop repeats to finish the new current
                // writer.
                boolean success = currWriter.compareAndSet(writer, null);
                if (!success) {
                    writers.remove(writer);
                }
                openWriterCount.decrementAndGet();
                totalWritten += writer.getTotalWritten();

                writer.dispose();

                if (!success) {
                    continue;
                }
            }

            // Drains the queue until openWriterCount reaches zero; a null poll just repeats, which
            // waits for a writer still passing between the current slot and the queue.
            while (true) {
                int size = openWriterCount.get();
                if (size <= 0) {
                    break;
                }

                writer = writers.poll();
                if (writer != null) {
                    openWriterCount.decrementAndGet();
                    writer.finish();
                    totalWritten += writer.getTotalWritten();

                    writer.dispose();
                }
            }

            break;
        }

        // The total is reported as a removal count for delete updaters and as an update count
        // otherwise.
        if (isDelete) {
            mNativeWriterDataMap.setRemovedCount(totalWritten);
        }
        else {
            mNativeWriterDataMap.setUpdatedCount(totalWritten);
        }
    }

    private NativeFuturedWriter createNewWriter() {
        // Reserves a slot with compareAndSet before constructing, so openWriterCount never passes
        // maxWriters; on a lost race it rereads the count, and at the cap it returns null.
        while (true) {
            int cnt = openWriterCount.get();
            if (cnt >= maxWriters) {
                return null;
            }
            if (openWriterCount.compareAndSet(cnt, cnt + 1)) {
                return new NativeFuturedWriter(db, txn, isDelete, opts.copy());
            }
        }
    }
}
