/*
 * Wraps an IRI, given directly or built with Values.iri from strings.
 */
package com.selrobex.drasator.graph.ids;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public class GraphIRI extends ForwardingIRI {

    public GraphIRI(IRI theDelegateIRI) {
        super(theDelegateIRI);
    }

    public GraphIRI(String theStringValue) {
        this(Values.iri(theStringValue));
    }

    /**
     * The parts are joined with no separator, so theNS must already end with its own delimiter.
     */
    public GraphIRI(String theNS, String theLocalName) {
        this(Values.iri(theNS + theLocalName));
    }
}
