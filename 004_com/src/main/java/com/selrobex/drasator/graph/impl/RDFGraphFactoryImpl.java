/*
 * Creates RDFGraphImpl instances from an Options bag. A connection provider is required. The graph
 * IRI and schema options are declared with defaults of Contexts.DEFAULT and
 * PropertyGraphSchema.ontology().
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.graph.ConnectionProvider;
import com.selrobex.drasator.graph.GraphFactory;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;

public final class RDFGraphFactoryImpl implements GraphFactory<RDFProperty,
		RDFVertexProperty<RDFProperty>,
		RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>,
		RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> {

	/** Option to specify a connection to a graph */
	public static final Option<ConnectionProvider> CONNECTION_PROVIDER_OPTION = Option.create("graph.connection.provider");

	/** Option to define the schema (namespaces for new IRIs) for the graph */
	public static final Option<PropertyGraphSchema> GRAPH_SCHEMA_OPTION = Option.create("graph.schema", PropertyGraphSchema.ontology());

	/** IRI to store the graph items in */
	public static final Option<IRI> GRAPH_IRI = Option.create("graph.iri", Contexts.DEFAULT);

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see com.selrobex.drasator.graph.GraphFactory#createGraph(com.selrobex.common.base.Options)
	 */
	@Override
	public final BaseRDFPropertyGraph createGraph(final Options theOptions) {

		// Preconditions.checkArgument throws IllegalArgumentException with this message when no
		// provider was supplied.
		Preconditions.checkArgument(theOptions.contains(CONNECTION_PROVIDER_OPTION), "Must pass a connection to initialize an com.selrobex.drasator.graph.Graph");

		ConnectionProvider aConnOpt = theOptions.get(CONNECTION_PROVIDER_OPTION);
		// These two values are not checked here. They come from whatever Options.get returns for
		// the options declared with defaults above.
		IRI aGraphIri = theOptions.get(GRAPH_IRI);
		PropertyGraphSchema aGraphSchema = theOptions.get(GRAPH_SCHEMA_OPTION);

		return new RDFGraphImpl(aConnOpt, aGraphIri, aGraphSchema);
	}

}
