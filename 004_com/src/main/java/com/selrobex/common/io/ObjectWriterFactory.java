package com.selrobex.common.io;

/**
 * Makes the {@link ObjectWriter} that writes objects to a {@link ByteWriter}.
 */
public interface ObjectWriterFactory<T> {

	ObjectWriter<T> writer(ByteWriter theByteWriter);
}
