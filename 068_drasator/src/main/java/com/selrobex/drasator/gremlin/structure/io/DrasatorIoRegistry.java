/*
 * Builds a TinkerPop IO registry that ties the two Drasator id classes to their serializers.
 * GraphIRI and GraphBNode each get their own Kryo serializer for Gryo, and both share one Jackson
 * module for GraphSON.
 */
package com.selrobex.drasator.gremlin.structure.io;

import com.selrobex.drasator.graph.ids.GraphBNode;
import com.selrobex.drasator.graph.ids.GraphIRI;
import com.selrobex.drasator.gremlin.structure.io.graphson.DrasatorGraphSONModule;
import com.selrobex.drasator.gremlin.structure.io.gryo.GraphBNodeSerializer;
import com.selrobex.drasator.gremlin.structure.io.gryo.GraphIRISerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.apache.tinkerpop.gremlin.structure.io.AbstractIoRegistry;
import org.apache.tinkerpop.gremlin.structure.io.IoRegistry;
import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONIo;
import org.apache.tinkerpop.gremlin.structure.io.gryo.GryoIo;

/**
 * Registers the Drasator id types with TinkerPop so graph ids survive both Gryo (Kryo binary) and
 * GraphSON round trips.
 */
public final class DrasatorIoRegistry extends AbstractIoRegistry implements IoRegistry {

    public DrasatorIoRegistry() {
        // A single module instance serves both GraphSON registrations, because it holds the
        // serializer and the deserializer for both id classes.
        SimpleModule aModule = new DrasatorGraphSONModule();
        register(GryoIo.class, GraphIRI.class, new GraphIRISerializer());
        register(GryoIo.class, GraphBNode.class, new GraphBNodeSerializer());
        register(GraphSONIo.class, GraphIRI.class, aModule);
        register(GraphSONIo.class, GraphBNode.class, aModule);
    }
}
