/*
 * Adapts an unsorted compressor to the sorted-data methods of its base class by ignoring the
 * previous element, so each value is encoded on its own through the subclass's two-argument
 * compressTo and one-argument decompressFrom.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.impl.AbstractObjectWriter;

import java.io.Flushable;
import java.io.IOException;

/**
 * <p>An implementation of the unsorted data compressor which provides implementations of the sorted data methods.</p>
 *
 */
public abstract class AbstractUnsortedDataCompressor<T> extends AbstractDataCompressor<T> implements UnsortedDataCompressor<T> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void compressTo(final ByteWriter theWriter, final T thePrevious, final T theCurrent) throws IOException {
		compressTo(theWriter, theCurrent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected T decompressFrom(final ByteReader theReader, final T thePrevious) throws IOException {
		return decompressFrom(theReader);
	}

	@Override
	public ObjectWriter<T> writer(final ByteWriter theByteWriter) {
		// The returned writer encodes each element straight into the given byte writer; flush
		// reaches the target only when it implements Flushable and otherwise does nothing.
		return new AbstractObjectWriter<T>() {
			@Override
			public void write(final T theElement) throws IOException {
				AbstractUnsortedDataCompressor.this.compressTo(theByteWriter, theElement);
			}

			@Override
			public void flush() throws IOException {
				if (theByteWriter instanceof Flushable) {
					((Flushable)theByteWriter).flush();
				}
			}
		};
	}
}
