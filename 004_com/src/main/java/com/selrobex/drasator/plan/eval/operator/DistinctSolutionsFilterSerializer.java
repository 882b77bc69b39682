/*
 * Defines the serializer type for DistinctSolutionsFilter as the union of ExtendedObjectSerializer
 * and SizeFunction, plus a factory for a no-op instance.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.memory.ExtendedObjectSerializer;

import java.io.IOException;

public interface DistinctSolutionsFilterSerializer extends ExtendedObjectSerializer<DistinctSolutionsFilter>, SizeFunction<DistinctSolutionsFilter> {

	/**
	 * Each call builds a new anonymous serializer: read returns null without touching the reader,
	 * write emits nothing, and sizeOf is always 0.
	 */
	public static DistinctSolutionsFilterSerializer dummy() {
		return new DistinctSolutionsFilterSerializer() {
			@Override
			public DistinctSolutionsFilter read(ByteReader theReader) throws IOException {
				return null;
			}

			@Override
			public void write(DistinctSolutionsFilter theObj, ByteWriter theWriter) throws IOException {
			}

			@Override
			public int sizeOf(DistinctSolutionsFilter obj) {
				return 0;
			}
		};
	}
}
