package com.selrobex.common.io;

import java.io.Flushable;
import java.io.IOException;
import java.util.Iterator;

/**
 * Writes objects, one after the other.
 */
public interface ObjectWriter<T> extends Flushable {

	void write(T theObject) throws IOException;

	/**
	 * Writes each object the iterator returns, in order.
	 */
	void write(Iterator<T> theObjects) throws IOException;

	/**
	 * Writes each object of the iterable, in order.
	 */
	void write(Iterable<T> theObjects) throws IOException;
}
