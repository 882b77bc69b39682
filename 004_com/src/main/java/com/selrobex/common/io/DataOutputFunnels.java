package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * {@link DataOutputFunnel}s of primitive and serializable values, read by {@link DataInputProcessors}.
 */
public final class DataOutputFunnels {

	private DataOutputFunnels() {
		throw new AssertionError();
	}

	/**
	 * Writes a value as the bytes of Java serialization, a stream of its own (header and object).
	 */
	public static <T> DataOutputFunnel<T, DataOutput> serializable() {
		return (theValue, theOutput) -> theOutput.write(ByteStreams2.toByteArray(theValue));
	}

	/**
	 * Primitive values in the layout of {@link DataOutput}; strings with {@link DataOutput#writeUTF}.
	 */
	public static final class Primitives {

		public static final DataOutputFunnel<Integer, DataOutput> INT = (theValue, theOutput) -> theOutput.writeInt(theValue);

		public static final DataOutputFunnel<Long, DataOutput> LONG = (theValue, theOutput) -> theOutput.writeLong(theValue);

		public static final DataOutputFunnel<Float, DataOutput> FLOAT = (theValue, theOutput) -> theOutput.writeFloat(theValue);

		public static final DataOutputFunnel<String, DataOutput> STRING = (theValue, theOutput) -> theOutput.writeUTF(theValue);

		public static final DataOutputFunnel<Integer, DataOutput> Int = INT;

		public static final DataOutputFunnel<Long, DataOutput> Long = LONG;

		public static final DataOutputFunnel<Float, DataOutput> Float = FLOAT;

		public static final DataOutputFunnel<String, DataOutput> String = STRING;

		private Primitives() {
			throw new AssertionError();
		}
	}
}
