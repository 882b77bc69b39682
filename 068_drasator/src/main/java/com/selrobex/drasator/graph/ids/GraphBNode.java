/*
 * Graph-side blank node that wraps a given node or builds one from a bare identifier through
 * Values.bnode.
 */
package com.selrobex.drasator.graph.ids;

import com.selrobex.common.rdf.model.Values;

import org.openrdf.model.BNode;

public class GraphBNode extends ForwardingBNode {

    public GraphBNode(BNode theBNode) {
        super(theBNode);
    }
    public GraphBNode(String theId) {
        super(Values.bnode(theId));
    }
}
