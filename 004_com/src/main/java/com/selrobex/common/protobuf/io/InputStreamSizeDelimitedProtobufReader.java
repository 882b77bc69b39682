package com.selrobex.common.protobuf.io;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the messages {@link OutputStreamProtobufWriter} writes: each after its size as a varint.
 */
public final class InputStreamSizeDelimitedProtobufReader<T extends MessageLite> implements ProtobufReader<T>, Closeable {

	private final InputStream mStream;

	private final T mPrototype;

	private final ExtensionRegistryLite mRegistry;

	public InputStreamSizeDelimitedProtobufReader(InputStream theStream, T thePrototype) {
		this(theStream, thePrototype, ExtensionRegistryLite.getEmptyRegistry());
	}

	public InputStreamSizeDelimitedProtobufReader(InputStream theStream, T thePrototype, ExtensionRegistryLite theRegistry) {
		mStream = theStream;
		mPrototype = thePrototype;
		mRegistry = theRegistry;
	}

	/**
	 * The next message, or null at the end of the stream.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public T read() throws IOException {
		return (T) mPrototype.getParserForType().parseDelimitedFrom(mStream, mRegistry);
	}

	@Override
	public void close() throws IOException {
		mStream.close();
	}
}
