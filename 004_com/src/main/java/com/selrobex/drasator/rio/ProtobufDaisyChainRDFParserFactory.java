/*
 * Registers the daisy-chain protobuf format with the RDF parser registry; each getParser call
 * returns a new ProtobufDaisyChainRDFReader, so parsers are never shared.
 */
package com.selrobex.drasator.rio;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

public final class ProtobufDaisyChainRDFParserFactory implements RDFParserFactory {

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.DaisyChain;
	}

	@Override
	public RDFParser getParser() {
		return new ProtobufDaisyChainRDFReader();
	}
}
