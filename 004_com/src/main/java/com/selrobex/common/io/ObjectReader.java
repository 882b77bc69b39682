package com.selrobex.common.io;

/**
 * Reads an object from the bytes at the position of a {@link ByteReader}.
 */
@FunctionalInterface
public interface ObjectReader<T> {

	T asObject(ByteReader theReader);
}
