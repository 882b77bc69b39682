/*
 * Supplies readers for the daisy-chain protobuf RDF format, and registers that format with
 * RDFFormat when the factory is constructed.
 */
package com.selrobex.drasator.rio;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

/**
 * <p>A parser factory used to instantiate {@link ProtobufDaisyChainRDFReader}s.</p>
 */
public final class ProtobufDaisyChainRDFParserFactory implements RDFParserFactory {

	public ProtobufDaisyChainRDFParserFactory() {
		// Registering only when the format is absent keeps repeated factory construction from
		// adding it twice.
		if (!RDFFormat.values().contains(DrasatorProtobufRDFFormat.DaisyChain)) {
			RDFFormat.register(DrasatorProtobufRDFFormat.DaisyChain);
		}
	}

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.DaisyChain;
	}

	@Override
	public RDFParser getParser() {
		return new ProtobufDaisyChainRDFReader();
	}
}
