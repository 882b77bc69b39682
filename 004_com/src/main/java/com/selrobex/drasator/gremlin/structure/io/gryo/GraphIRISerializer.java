/*
 * Kryo serializer for Gryo that writes a GraphIRI as its toString string and reads it back through
 * Ids.iri; neither side uses the Kryo instance or the requested class.
 */
package com.selrobex.drasator.gremlin.structure.io.gryo;

import com.selrobex.drasator.graph.ids.GraphIRI;
import com.selrobex.drasator.graph.ids.Ids;

import org.apache.tinkerpop.shaded.kryo.Kryo;
import org.apache.tinkerpop.shaded.kryo.Serializer;
import org.apache.tinkerpop.shaded.kryo.io.Input;
import org.apache.tinkerpop.shaded.kryo.io.Output;

public class GraphIRISerializer extends Serializer<GraphIRI> {
	@Override
	public void write(Kryo theKryo, Output theOutput, GraphIRI theIRI) {
		theOutput.writeString(theIRI.toString());
	}

	@Override
	public GraphIRI read(Kryo theKryo, Input theInput, Class<GraphIRI> theClass) {
		return Ids.iri(theInput.readString());
	}
}
