/*
 * Writes protocol buffer messages to a stream, each prefixed by its size as a varint. This is the
 * layout InputStreamSizeDelimitedProtobufReader reads back. Flush and close pass straight through
 * to the wrapped stream.
 */
package com.selrobex.common.protobuf.io;

import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes messages to a stream, each after its size as a varint ({@link MessageLite#writeDelimitedTo}).
 */
public final class OutputStreamProtobufWriter implements ProtobufWriter, Flushable, Closeable {

	private final OutputStream mStream;

	public OutputStreamProtobufWriter(OutputStream theStream) {
		mStream = theStream;
	}

	@Override
	public void write(MessageLite theValue) throws IOException {
		// Each call writes the whole message, size first, before returning.
		theValue.writeDelimitedTo(mStream);
	}

	@Override
	public void flush() throws IOException {
		mStream.flush();
	}

	@Override
	public void close() throws IOException {
		mStream.close();
	}
}
