/*
 * Registers Gremlin input formats with the server when the module is configured: the GraphML
 * option class is added to MetaProperties, and parser factories for GraphML, GraphSON and Gryo are
 * added to the shared RDF parser registry singleton, so data in those formats can be parsed as
 * RDF.
 */
package com.selrobex.drasator.gremlin;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.gremlin.io.parsers.GraphSONRDFParser;
import com.selrobex.drasator.gremlin.io.parsers.GryoRDFParser;
import com.selrobex.drasator.metadata.MetaProperties;

import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLOptions;
import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLRDFParser;
import org.openrdf.rio.RDFParserRegistry;

/**
 * Drasator module hook that makes the Gremlin I/O formats known to the server.
 */
public class GremlinModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		MetaProperties.register(GraphMLOptions.class);

		// Register the RDFParserFactorys
		RDFParserRegistry.getInstance().add(new GraphMLRDFParser.GraphMLRDFParserFactory());
		RDFParserRegistry.getInstance().add(new GraphSONRDFParser.GraphSONRDFParserFactory());
		RDFParserRegistry.getInstance().add(new GryoRDFParser.GryoRDFParserFactory());

	}
}
