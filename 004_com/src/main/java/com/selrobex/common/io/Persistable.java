package com.selrobex.common.io;

import java.io.IOException;

/**
 * An object that writes its state to a {@link ByteWriter} and reads it back from a {@link ByteReader}.
 */
public interface Persistable {

	void write(ByteWriter theWriter) throws IOException;

	void read(ByteReader theReader) throws IOException;
}
