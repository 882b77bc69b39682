/*
 * Rio parser factory for the Quad format: the constructor registers the format with RDFFormat when
 * it is missing, and getParser returns a new ProtobufQuadRDFReader on each call.
 */
package com.selrobex.drasator.rio;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

/**
 * <p>
 * Parser factory for the DrasatorProtobufRDFFormat.Quad format
 * </p>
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
		return new ProtobufQuadRDFReader();
	}
}
