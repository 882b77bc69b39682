package com.selrobex.common.io;

/**
 * A {@link ByteReader} that can hand out an independent reader over the same bytes, starting at the
 * beginning.
 */
public interface CloneableByteReader extends ByteReader, Cloneable {

	CloneableByteReader clone();
}
