/*
 * Defines the serializer type for DistinctLongsFilter, which combines ExtendedObjectSerializer
 * with SizeFunction, and a factory for a no-op instance.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.memory.ExtendedObjectSerializer;

import java.io.IOException;

public interface DistinctLongsFilterSerializer extends ExtendedObjectSerializer<DistinctLongsFilter>, SizeFunction<DistinctLongsFilter> {

	/**
	 * The returned serializer reads every filter as null, writes no bytes and reports a size of
	 * zero.
	 */
	public static DistinctLongsFilterSerializer dummy() {
		return new DistinctLongsFilterSerializer() {
			@Override
			public DistinctLongsFilter read(ByteReader theReader) throws IOException {
				return null;
			}

			@Override
			public void write(DistinctLongsFilter theObj, ByteWriter theWriter) throws IOException {
			}

			@Override
			public int sizeOf(DistinctLongsFilter obj) {
				return 0;
			}
		};
	}
}
