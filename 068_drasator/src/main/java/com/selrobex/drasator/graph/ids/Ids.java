/*
 * Factory methods that turn strings or resources into the graph-side node and IRI wrappers.
 */
package com.selrobex.drasator.graph.ids;

import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

public final class Ids {


    public static GraphBNode bnode(String theFullString) {
        // Keeps only the text after the first colon, so "_:b1" gives id "b1"; with no colon,
        // indexOf returns -1 and the whole string is kept.
        return new GraphBNode(theFullString.substring(theFullString.indexOf(":")+1));
    }

    public static GraphIRI iri(String theFullString) {
        return new GraphIRI(theFullString);
    }

    public static Resource resource(Resource theOriginResource) {
        return theOriginResource instanceof BNode ? new GraphBNode((BNode)theOriginResource): new GraphIRI((IRI)theOriginResource);
    }
}
