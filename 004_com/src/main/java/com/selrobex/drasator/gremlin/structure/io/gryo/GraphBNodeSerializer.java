/*
 * Kryo serializer for Gryo that stores a GraphBNode as its toString text and rebuilds it with
 * Ids.bnode on read, so a round trip relies on Ids.bnode accepting what toString produces.
 */
package com.selrobex.drasator.gremlin.structure.io.gryo;

import com.selrobex.drasator.graph.ids.GraphBNode;
import com.selrobex.drasator.graph.ids.Ids;

import org.apache.tinkerpop.shaded.kryo.Kryo;
import org.apache.tinkerpop.shaded.kryo.Serializer;
import org.apache.tinkerpop.shaded.kryo.io.Input;
import org.apache.tinkerpop.shaded.kryo.io.Output;

public class GraphBNodeSerializer extends Serializer<GraphBNode> {
	@Override
	public void write(Kryo theKryo, Output theOutput, GraphBNode theBNode) {
		theOutput.writeString(theBNode.toString());
	}

	@Override
	public GraphBNode read(Kryo theKryo, Input theInput, Class<GraphBNode> theClass) {
		return Ids.bnode(theInput.readString());
	}
}
