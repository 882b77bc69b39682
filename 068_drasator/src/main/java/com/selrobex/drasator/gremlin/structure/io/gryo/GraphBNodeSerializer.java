/*
 * A Kryo serializer that stores a GraphBNode as its stringValue and rebuilds it with Ids.bnode, so
 * the round trip carries only that string.
 */
package com.selrobex.drasator.gremlin.structure.io.gryo;

import com.selrobex.drasator.graph.ids.GraphBNode;
import com.selrobex.drasator.graph.ids.Ids;

import org.apache.tinkerpop.shaded.kryo.Kryo;
import org.apache.tinkerpop.shaded.kryo.Serializer;
import org.apache.tinkerpop.shaded.kryo.io.Input;
import org.apache.tinkerpop.shaded.kryo.io.Output;

/**
 * Kryo Serializer for {@link GraphBNode} third-party ids
 */
public class GraphBNodeSerializer extends Serializer<GraphBNode> {

    @Override
    public void write(Kryo theKryo, Output theOutput, GraphBNode theBNode) {
        theOutput.writeString(theBNode.stringValue());
    }

    @Override
    public GraphBNode read(Kryo theKryo, Input theInput, Class<GraphBNode> theClass) {
        // Reads exactly one string, matching the single writeString in write.
        return Ids.bnode(theInput.readString());
    }
}
