/*
 * A Kryo serializer that stores a GraphIRI as its stringValue and recreates it with Ids.iri, so
 * only that string crosses the wire.
 */
package com.selrobex.drasator.gremlin.structure.io.gryo;

import com.selrobex.drasator.graph.ids.GraphIRI;
import com.selrobex.drasator.graph.ids.Ids;

import org.apache.tinkerpop.shaded.kryo.Kryo;
import org.apache.tinkerpop.shaded.kryo.Serializer;
import org.apache.tinkerpop.shaded.kryo.io.Input;
import org.apache.tinkerpop.shaded.kryo.io.Output;

/**
 * Kryo Serializer for {@link GraphIRI} third-party ids
 */
public class GraphIRISerializer extends Serializer<GraphIRI> {

    @Override
    public void write(Kryo theKryo, Output theOutput, GraphIRI theIRI) {
        theOutput.writeString(theIRI.stringValue());
    }

    @Override
    public GraphIRI read(Kryo theKryo, Input theInput, Class<GraphIRI> theClass) {
        // Reads exactly one string, matching the single writeString in write.
        return Ids.iri(theInput.readString());
    }
}
