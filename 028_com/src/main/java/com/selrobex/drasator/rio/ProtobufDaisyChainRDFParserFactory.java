/*
 * Rio parser factory for the DaisyChain format: the constructor registers the format with
 * RDFFormat when it is not yet known, and each getParser call returns a new
 * ProtobufDaisyChainRDFReader.
 */
package com.selrobex.drasator.rio;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

/**
 * <p>
 * Parser factory for the DrasatorProtobufRDFFormat.DaisyChain format
 * </p>
 */
public final class ProtobufDaisyChainRDFParserFactory implements RDFParserFactory {
	
	public ProtobufDaisyChainRDFParserFactory() {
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
