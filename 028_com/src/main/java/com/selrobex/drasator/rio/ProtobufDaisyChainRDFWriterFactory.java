/*
 * Rio writer factory for the DaisyChain format. The constructor registers the format with
 * RDFFormat if it is absent, each OutputStream gets a new ProtobufDaisyChainRDFWriter, and
 * character Writers are rejected because the format is binary.
 */
package com.selrobex.drasator.rio;

import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

public final class ProtobufDaisyChainRDFWriterFactory implements RDFWriterFactory {
	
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
	public RDFWriter getWriter(OutputStream theOutputStream) {
		return new ProtobufDaisyChainRDFWriter(theOutputStream);
	}
	
	@Override
	public RDFWriter getWriter(Writer theWriter) {
		throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
	}
	
}
