package com.selrobex.common.rdf.rio;

/**
 * <p>
 * Marker interface for an RDF format which is binary
 * </p>
 *
 */
public interface BinaryRDFFormat {
}
