/*
 * Builds a list of RDF streams from a map of string properties.
 */
package com.selrobex.common.rdf.rio;

import java.util.List;
import java.util.Map;

public interface RDFStreamFactory {

	List<RDFStream> createStreams(Map<String, String> theProperties);
}
