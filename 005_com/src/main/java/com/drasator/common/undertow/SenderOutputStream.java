package com.drasator.common.undertow;

import io.undertow.io.IoCallback;
import io.undertow.io.Sender;
import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.ArrayUtils;

/**
 * An {@link OutputStream} which uses an {@link Sender} to write the bytes it receives. Typically one would deal
 * with how buffers are allocated into buffer pools, the details of which would change on a case by case basis.
 * <p>
 * This class offloads the actual sending into a separate thread, so it can be filled with data and the pool filled
 * with more buffers with minimal waiting for things to be sent in the in oriignal thread.
 * </p>
 * <p>
 * This class is designed in such a way that it works as an output stream, so bytes are expected to be written to it
 * by using the {@link #write(byte[])} or {@link #write(int)} methods.
 * </p>
 * <p>
 * When you have finished writing data into this stream, you <b>must close it</b> or you do not have any
 * guarantees about if the data will actually be sent or not. Since there is a background thread, it is the only way
 * to guarantee that {@link IoCallback} is executed.
 * </p>
 */
@NotThreadSafe
public class SenderOutputStream extends OutputStream {
    /**
     * The end marker is detected by identity, so an empty buffer from the factory is never
     * mistaken for it.
     */
    private static final ByteBuffer EOF = ByteBuffer.wrap(ArrayUtils.EMPTY_BYTE_ARRAY);

    private Supplier<ByteBuffer> mBufferFactory;

    private ByteBuffer mBuffer;

    /**
     * Reusable one-byte array for write(int). Sharing it is another reason the stream is not
     * thread-safe.
     */
    private final byte[] buf = new byte[1];

    private final BlockingQueue<ByteBuffer> mWriteQueue = new LinkedBlockingQueue<ByteBuffer>();

    private final Semaphore mSemaphore = new Semaphore(1);

    private volatile boolean mError = false;

    /**
     * Create a new output stream
     *
     * @param theSender an {@link Sender} to use to send the bytes.
     * @param theCallback an {@link IoCallback} to be used when the stream has finished sending content.
     * @param theBufferFactory a factory for creating and returning buffers to write into.
     * @param theExecutor the executor to be used when sending data in a background thread.
     */
    public SenderOutputStream(final Sender theSender, final IoCallback theCallback, final Supplier<ByteBuffer> theBufferFactory, final Executor theExecutor) {
        mBufferFactory = theBufferFactory;
        mBuffer = mBufferFactory.get();
        // The background loop takes queued buffers in order until it meets the end marker or a
        // send fails.
        theExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean aContinue;
                    do {
                        final ByteBuffer aBuf = mWriteQueue.take();

                        // only one send may be in flight at a time
                        mSemaphore.acquire();
                        if (aBuf == EOF) {
                            theSender.send(EOF, theCallback);
                        }
                        else {
                            theSender.send(aBuf, new IoCallback() {
                                @Override
                                public void onComplete(HttpServerExchange exchange, Sender sender) {
                                    // Releasing the permit lets the next queued buffer be sent.
                                    mSemaphore.release();
                                }

                                @Override
                                public void onException(HttpServerExchange exchange, Sender sender, IOException exception) {
                                    mSemaphore.release();
                                    // Setting the error flag stops the loop and turns later writes and
                                    // close into no-ops.
                                    mError = true;
                                    theCallback.onException(exchange, sender, exception);
                                }
                            });
                        }

                        aContinue = aBuf != EOF && !mError;
                    }
                    while (aContinue);

                    // Buffers still queued after an error or the end marker are discarded.
                    mWriteQueue.clear();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (!mError) {
            // The partly filled buffer is queued before the end marker, so the last bytes go out
            // before the final callback.
            send();
            try {
                mWriteQueue.put(EOF);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void write(int theByte) throws IOException {
        // Only the low 8 bits of the int are written.
        buf[0] = (byte) theByte;
        write(buf, 0, 1);
    }

    @Override
    public void write(@Nonnull byte[] theBytes) throws IOException {
        write(theBytes, 0, theBytes.length);
    }

    @Override
    public void write(@Nonnull byte[] theBytes, int theOffset, int theLength) throws IOException {
        if (mError) {
            return;
        }

        int aCount = 0;
        int aIdx = theOffset;
        while (aCount < theLength && !mError) {
            int aToWrite = theLength - aCount;
            int aRemaining = mBuffer.remaining();

            // A write that exactly fills the buffer does not queue it. The full buffer goes out on
            // the next write or on close.
            if (aToWrite <= aRemaining) {
                mBuffer.put(theBytes, aIdx, aToWrite);
                aCount += aToWrite;
            }
            else {
                // Example: with 3 bytes remaining and 10 to write, 3 fill this buffer, it is
                // queued, and the other 7 go into a fresh buffer.
                mBuffer.put(theBytes, aIdx, aRemaining);
                aIdx += aRemaining;
                aCount += aRemaining;
                send();
                mBuffer = mBufferFactory.get();
            }
        }
    }

    private void send() {

        try {
            if (!mError) {
                // Flipping makes position..limit cover exactly the bytes written, ready for the
                // sender.
                mBuffer.flip();
                mWriteQueue.put(mBuffer);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
