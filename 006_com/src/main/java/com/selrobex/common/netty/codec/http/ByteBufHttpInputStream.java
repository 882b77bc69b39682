package com.selrobex.common.netty.codec.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.Uninterruptibles;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>A pure java based {@link InputStream} backed by a {@link io.netty.buffer.ByteBuf}.</p>
 *
 * @see ByteBufHttpOutputStream
 */
public final class ByteBufHttpInputStream extends InputStream {

	private ByteBuf mByteBuf;

	private final byte[] mBuffer = new byte[1];

	private final BlockingQueue<ByteBuf> mQueue;

	private boolean mLastContentReceived = false;

	/**
	 * Shared end-of-stream marker, compared by identity and never read. It is queued after a
	 * LastHttpContent and on close, so a reader blocked in next() wakes up and ends.
	 */
	private static final ByteBuf EOS = Unpooled.buffer(1, 1);

	private boolean mClosed = false;

	private ByteBufHttpInputStream(final BlockingQueue<ByteBuf> theQueue, final ByteBuf theByteBuf) {
		mByteBuf = theByteBuf;
		mQueue = theQueue;
	}

	public static ByteBufHttpInputStream create() {
		return new ByteBufHttpInputStream(Queues.<ByteBuf>newLinkedBlockingQueue(), Unpooled.EMPTY_BUFFER);
	}

	public static ByteBufHttpInputStream create(final HttpContent theContent) {
		return new ByteBufHttpInputStream(Queues.<ByteBuf>newLinkedBlockingQueue(), theContent.content().retain());
	}

	public static ByteBufHttpInputStream createWithCapacity(final HttpContent theContent, int theSize) {
		return new ByteBufHttpInputStream(Queues.<ByteBuf>newLinkedBlockingQueue(theSize), theContent.content().retain());
	}

	public void append(final ByteBufHolder theContent) {
		if (mClosed) {
			return;
		}

		// Appending after the last content throws IllegalStateException; appending after close is
		// silently ignored.
		Preconditions.checkState(!mLastContentReceived, "Cannot add data to a stream that has already received a LastHttpContent.");
		// An interrupt does not stop a chunk from being queued; the interrupt flag is kept.
		ByteBuf aByteBuf = theContent.content();
		// Empty chunks are not queued, so a reader is never woken for no data.
		if (aByteBuf.readableBytes() > 0) {
			// Retained so the chunk outlives the caller's release; next() releases it once
			// this stream has moved past it.
			Uninterruptibles.putUninterruptibly(mQueue, aByteBuf.retain());
		}

		if (theContent instanceof LastHttpContent) {
			mLastContentReceived = true;
			Uninterruptibles.putUninterruptibly(mQueue, EOS);
		}
	}

	@Override
	public long skip(final long theNumToSkip) throws IOException {
		assertOpen();
		if (theNumToSkip <= 0) {
			return 0;
		}

		long toSkip = theNumToSkip;
		long skipped = 0;


		while (toSkip > 0) {
			// Strict less-than: skipping exactly the rest of this chunk takes the else branch and
			// moves on, which may block. Example: chunks of 4 and 8, skip 10: counts 4, advances,
			// skips 6 and returns 10.
			if (toSkip < mByteBuf.readableBytes()) {
				mByteBuf.skipBytes((int)toSkip);
				skipped += toSkip;
				toSkip = 0;
			}
			else {
				int aNum = mByteBuf.readableBytes();
				skipped += aNum;
				toSkip -= aNum;

				// At end of stream fewer bytes than requested are reported.
				if (!next()) {
					break;
				}
			}
		}

		return skipped;
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int read(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
		assertOpen();
		// if we have no readable bytes, try and get some from the queue.
		while (mByteBuf.readableBytes() == 0) {
			// Loops rather than checks once, because the initial buffer may be empty.
			if (!next()) {
				return -1;
			}
		}

		// once we know there are some bytes, read what we can.
		int aLen = Math.min(theLength, mByteBuf.readableBytes());
		mByteBuf.readBytes(theBytes, theOffset, aLen);

		return aLen;
	}

	@Override
	public int read(final byte[] theBytes) throws IOException {
		assertOpen();
		return read(theBytes, 0, theBytes.length);
	}

	/**
	 * Get the next piece of the stream from the queue
	 * 
	 * @return true unless EOS or timeout
	 * @throws InterruptedIOException if the thread is interrupted while waiting
	 */
	private boolean next() throws InterruptedIOException {
		try {
			// if we are at the EOS
			if (mByteBuf == EOS) {
				return false;
			}

			// release the last bytebuf
			if (mByteBuf != null) {
				mByteBuf.release();
			}
			mByteBuf = Unpooled.EMPTY_BUFFER;

			// get the next one, blocking for 10 minutes -- should be very generous
			ByteBuf aNext = mQueue.poll(10, TimeUnit.MINUTES);

			if (aNext == null) {
				return false;
			}
			mByteBuf = aNext;

			if (mByteBuf == EOS) {
				return false;
			}
		}
		catch (InterruptedException e) {
			// keep the interrupt and stop waiting, without taking it for the end of the data
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}

		return true;
	}

	@Override
	public int available() throws IOException {
		assertOpen();
		// Counts only the current chunk, not the chunks still queued.
		return mByteBuf.readableBytes();
	}

	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}
		// The queue is cleared before EOS is added, so a reader already blocked in next() gets EOS
		// instead of leftover data.
		super.close();

		// release and clear the queued chunks and the current one
		ByteBuf aQueued;
		while ((aQueued = mQueue.poll()) != null) {
			if (aQueued != EOS) {
				aQueued.release();
			}
		}
		if (mByteBuf != null && mByteBuf != EOS) {
			mByteBuf.release();
		}
		mByteBuf = Unpooled.EMPTY_BUFFER;
		// add EOS to the queue so any readers stop blocking
		mQueue.add(EOS);

		// we're closed at this point!
		mClosed = true;
	}

	@Override
	public int read() throws IOException {
		assertOpen();
		// Masks to 0..255 so a 0xFF byte is not confused with -1.
		return (read(mBuffer) != -1) ? (mBuffer[0] & 0xFF) : -1;
	}

	private void assertOpen() throws IOException {
		if (mClosed) {
			throw new IOException("Stream is closed");
		}
	}

	@Override
	public synchronized void mark(final int theReadLimit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
