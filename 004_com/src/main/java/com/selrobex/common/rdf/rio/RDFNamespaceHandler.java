package com.selrobex.common.rdf.rio;

/**
 * Handed each namespace declaration met while reading RDF.
 */
@FunctionalInterface
public interface RDFNamespaceHandler {

	void handleNamespace(String thePrefix, String theURI);
}
