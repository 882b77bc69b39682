/*
 * Supplies ProtobufQuadRDFWriter instances for the Quad format. Only byte streams are accepted;
 * the character Writer overload throws UnsupportedOperationException.
 */
package com.selrobex.drasator.rio;

import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

public final class ProtobufQuadRDFWriterFactory implements RDFWriterFactory {
	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.Quad;
	}

	@Override
	public RDFWriter getWriter(final OutputStream theOutputStream) {
		return new ProtobufQuadRDFWriter(theOutputStream);
	}

	@Override
	public RDFWriter getWriter(final Writer theWriter) {
		throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
	}
}
