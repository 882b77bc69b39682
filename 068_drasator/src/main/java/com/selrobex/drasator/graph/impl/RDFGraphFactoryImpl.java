/*
 * Builds an RDFGraphImpl from a set of Options. A connection provider is required, and leaving it
 * out raises an IllegalArgumentException. The graph IRI and schema options are declared with
 * Contexts.DEFAULT and the ontology schema as their default values.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.graph.ConnectionProvider;
import com.selrobex.drasator.graph.GraphFactory;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Preconditions;

import org.openrdf.model.IRI;

public final class RDFGraphFactoryImpl implements GraphFactory<RDFProperty, RDFVertexProperty<RDFProperty>, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>, RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> {
	
	/**
	 * Declared without a default, unlike the two options below it, and createGraph checks that it
	 * is present before reading any option.
	 */
	public static final Option<ConnectionProvider> CONNECTION_PROVIDER_OPTION = Option.create("graph.connection.provider");
	public static final Option<PropertyGraphSchema> GRAPH_SCHEMA_OPTION = Option.create("graph.schema", PropertyGraphSchema.ontology());
	public static final Option<IRI> GRAPH_IRI = Option.create("graph.iri", Contexts.DEFAULT);
	
	@Override
	public final BaseRDFPropertyGraph createGraph(Options theOptions) {
		
		Preconditions.checkArgument(theOptions.contains(CONNECTION_PROVIDER_OPTION), "Must pass a connection to initialize an com.selrobex.drasator.graph.Graph");
		
		final ConnectionProvider aConnOpt = theOptions.get(CONNECTION_PROVIDER_OPTION);
		final IRI aGraphIri = theOptions.get(GRAPH_IRI);
		final PropertyGraphSchema aGraphSchema = theOptions.get(GRAPH_SCHEMA_OPTION);
		
		
		return new RDFGraphImpl(aConnOpt, aGraphIri, aGraphSchema);
	}	

}
