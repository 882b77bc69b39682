/*
 * Reads a binary log stream made of size-delimited protobuf messages. read first consumes and
 * checks one header message, then returns a lazy iteration that decodes each following message
 * into a KernelEvent until the reader reports no more data. The static transform converts one
 * protobuf event into a KernelEvent and is also called from ProtobufTextLogReader.
 */
package com.selrobex.drasator.logging.protobuf;

import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protobuf.io.ProtobufReader;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.logging.LogReader;
import com.selrobex.drasator.metadata.ByteIO;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

/**
 * <p>This is a reader for the binary/physical format of the logging protobuf objects. If you require a textual representation, see {@link ProtobufTextLogReader}.</p>
 *
 */
public final class ProtobufLogReader implements LogReader {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iteration<KernelEvent, IOException> read(InputStream theStream) throws IOException {

		// The header reader and the later event reader wrap the same stream, so the header is
		// consumed here before ReaderIteration reads any event.
		ProtobufReader<ProtobufLogging.Header> aReader = new InputStreamSizeDelimitedProtobufReader<ProtobufLogging.Header>(theStream, ProtobufLogging.Header.getDefaultInstance());

		try {
			final ProtobufLogging.Header aHeader = aReader.read();

			// A null header means no message could be read, and is reported like a parse failure.
			if (aHeader == null) {
				throw new IOException("Log header is missing or malformed");
			}

		}
		catch (IOException e) {
			// Any IO failure during the header read gets the same message as a missing header.
			throw new IOException("Log header is missing or malformed");
		}

		return new ReaderIteration(theStream);
	}

	private static final class ReaderIteration extends AbstractIteration<KernelEvent, IOException> {

		private final InputStream mStream;
		private final InputStreamSizeDelimitedProtobufReader<ProtobufLogging.KernelEvent> mReader;

		private ReaderIteration(InputStream theStream) {
			mStream = theStream;
			mReader = new InputStreamSizeDelimitedProtobufReader<ProtobufLogging.KernelEvent>(mStream, ProtobufLogging.KernelEvent.getDefaultInstance());
        }

		@Override
		protected KernelEvent computeNext() throws IOException {
			// A null read marks the end of the events, and endOfData ends the iteration.
			ProtobufLogging.KernelEvent aRead = mReader.read();

			if (aRead == null) {
				return endOfData();
			}

			return transform(aRead);
		}

		@Override
		public void close() throws IOException {
			// Closing the iteration closes the stream that was passed to read.
			mStream.close();
		}
	}

	static KernelEvent transform(ProtobufLogging.KernelEvent theKernelEvent) throws IOException {
		Object aValue;

		// An absent or empty value field gives a null event value; otherwise the bytes hold a type
		// tag and its payload, decoded by the generic ByteIO.
		if (theKernelEvent.getValue() == null
		    || theKernelEvent.getValue() == ByteString.EMPTY
		    || theKernelEvent.getValue().size() == 0) {
			aValue = null;
		}
		else {
			aValue = ByteIO.getGeneric().read(new MemoryByteReader(theKernelEvent.getValue().toByteArray()));
		}

		EnumSet<KernelEvent.Flags> aFlags = EnumSet.noneOf(KernelEvent.Flags.class);

		// each bit of the flags field corresponds to the flag with that ordinal
		if (theKernelEvent.getFlags() != 0) {
			// Example: flags 5 has bits 0 and 2 set, so the flags with ordinals 0 and 2 are added;
			// bits at or above the number of flags are ignored.
			for (int i = 0; i < KernelEvent.Flags.values().length; i++) {
				if ((theKernelEvent.getFlags() & (1 << i)) != 0) {
					aFlags.add(KernelEvent.Flags.values()[i]);
				}
			}
		}

		return KernelEvent.builder(KernelEventType.valueOf(theKernelEvent.getType()))
		                  .ip(theKernelEvent.getIp())
		                  .user(theKernelEvent.getUser())
		                  .timestamp(theKernelEvent.getTimestamp())
		                  .value(aValue)
		                  .flags(aFlags)
		                  .create();
	}

}
