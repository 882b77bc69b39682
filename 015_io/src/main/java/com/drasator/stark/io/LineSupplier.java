package com.drasator.stark.io;

import com.selrobex.common.base.Streams;
import com.selrobex.common.util.concurrent.SharedExecutor;
import com.google.common.collect.Lists;
import com.google.common.io.CountingInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility for taking a {@code InputStream} and providing the input to a set of threads as blocks of lines in a
 * queue.
 * <p>
 * This is a thread safe class, but it is designed to be used for reading from a single input source.
 */
public class LineSupplier implements Supplier<LineBatch> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LineSupplier.class);

    private static final int DEFAULT_BATCH_SIZE = 10_000;

    /**
     * An interface that returns Input Streams.
     */
    public interface InputStreamSupplier extends Streams.CheckedSupplier<InputStream> {

        /**
         * Returns an {@link InputStream}
         *
         * @return the input stream
         * @throws IOException if the stream cannot be opened
         */
        @Override
        InputStream get() throws IOException;
    }

    private final InputStreamSupplier input;

    private final FileFormat.Compression compression;

    private final AtomicBoolean started = new AtomicBoolean(false);

    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Bounded queue of line batches
     */
    private final ArrayBlockingQueue<LineBatch> queue;

    private final AtomicReference<Exception> mException = new AtomicReference<>();

    private int batchSize = DEFAULT_BATCH_SIZE;

    private AtomicLong mBytesRead = new AtomicLong();

    public LineSupplier(Path theFile, FileFormat.Compression theCompression, int queueSize) {
        this(() -> Files.newInputStream(theFile), theCompression, queueSize);
    }

    public LineSupplier(InputStream theInput, FileFormat.Compression theCompression, int queueSize) {
        this(() -> theInput, theCompression, queueSize);
    }

    public LineSupplier(InputStreamSupplier theInput, FileFormat.Compression theCompression, int queueSize) {
        this.input = theInput;
        this.compression = theCompression;
        // Bounds how many batches wait unconsumed. The producer blocks when it is full, and a size
        // below 1 is rejected by ArrayBlockingQueue.
        this.queue = new ArrayBlockingQueue<LineBatch>(queueSize);
    }

    /**
     * Set the batch size for lines to be read at once.  Must be called before {@link #start()}.
     * @param theBatchSize the number of lines to read at once
     */
    public void setBatchSize(int theBatchSize) {
        // Only checked when assertions are enabled.
        assert !started.get() : "Cannot change batch size after parsing started";
        this.batchSize = theBatchSize;
    }

    /**
     * Start the line reading operation.  Makes a single attempt to start it.
     *
     * @throws IOException if the input cannot be opened
     */
    public void start() throws IOException {
        // Only the first call opens the input and submits a producer. Later calls do nothing.
        if (started.compareAndSet(false, true)) {
            InputStream stream = input.get();
            try {
                SharedExecutor.get().submit(() -> produceLines(stream));
            } catch (RuntimeException e) {
                // The producer never started, so nobody else would close the stream. Once
                // submitted, the producer closes it.
                stream.close();
                throw e;
            }
        }
    }

    /**
     * Stop processing.
     */
    public void stop() {
        stopped.set(true);
        // Clearing frees room so a producer blocked in put() can finish, and so the end marker
        // below fits.
        queue.clear();
        // Wakes consumers blocked in take().
        queue.offer(LineBatch.EMPTY);
        checkException();
    }

    private void checkException() {
        Exception e = mException.get();
        // The compare-and-set hands a producer failure to exactly one caller. Later callers see
        // nothing.
        if (e != null && mException.compareAndSet(e, null)) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Return the number of bytes read from the input.
     */
    public long bytesRead() {
        return mBytesRead.get();
    }

    /**
     * Return the next set of lines for processing.
     */
    @Override
    public LineBatch get() {
        assert started.get() : "LineSupplier.start() needs to be called before getting lines";
        if (stopped.get()) {
            checkException();
            return LineBatch.EMPTY;
        }
        try {
            LineBatch aLines = queue.take();
            // Put the end marker back so other consumer threads waiting in take() also see the
            // end.
            if (aLines.getLines().isEmpty()) {
                queue.offer(LineBatch.EMPTY);
                checkException();
            }
            return aLines;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private long produceLines(InputStream stream) throws InterruptedException {
        // Number of the next line to be queued. With a batch size of 10,000 the second batch
        // starts at 10,001. After 3 lines the returned value is 4.
        long lineNumber = 1;
        try (CountingInputStream counting = new CountingInputStream(stream);
             BufferedReader reader = new BufferedReader(new InputStreamReader(compression.decompress(counting), RDFFormats.NTRIPLES.charset()))) {
            List<String> batch = Lists.newArrayListWithCapacity(batchSize);
            boolean eof = false;
            while (!eof && !stopped.get()) {
                String line = reader.readLine();
                eof = line == null;
                if (!eof) {
                    batch.add(line);
                }
                // Flush a full batch, or a final partial batch. At end of input with an empty
                // batch nothing is queued, because the end marker comes from the finally block.
                if (batch.size() == batchSize || (eof && !batch.isEmpty())) {
                    // Blocks while the queue is full, which throttles reading to the consumers'
                    // pace.
                    queue.put(new LineBatch(batch, lineNumber));
                    lineNumber += batch.size();
                    batch = Lists.newArrayListWithCapacity(batchSize);
                }
                // Counts raw bytes before decompression. Because BufferedReader reads ahead, the
                // count can run ahead of the lines queued.
                mBytesRead.set(counting.getCount());
            }
        } catch (Exception e) {
            // exception happened during processing. Log it, and stop parsing.
            LOGGER.warn("Error during multi-threaded parsing", e);
            // The exception is stored before stopped is set, so a consumer that sees stopped finds
            // it in checkException().
            mException.set(e);
            stopped.set(true);
            queue.clear();
        } finally {
            // finish. Signal the end. Once stopped, nobody may be taking, so do not block.
            if (stopped.get()) {
                queue.offer(LineBatch.EMPTY);
            } else {
                queue.put(LineBatch.EMPTY);
            }
        }

        LOGGER.info("Parsed {} lines from file", lineNumber);

        return lineNumber;
    }
}
