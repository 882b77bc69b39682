/*
 * Turns the statements of a StatementSource or a GraphQueryResult into a sequence of packets. Both
 * factories wrap their input in the private Statements adapter, so next() works the same whatever
 * the statements come from. Each next() call encodes statements as field 1 until the batch reaches
 * the byte threshold or the statements run out, then length-prefixes the batch and asks the
 * factory for a packet, marked as the end when no statements remain. mEnded is shared by next()
 * and close(), so once it is set hasNext() is false and the input is closed at most once.
 */
package com.selrobex.barc.data;

import com.selrobex.barc.Converters;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.openrdf.query.GraphQueryResult;

/**
 * The statements of a source or graph query result sent as packets: each packet's payload is a size-delimited
 * {@code BARC.Graph} of about {@link #BATCH_SIZE_IN_BYTES} of statements, read from the source only as the packets
 * are sent; the last packet (possibly empty) ends the sequence and closes the source.
 */
public final class RDFDataStream implements DataStream {

	/**
	 * The threshold is checked before each statement is added, so a batch can pass it by one
	 * statement: at 1,048,570 bytes written, a 200-byte statement still goes in, giving 1,048,770.
	 */
	public static final int BATCH_SIZE_IN_BYTES = 1 << 20;

	/**
	 * The statements to send, whatever they are read from, in their BARC form.
	 */
	private interface Statements {
		/**
		 * The methods throw Exception so that both inputs can be adapted; the stream wraps
		 * anything other than an IOException in one.
		 */
		boolean hasNext() throws Exception;

		BARC.Statement next() throws Exception;

		void close() throws Exception;
	}

	private final Statements mStatements;

	private final DefaultBigPacketFactory mFactory;

	private boolean mEnded = false;

	private RDFDataStream(final Statements theStatements, final DefaultBigPacketFactory theFactory) {
		mStatements = theStatements;
		mFactory = theFactory;
	}

	public static RDFDataStream create(final StatementSource theSource, final DefaultBigPacketFactory theFactory) throws IOException {
		// The iterator is opened here, before any packet is asked for.
		final StatementIterator aStatements = theSource.statements();
		return new RDFDataStream(new Statements() {
			@Override
			public boolean hasNext() {
				return aStatements.hasNext();
			}

			@Override
			public BARC.Statement next() {
				return Converters.Stark.toStatement(aStatements.next());
			}

			@Override
			public void close() throws Exception {
				try {
					aStatements.close();
				}
				finally {
					// In the finally block, so the source is closed even when closing the iterator
					// fails.
					theSource.close();
				}
			}
		}, theFactory);
	}

	public static RDFDataStream create(final GraphQueryResult theResult, final DefaultBigPacketFactory theFactory) {
		return new RDFDataStream(new Statements() {
			@Override
			public boolean hasNext() throws Exception {
				return theResult.hasNext();
			}

			@Override
			public BARC.Statement next() throws Exception {
				return Converters.ToSNARL.toStatement(theResult.next());
			}

			@Override
			public void close() throws Exception {
				theResult.close();
			}
		}, theFactory);
	}

	@Override
	public boolean hasNext() {
		return !mEnded;
	}

	@Override
	public Protocol.BigPacket next() throws IOException {
		if (mEnded) {
			throw new NoSuchElementException();
		}

		try {
			final ByteString.Output aBatch = ByteString.newOutput();
			final CodedOutputStream aCoded = CodedOutputStream.newInstance(aBatch);

			// The size is tested first, so a full batch stops without asking for another
			// statement; with no statements the loop does not run and the batch is empty.
			while (aCoded.getTotalBytesWritten() < BATCH_SIZE_IN_BYTES && mStatements.hasNext()) {
				aCoded.writeMessage(1, mStatements.next());
			}
			aCoded.flush();

			// Checked again after the loop, so a batch that fills up exactly as the statements run
			// out ends the sequence itself, with no empty packet after it.
			final boolean aEnd = !mStatements.hasNext();
			if (aEnd) {
				// Closing sets mEnded before the packet is returned, so the caller sees hasNext()
				// false right after taking the last packet.
				close();
			}

			return mFactory.create(delimited(aBatch.toByteString()), aEnd);
		}
		catch (IOException e) {
			// On any failure the input is closed and the stream ended before the error is passed
			// on.
			close();
			throw e;
		}
		catch (Exception e) {
			close();
			throw new IOException(e);
		}
	}

	/**
	 * Prefixes the bytes with their length as a varint; 5 is the most bytes a 32-bit varint takes.
	 * A 300-byte batch gets a 2-byte prefix, giving 302 bytes, and an empty batch becomes a single
	 * 0 byte.
	 */
	static ByteString delimited(final ByteString theMessage) throws IOException {
		final ByteString.Output aOutput = ByteString.newOutput(theMessage.size() + 5);
		final CodedOutputStream aCoded = CodedOutputStream.newInstance(aOutput);
		aCoded.writeRawVarint32(theMessage.size());
		aCoded.writeRawBytes(theMessage);
		aCoded.flush();
		return aOutput.toByteString();
	}

	@Override
	public void close() throws IOException {
		// Without this guard, a close() after the last packet would close the input a second time.
		if (!mEnded) {
			mEnded = true;
			try {
				mStatements.close();
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IOException(e);
			}
		}
	}
}
