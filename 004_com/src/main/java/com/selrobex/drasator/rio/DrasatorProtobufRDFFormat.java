/*
 * Declares the constant binary RDF formats, quad and daisy-chain, each with a name, MIME type,
 * UTF-8 charset and file extension; the class itself cannot be instantiated.
 */
package com.selrobex.drasator.rio;

import com.google.common.base.Charsets;

import org.openrdf.rio.RDFFormat;

public final class DrasatorProtobufRDFFormat {
	private DrasatorProtobufRDFFormat() { throw new AssertionError(); }

	/**
	 * The two flags mark the format as not supporting namespaces but supporting contexts.
	 */
	public static final RDFFormat Quad = new RDFFormat("ProtoQuadRDF", "application/x-binary-protobuf-quad-rdf", Charsets.UTF_8, "pqr", false, true);

	public static final RDFFormat DaisyChain = new RDFFormat("ProtoDaisyChainRDF", "application/x-binary-protobuf-dc-rdf", Charsets.UTF_8, "pdr", false, true);
}
