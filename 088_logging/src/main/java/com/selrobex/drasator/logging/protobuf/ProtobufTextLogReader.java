/*
 * Reads a text log in which each record is protobuf text format framed by start and end control
 * characters. The first record is a Header, parsed only to check that it is well formed. Each
 * later record is parsed into a KernelEvent message and converted by ProtobufLogReader.transform.
 * read and EventIterator both pull records through readRecordString from one shared reader, in
 * order. The iterator's lifetime is tracked by Disposables, and close closes the reader and the
 * stream under it.
 */
package com.selrobex.drasator.logging.protobuf;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.logging.LogReader;
import com.google.common.collect.AbstractIterator;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Optional;

/**
 * <p>
 * Transform objects in the protobuf text format to {@link KernelEvent}s.
 * </p>
 */
public final class ProtobufTextLogReader implements LogReader {

	@Override
	public CloseableIterator<KernelEvent<?>> read(InputStream theStream) throws IOException {
		InputStreamReader aReadable = new InputStreamReader(theStream);
		Optional<String> aRecordString = readRecordString(aReadable);
		// With no record at all, the header check is skipped and the returned iterator ends at
		// once.
		if (aRecordString.isPresent()) {
			ProtobufLogging.Header.Builder aBuilder = ProtobufLogging.Header.newBuilder();
			try {
				// The parsed header is thrown away; merging only confirms that the text is valid.
				TextFormat.merge(aRecordString.get(), aBuilder);
			} catch (TextFormat.ParseException e) {
				throw new IOException("Log header is missing or malformed");
			}
		}
		return new EventIterator(aReadable);
	}

	// a record is the text between a STX (2) and an ETX (3) character
	private static Optional<String> readRecordString(InputStreamReader theReader) throws IOException {
		int aChar = theReader.read();
		// Characters outside records, such as newlines between them, are skipped.
		while(aChar != -1 && aChar != 2) {
			aChar = theReader.read();
		}
		if (aChar == -1) {
			// Reaching the end before any start marker is a normal end of input.
			return Optional.empty();
		}
		// The start marker itself is left out of the record text.
		aChar = theReader.read();
		StringBuilder aStrBuilder = new StringBuilder();
		while(aChar != -1 && aChar != 3) {
			aStrBuilder.append((char) aChar);
			aChar = theReader.read();
		}
		if (aChar == -1) {
			// A start marker with no end marker before the end of input counts as a truncated
			// record; the iterator rethrows it as UncheckedIOException.
			throw new IOException("Incomplete protobuf record");
		}
		return Optional.of(aStrBuilder.toString());
	}

	private static class EventIterator extends AbstractIterator<KernelEvent<?>> implements CloseableIterator<KernelEvent<?>> {

		private final InputStreamReader mReadable;

		public EventIterator(InputStreamReader theReadable) {
			mReadable = theReadable;
			Disposables.markCreated(this);
		}

		@Override
		protected KernelEvent<?> computeNext() {
			try {
				Optional<String> aRecordString = readRecordString(mReadable);
				if (aRecordString.isEmpty()) {
					return endOfData();
				}
				ProtobufLogging.KernelEvent.Builder aBuilder = ProtobufLogging.KernelEvent.newBuilder();
				// TextFormat.ParseException is an IOException, so a malformed record is rethrown
				// unchecked by the catch below.
				TextFormat.merge(aRecordString.get(), aBuilder);
				return ProtobufLogReader.transform(aBuilder.build());
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void close() {
			Disposables.markReleased(this);
			try {
				// Closing the reader also closes the underlying input stream.
				mReadable.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}


}
