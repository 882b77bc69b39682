package com.selrobex.common.protobuf.io;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads messages, each after its size as a varint, through one {@link CodedInputStream} over the
 * whole stream, which suits many small messages.
 */
public final class InputStreamRawProtobufReader<T extends MessageLite> implements ProtobufReader<T>, Closeable {

	private final InputStream mStream;

	private final CodedInputStream mInput;

	private final T mPrototype;

	private final ExtensionRegistryLite mRegistry;

	public InputStreamRawProtobufReader(InputStream theStream, T thePrototype) {
		this(theStream, thePrototype, ExtensionRegistryLite.getEmptyRegistry());
	}

	public InputStreamRawProtobufReader(InputStream theStream, T thePrototype, ExtensionRegistryLite theRegistry) {
		mStream = theStream;
		mInput = CodedInputStream.newInstance(theStream);
		mInput.setSizeLimit(Integer.MAX_VALUE);
		mPrototype = thePrototype;
		mRegistry = theRegistry;
	}

	/**
	 * The next message, or null at the end of the stream.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public T read() throws IOException {
		if (mInput.isAtEnd()) {
			return null;
		}
		final int aSize = mInput.readRawVarint32();
		final int aLimit = mInput.pushLimit(aSize);
		try {
			final T aMessage = (T) mPrototype.getParserForType().parseFrom(mInput, mRegistry);
			mInput.checkLastTagWas(0);
			return aMessage;
		}
		finally {
			mInput.popLimit(aLimit);
			mInput.resetSizeCounter();
		}
	}

	@Override
	public void close() throws IOException {
		mStream.close();
	}
}
