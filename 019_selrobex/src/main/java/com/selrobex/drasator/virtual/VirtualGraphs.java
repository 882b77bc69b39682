package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.model.Values;

import org.openrdf.model.IRI;

public class VirtualGraphs {

	public static IRI term(String theGraph) {
		return Values.iri("virtual://", theGraph);
	}
	
	public static String service(String theGraph) {
		return "graph <" + term(theGraph) + ">";
	}
}
