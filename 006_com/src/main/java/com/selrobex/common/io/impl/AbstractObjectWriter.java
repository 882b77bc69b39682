package com.selrobex.common.io.impl;

import com.selrobex.common.io.ObjectWriter;

import java.io.IOException;
import java.util.Iterator;

/**
 * Base for {@link ObjectWriter}s: writes a series of objects one at a time.
 */
public abstract class AbstractObjectWriter<T> implements ObjectWriter<T> {

	@Override
	public void write(Iterator<T> theObjects) throws IOException {
		while (theObjects.hasNext()) {
			write(theObjects.next());
		}
	}

	@Override
	public void write(Iterable<T> theObjects) throws IOException {
		write(theObjects.iterator());
	}
}
