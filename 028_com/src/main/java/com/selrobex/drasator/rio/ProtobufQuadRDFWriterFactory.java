/*
 * Hands out ProtobufQuadRDFWriter instances for the binary quad format. The constructor registers
 * that format with RDFFormat if it is not yet known, so repeated construction registers it once.
 */
package com.selrobex.drasator.rio;

import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

public final class ProtobufQuadRDFWriterFactory implements RDFWriterFactory {

	public ProtobufQuadRDFWriterFactory() {
		if (!RDFFormat.values().contains(DrasatorProtobufRDFFormat.Quad)) {
			RDFFormat.register(DrasatorProtobufRDFFormat.Quad);
		}
	}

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
		// Only byte streams are accepted, because the writer emits binary protobuf data.
		throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
	}
}
