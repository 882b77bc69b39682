/*
 * Reads a binary log of size-delimited protobuf messages, first a Header and then KernelEvent
 * messages up to the end of the stream. read consumes and checks the header, then passes the same
 * stream to ReaderIteration, which reads one event message per step and converts it with
 * transform. ProtobufTextLogReader reuses transform for its text-format records. The iterator is
 * registered with Disposables when created and released on close, which also closes the stream.
 */
package com.selrobex.drasator.logging.protobuf;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protobuf.io.ProtobufReader;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.logging.LogReader;
import com.selrobex.drasator.metadata.ByteIO;
import com.google.common.collect.AbstractIterator;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.EnumSet;

/**
 * <p>Transform objects in the protobuf binary format to {@link KernelEvent}s.</p>
 */
public final class ProtobufLogReader implements LogReader {

	@Override
	public CloseableIterator<KernelEvent<?>> read(InputStream theStream) throws IOException {
		// The header reader and the event reader share one stream, so the header must be consumed
		// first; events are read from the position where the header ends.
		ProtobufReader<ProtobufLogging.Header> aReader = new InputStreamSizeDelimitedProtobufReader<>(theStream, ProtobufLogging.Header.getDefaultInstance());
		try {
			ProtobufLogging.Header aHeader = aReader.read();
			// A null result counts as a missing header, the same as a read failure.
			if (aHeader == null) {
				throw new IOException("Log header is missing or malformed");
			}
		} catch (IOException e) {
			throw new IOException("Log header is missing or malformed");
		}
		return new ReaderIteration(theStream);
	}

	private static final class ReaderIteration extends AbstractIterator<KernelEvent<?>> implements CloseableIterator<KernelEvent<?>> {
		private final InputStream mStream;
		private final InputStreamSizeDelimitedProtobufReader<ProtobufLogging.KernelEvent> mReader;

		private ReaderIteration(InputStream theStream) {
			mStream = theStream;
			mReader = new InputStreamSizeDelimitedProtobufReader<>(mStream, ProtobufLogging.KernelEvent.getDefaultInstance());
			// Paired with markReleased in close, so the iterator's lifetime is tracked until the
			// caller closes it.
			Disposables.markCreated(this);
		}

		@Override
		protected KernelEvent<?> computeNext() {
			try {
				ProtobufLogging.KernelEvent aRead = mReader.read();
				// A null read ends the iteration.
				if (aRead == null) {
					return endOfData();
				}
				else {
					return transform(aRead);
				}
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void close() {
			Disposables.markReleased(this);
			try {
				// Closing the iterator closes the stream passed to read.
				mStream.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}

		}
	}

	@SuppressWarnings({"UnstableApiUsage", "unchecked"})
	static KernelEvent<?> transform(ProtobufLogging.KernelEvent theKernelEvent) throws IOException {
		Object aValue;
		// A value is decoded only when the field is set and holds bytes; ByteIO's generic reader
		// rebuilds the object from them, otherwise the event value is null.
		if (theKernelEvent.hasValue() && theKernelEvent.getValue() != ByteString.EMPTY && !theKernelEvent.getValue().isEmpty()) {
			aValue = ByteIO.getGeneric().read(new MemoryByteReader(theKernelEvent.getValue().toByteArray()));
		}
		else {
			aValue = null;
		}

		// flags are stored as a bit mask indexed by the ordinal of each flag
		EnumSet<KernelEvent.Flags> aFlags = EnumSet.noneOf(KernelEvent.Flags.class);
		// A zero mask skips the loop and leaves the set empty.
		if (theKernelEvent.getFlags() != 0) {
			for (int i = 0; i < KernelEvent.Flags.values().length; i++) {
				// For example, a mask of 5 (binary 101) sets bits 0 and 2, adding the flags with
				// ordinals 0 and 2.
				if ((theKernelEvent.getFlags() & (1 << i)) != 0) {
					aFlags.add(KernelEvent.Flags.values()[i]);
				}
			}
		}

		// The type is stored as its constant name; db alone becomes null when unset, while ip and
		// user pass through as the getters return them.
		return KernelEvent.builder(KernelEventType.valueOf(theKernelEvent.getType()))
		                  .ip(theKernelEvent.getIp())
		                  .user(theKernelEvent.getUser())
		                  .db(theKernelEvent.hasDb() ? theKernelEvent.getDb() : null)
		                  .timestamp(theKernelEvent.getTimestamp())
		                  .value(aValue)
		                  .flags(aFlags)
		                  .create();
	}
}
