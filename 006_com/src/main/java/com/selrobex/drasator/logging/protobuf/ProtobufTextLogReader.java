package com.selrobex.drasator.logging.protobuf;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.logging.LogReader;
import com.google.common.base.Optional;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <p>This is a reader for the textual format of the logging protobuf objects.</p>
 *
 */
public final class ProtobufTextLogReader implements LogReader {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iteration<KernelEvent, IOException> read(InputStream theStream) throws IOException {

		final InputStreamReader aReadable = new InputStreamReader(theStream);

		Optional<String> aRecordString = readRecordString(aReadable);

		if (aRecordString.isPresent()) {
			final ProtobufLogging.Header.Builder aBuilder = ProtobufLogging.Header.newBuilder();

			try {
				TextFormat.merge(aRecordString.get(), aBuilder);
			}
			catch (TextFormat.ParseException e) {
				throw new IOException("Log header is missing or malformed");
			}
		}

		return new AbstractIteration<KernelEvent, IOException>() {

			@Override
			protected KernelEvent computeNext() throws IOException {
				Optional<String> aRecordString = readRecordString(aReadable);

				if (!aRecordString.isPresent()) {
					return endOfData();
				}

				final ProtobufLogging.KernelEvent.Builder aBuilder = ProtobufLogging.KernelEvent.newBuilder();

				TextFormat.merge(aRecordString.get(), aBuilder);

				try {
					return ProtobufLogReader.transform(aBuilder.build());
				}
				catch (Throwable e) {
					throw new IOException(e);
				}
			}
		};
	}

	private Optional<String> readRecordString(InputStreamReader theReader) throws IOException {
		int aChar = theReader.read();

		// skip everything until we see the record start delimiter
		while (aChar != -1 && aChar != 2) {
			aChar = theReader.read();
		}

		if (aChar == -1) {
			// the end of the stream
			return Optional.absent();
		}
		else if (aChar != 2) {
			throw new IOException("Malformed protobuf record");
		}

		// read the first character of the record
		aChar = theReader.read();

		final StringBuilder aStrBuilder = new StringBuilder();

		// keep reading until we see the record end delimiter
		while (aChar != -1 && aChar != 3) {
			aStrBuilder.append((char)aChar);
			aChar = theReader.read();
		}

		if (aChar == -1) {
			// this was not a complete record!
			throw new IOException("Incomplete protobuf record");
		}

		return Optional.of(aStrBuilder.toString());
	}

}
