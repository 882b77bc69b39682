package com.selrobex.common.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * {@link DataInputProcessor}s of the values {@link DataOutputFunnels} writes.
 */
public final class DataInputProcessors {

	private DataInputProcessors() {
		throw new AssertionError();
	}

	/**
	 * Reads a value written with Java serialization, a stream of its own (header and object), leaving the
	 * input just after it.
	 */
	@SuppressWarnings("unchecked")
	public static <T> DataInputProcessor<T, DataInput> serializable() {
		return theInput -> {
			// not closed: that would close the input
			ObjectInputStream aIn = new ObjectInputStream(DataInputToInputStreamAdapter.create(theInput));
			try {
				return (T) aIn.readObject();
			}
			catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		};
	}

	/**
	 * Primitive values in the layout of {@link DataInput}; strings with {@link DataInput#readUTF}.
	 */
	public static final class Primitives {

		public static final DataInputProcessor<Integer, DataInput> INT = DataInput::readInt;

		public static final DataInputProcessor<Long, DataInput> LONG = DataInput::readLong;

		public static final DataInputProcessor<Float, DataInput> FLOAT = DataInput::readFloat;

		public static final DataInputProcessor<String, DataInput> STRING = DataInput::readUTF;

		public static final DataInputProcessor<Integer, DataInput> Int = INT;

		public static final DataInputProcessor<Long, DataInput> Long = LONG;

		public static final DataInputProcessor<Float, DataInput> Float = FLOAT;

		public static final DataInputProcessor<String, DataInput> String = STRING;

		private Primitives() {
			throw new AssertionError();
		}
	}
}
