/*
 * Graph-side IRI wrapper, built from an existing IRI, a full IRI string, or a namespace plus local
 * name, the last two through Values.iri.
 */
package com.selrobex.drasator.graph.ids;

import com.selrobex.common.rdf.model.Values;

import org.openrdf.model.IRI;

public class GraphIRI extends ForwardingIRI{

    public GraphIRI(IRI theDelegateIRI) {
        super(theDelegateIRI);
    }
    public GraphIRI(String theStringValue) {
        this(Values.iri(theStringValue));
    }
    public GraphIRI(String theNS, String theLocalName) {
        this(Values.iri(theNS, theLocalName));
    }
}
