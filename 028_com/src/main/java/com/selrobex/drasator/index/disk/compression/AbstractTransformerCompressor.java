/*
 * Encodes each element standalone as a marker byte telling whether a context follows, then x, y
 * and z as variable-length longs, then the context if present. Subclasses supply the three
 * coordinates and rebuild elements with or without a context; the relative encodings stay
 * abstract.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.SupportsContext;

import java.io.IOException;

/**
 * <p>
 * A utility base class for compressors that write elements as three values and an optional context.
 * </p>
 * 
 */
public abstract class AbstractTransformerCompressor<T extends SupportsContext> extends AbstractDataCompressor<T> {

	private static final byte HAS_CONTEXT = 6;
	private static final byte NO_CONTEXT = 7;

	protected AbstractTransformerCompressor() {
	}

	protected abstract long x(T theElement);

	protected abstract long y(T theElement);

	protected abstract long z(T theElement);

	protected abstract T quad(long theX, long theY, long theZ);

	protected abstract T quad(long theX, long theY, long theZ, long theContext);

	@Override
	protected void compressTo(final ByteWriter theWriter, final T theCurrent) throws IOException {
		// hasContext is read once for the marker and again for the trailing value, so both reads
		// must agree for the decoder to stay aligned.
		theWriter.writeByte(theCurrent.hasContext() ? HAS_CONTEXT : NO_CONTEXT);
		theWriter.writeVLong(x(theCurrent));
		theWriter.writeVLong(y(theCurrent));
		theWriter.writeVLong(z(theCurrent));
		if (theCurrent.hasContext()) {
			theWriter.writeVLong(theCurrent.getContext());
		}
	}

	@Override
	protected T decompressFrom(ByteReader reader) throws IOException {
		final byte aByte = reader.readByte();
		long x = reader.readVLong();
		long y = reader.readVLong();
		long z = reader.readVLong();
		// The context is read only after the three coordinates, matching the order written above.
		return aByte == HAS_CONTEXT ? quad(x, y, z, reader.readVLong()) : quad(x, y, z);
	}

	@Override
	public int uncompressedSize() {
		// A known size other than -1 lets pages using these compressors be cached;
		// compressedMaxSize reuses it, which also sets the capacity estimate in decompress.
		return 32;
	}

	@Override
	public int compressedMaxSize() {
		return uncompressedSize();
	}
}
