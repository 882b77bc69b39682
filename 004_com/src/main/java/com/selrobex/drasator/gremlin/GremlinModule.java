/*
 * Registers this package's Gremlin I/O support with shared registries when the module is
 * configured: the GraphML option set goes to MetaProperties, and one GraphML, one GraphSON and one
 * Gryo RDF parser go to RDFParsers.
 */
package com.selrobex.drasator.gremlin;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.gremlin.io.parsers.GraphSONRDFParser;
import com.selrobex.drasator.gremlin.io.parsers.GryoRDFParser;
import com.selrobex.drasator.metadata.MetaProperties;
import com.drasator.stark.io.RDFParsers;

import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLOptions;
import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLRDFParser;

/**
 * The Gremlin module
 */
public class GremlinModule extends AbstractDrasatorModule implements DrasatorModule {

	/**
	 * Holds no state; all of the module's work happens in configure.
	 */
	public GremlinModule() {
	}

	/**
	 * Registers the GraphML options and the GraphML, GraphSON and Gryo parsers.
	 */
	@Override
	protected void configure() {
		MetaProperties.register(GraphMLOptions.class);
		RDFParsers.register(new GraphMLRDFParser());
		RDFParsers.register(new GraphSONRDFParser());
		RDFParsers.register(new GryoRDFParser());
	}

}
