/*
 * Supplies ProtobufQuadRDFReader instances for the protobuf quad format, and registers that format
 * with RDFFormat, only when it is absent, as the factory is constructed.
 */
package com.selrobex.drasator.rio;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

/**
 * <p>A parser factory used to instantiate {@link ProtobufQuadRDFReader}s.</p>
 */
public final class ProtobufQuadRDFParserFactory implements RDFParserFactory {

	public ProtobufQuadRDFParserFactory() {
		if (!RDFFormat.values().contains(DrasatorProtobufRDFFormat.Quad)) {
			RDFFormat.register(DrasatorProtobufRDFFormat.Quad);
		}
	}

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.Quad;
	}

	@Override
	public RDFParser getParser() {
		// A new reader is returned on each call.
		return new ProtobufQuadRDFReader();
	}
}
