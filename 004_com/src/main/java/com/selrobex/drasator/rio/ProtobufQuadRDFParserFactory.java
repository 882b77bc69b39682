/*
 * Registers the quad protobuf format with the RDF parser registry, returning a new
 * ProtobufQuadRDFReader from every getParser call.
 */
package com.selrobex.drasator.rio;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

public final class ProtobufQuadRDFParserFactory implements RDFParserFactory {

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.Quad;
	}

	@Override
	public RDFParser getParser() {
		return new ProtobufQuadRDFReader();
	}
}
