package com.selrobex.drasator.rio;

import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

/**
 * <p>A {@link RDFWriterFactory} which creates a {@link ProtobufDaisyChainRDFWriter}. Ensure that this {@link RDFFormat} is registered in {@link RDFFormat}
 * on startup.</p>
 */
public final class ProtobufDaisyChainRDFWriterFactory implements RDFWriterFactory {

	/**
	 * Registers the format once so RDFFormat lookups can find it; the check stops repeat
	 * registration.
	 */
	public ProtobufDaisyChainRDFWriterFactory() {
		if (!RDFFormat.values().contains(DrasatorProtobufRDFFormat.DaisyChain)) {
			RDFFormat.register(DrasatorProtobufRDFFormat.DaisyChain);
		}
	}

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.DaisyChain;
	}

	@Override
	public RDFWriter getWriter(final OutputStream theOutputStream) {
		return new ProtobufDaisyChainRDFWriter(theOutputStream);
	}

	@Override
	public RDFWriter getWriter(final Writer theWriter) {
		// The format is binary, so a character Writer is rejected.
		throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
	}
}
