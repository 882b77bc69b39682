/*
 * Wraps a BNode, either given directly or built from an id string by Values.bnode.
 */
package com.selrobex.drasator.graph.ids;

import com.drasator.stark.BNode;
import com.drasator.stark.Values;

public class GraphBNode extends ForwardingBNode {
    public GraphBNode(BNode theBNode) {
        super(theBNode);
    }

    public GraphBNode(String theId) {
        super(Values.bnode(theId));
    }
}
