package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIterator;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * An {@link InputStream} which an iteration of {@link Statement}.
 * <p/>
 * This class is not thread safe.
 * <p/>
 */
public final class StatementIterationInputStream extends InputStream {

	/**
	 * The underlying data.
	 */
	private StatementIterator mResult;

	/**
	 * The writer from RDF to bytes
	 */
	private RDFWriter mWriter;

	/**
	 * The intermediate buffer to use
	 */
	private ByteBuffer mByteBuffer;

	/**
	 * A simple extension of a byte array output stream, to include a simple check on reading
	 */
	private static class ByteBuffer extends ByteArrayOutputStream {

		/**
		 * Index of the next unread byte in buf; bytes from mReadIndex up to count are still
		 * pending.
		 */
		private int mReadIndex = 0;

		@Override
		public synchronized void reset() {
			super.reset();
			mReadIndex = 0;
		}

		public boolean canRead() {
			return mReadIndex < count;
		}

		public byte read() {
			// No bounds check: callers must see canRead return true first.
			return buf[mReadIndex++];
		}
	}

	/**
	 * Whether the writing process still has to be started (true is also the default)
	 */
	private boolean needsStart = true;

	/**
	 * Whether the writing process still has to be ended (true is also the default)
	 */
	private boolean needsEnd = true;

	/**
	 * A UTF-8 writer over the intermediate buffer, flushed after each write
	 */
	private OutputStreamWriter mOutWriter;

	/**
	 * Constructor
	 *
	 * @param theResult the result
	 */
	public StatementIterationInputStream(final StatementIterator theResult) {
		this(theResult, RDFFormats.TRIG);
	}

	/**
	 * Constructor
	 *
	 * @param theResult the result
	 * @param theFormat the rdf format
	 */
	public StatementIterationInputStream(final StatementIterator theResult, RDFFormat theFormat) {
		mResult = theResult;

		mByteBuffer = new ByteBuffer();

		mOutWriter = new OutputStreamWriter(mByteBuffer, Charsets.UTF_8);

		// The RDF writer writes straight into mByteBuffer, which read() drains one byte at a time.
		mWriter = RDFWriters.to(mByteBuffer, theFormat).get();
	}

	@Override
	public int read() throws IOException {
		try {
			if (needsStart) {
				// Ensure that we are fully initialized, namespaces are available, etc.

				needsStart = false;

				// Start and prefix output lands in the buffer first; the buffer is reset only once
				// fully read, so these bytes are returned before any statement.
				mWriter.start();
				mResult.namespaces().forEach(ns -> mWriter.namespace(ns.prefix(), ns.iri()));
			}

			// need to loop in the case that we have an empty result
			while (!mByteBuffer.canRead()) {
				if (mResult.hasNext()) {
					// if result set has more, it could be that we've already written the prefixes
					// and now we have the actual contents, so flush them
					mByteBuffer.reset();

					// The buffer is refilled one statement at a time, keeping memory near one
					// statement's serialization.
					mWriter.handle(mResult.next());

					mOutWriter.flush();
				}
				else if (needsEnd) {
					// if result set has no more, then flush the remaining bytes to signify the end

					needsEnd = false;

					mByteBuffer.reset();

					// end() may emit closing bytes; if it emits nothing, -1 is returned straight
					// away.
					mWriter.end();

					mOutWriter.flush();

					// only exit if we truly cannot read anymore, otherwise we'll continue until
					// all the bytes have been read
					if (!mByteBuffer.canRead()) {
						return -1;
					}
				}
				else {
					return -1;
				}
			}

			// Masks to 0 to 255 as InputStream.read requires, leaving -1 free for end of stream.
			return mByteBuffer.read() & 0xFF;
		}
		catch (Throwable e) {
			Throwables.propagateIfInstanceOf(e, Error.class);
			Throwables.propagateIfInstanceOf(e, IOException.class);
			// Errors and IOExceptions pass through; any other failure is wrapped so it fits the
			// read signature.
			throw new IOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		super.close();

		mByteBuffer.close();

		try {
			mResult.close();
		}
		catch (Throwable e) {
			Throwables.propagateIfInstanceOf(e, Error.class);
			Throwables.propagateIfInstanceOf(e, IOException.class);
			Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);

			throw new IOException(e);
		}
	}
}
