/*
 * Supplies a new ProtobufDaisyChainRDFWriter for each output byte stream. Only byte streams are
 * accepted: the character Writer overload always throws UnsupportedOperationException.
 */
package com.selrobex.drasator.rio;

import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

public final class ProtobufDaisyChainRDFWriterFactory implements RDFWriterFactory {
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
		throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
	}
}
