/*
 * Buffers the bytes written to it in a ByteBuf taken from the context's allocator and sends them
 * down the Netty pipeline as HTTP content chunks. A chunk goes out when the buffer reaches
 * MAX_SIZE or when flush is called, and close sends any remaining bytes followed by an empty
 * LastHttpContent. Each write is watched by a shared FailedWriteListener that records the failure.
 * Any later write, flush or close then throws an IOException instead of sending more data.
 */
package com.selrobex.common.netty.codec.http;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>An {@link OutputStream} backed by a {@link ChannelHandlerContext}</p>
 *
 * <p>
 * When the buffer reaches {@link #MAX_SIZE} it will send the buffer automatically.
 * At any point, the buffer can be sent to then netty layer via a call to {@link #flush()}.
 * </p>
 *
 * @see ByteBufHttpInputStream
 */
public final class ByteBufHttpOutputStream extends OutputStream {

	private final ChannelHandlerContext mChannelHandlerContext;

	private ByteBuf mByteBuf;

	private final byte[] mBuffer = new byte[1];

	/**
	 * 1MB
	 */
	private static final int MAX_SIZE = 1048576;

	/**
	 * Set only by dispose, which every close path reaches; once set, write and flush throw and
	 * close returns at once.
	 */
	private boolean mClosed = false;

	private ChannelFutureListener mOnWrite;
	private ChannelFutureListener mOnLastWrite;

	/**
	 * May be null; it is used only for the final LastHttpContent write, so the caller can learn
	 * when the whole response has been written.
	 */
	private final ChannelPromise mPromise;

	/**
	 * Set asynchronously by FailedWriteListener when any sent chunk's future fails; mException
	 * keeps the failure's cause, which may itself be null.
	 */
	private boolean mInErrorState = false;
	private Throwable mException = null;

	private final FailedWriteListener mFailedWriteListener = new FailedWriteListener();

	private ByteBufHttpOutputStream(final ChannelHandlerContext theChannelHandlerContext, final ChannelPromise theChannelPromise) {
		mChannelHandlerContext = theChannelHandlerContext;
		mByteBuf = theChannelHandlerContext.alloc().buffer();
		mPromise = theChannelPromise;
	}

	public static ByteBufHttpOutputStream create(final ChannelHandlerContext theChannelHandlerContext) {
		return create(theChannelHandlerContext, null);
	}

	public static ByteBufHttpOutputStream create(final ChannelHandlerContext theChannelHandlerContext, final ChannelPromise theChannelPromise) {
		return new ByteBufHttpOutputStream(theChannelHandlerContext, theChannelPromise);
	}

	public void setOnWrite(final ChannelFutureListener theOnWrite) {
		mOnWrite = theOnWrite;
	}

	public void setOnLastWrite(final ChannelFutureListener theOnLastWrite) {
		mOnLastWrite = theOnLastWrite;
	}

	/**
	 * Rethrows a recorded write failure as an IOException wrapping its cause, or with a generic
	 * message when no cause was recorded.
	 */
	private void assertNoError() throws IOException {
		if (mInErrorState) {
			if (mException == null) {
				throw new IOException("Stream in undefined error state");
			}
			else {
				throw new IOException(mException);
			}
		}
	}

	/**
	 * Releases the buffer without sending it; the mClosed check makes a second call a no-op, so
	 * the buffer is released only once.
	 */
	public void dispose() {
		if (mClosed) {
			return;
		}

		mClosed = true;
		mByteBuf.release();
	}

	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}

		// If an earlier send failed, close releases the buffer and throws before writing the last content.
		if (mInErrorState) {
			dispose();
		}
		assertNoError();

		// The buffer is only copied when sent, so it must still be alive here; dispose releases it
		// after the final flush.
		sendLastByteBuf();
		mChannelHandlerContext.flush();
		dispose();
	}

	@Override
	public void flush() throws IOException {
		if (mClosed) {
			throw new IOException("Stream is closed");
		}

		assertNoError();

		sendByteBuf();
		mChannelHandlerContext.flush();
	}

	@Override
	public void write(final byte[] theBytes) throws IOException {
		if (mClosed) {
			throw new IOException("Stream is closed");
		}

		write(theBytes, 0, theBytes.length);
	}

	@Override
	public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
		if (mClosed) {
			throw new IOException("Stream is closed");
		}

		if (theOffset < 0 || theLength < 0 || theLength > theBytes.length) {
			throw new IndexOutOfBoundsException("Invalid length/offset");
		}

		assertNoError();

		// Fast path: the bytes fit under MAX_SIZE, so they are only buffered and nothing is sent.
		if (mByteBuf.readableBytes() + theLength <= MAX_SIZE) {
			mByteBuf.writeBytes(theBytes, theOffset, theLength);
		}
		else {
			// A buffer that is already full is sent first, so the loop below always has room to
			// append.
			if (mByteBuf.readableBytes() >= MAX_SIZE) {
				sendByteBuf();
			}

			int aCount = 0;
			int aOffset = theOffset;
			// Fills the buffer up to MAX_SIZE and sends each full buffer. Example: with 1,000,000
			// bytes buffered, a 100,000-byte write appends 48,576 bytes, sends and clears the full
			// 1,048,576-byte buffer, then buffers the remaining 51,424 bytes.
			while (aCount < theLength) {
				int aLengthToAppend = Math.min(theLength - aCount, MAX_SIZE - mByteBuf.readableBytes());
				mByteBuf.writeBytes(theBytes, aOffset, aLengthToAppend);
				aCount += aLengthToAppend;
				aOffset += aLengthToAppend;
				if (mByteBuf.readableBytes() >= MAX_SIZE) {
					sendByteBuf();
				}
			}
		}
	}

	@Override
	public void write(final int theByte) throws IOException {
		if (mClosed) {
			throw new IOException("Stream is closed");
		}

		// Only the low 8 bits of the int are kept, as OutputStream requires.
		mBuffer[0] = (byte) theByte;
		write(mBuffer, 0, 1);
	}

	private ChannelFuture sendByteBuf() {
		return sendByteBuf(false);
	}

	private ChannelFuture sendLastByteBuf() {
		return sendByteBuf(true);
	}

	/**
	 * Sends a copy of the buffered bytes, so mByteBuf can be cleared and reused at once. Returns
	 * the future of the last write made, or null when the buffer is empty and isFinal is false.
	 */
	private ChannelFuture sendByteBuf(final boolean isFinal) {
		ChannelFuture aResult = null;
		if (mByteBuf.readableBytes() > 0) {
			ChannelPromise aPromise = mChannelHandlerContext.newPromise();
			aPromise.addListener(mFailedWriteListener);
			aResult = mChannelHandlerContext.writeAndFlush(new DefaultHttpContent(mByteBuf.copy()), aPromise);
			if (mOnWrite != null) {
				aResult.addListener(mOnWrite);
			}
			mByteBuf.clear();
		}

		if (isFinal) {
			// The caller's promise is attached only to the last-content write; every other chunk
			// gets a fresh promise.
			ChannelPromise aPromise = mPromise != null ? mPromise : mChannelHandlerContext.newPromise();
			aPromise.addListener(mFailedWriteListener);
			aResult = mChannelHandlerContext.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT, aPromise);
			if (mOnLastWrite != null) {
				aResult.addListener(mOnLastWrite);
			}
		}

		return aResult;
	}

	/**
	 * Records the first and any later write failure into the stream's error fields, so it can be
	 * thrown on the next call.
	 */
	private final class FailedWriteListener implements ChannelFutureListener {
		@Override
		public void operationComplete(final ChannelFuture future) throws Exception {
			if (!future.isSuccess()) {
				mInErrorState = true;
				mException = future.cause();
			}
		}
	}
}
