/*
 * Implements a property graph stored as RDF in one named graph, reached through a connection
 * provider. The graph's own properties are kept as statements about its IRI in a MetaGraph that
 * shares the same provider and schema, and property calls are forwarded there. Listing, counting
 * and adding vertices and edges go through DrasatorPrimitives, and a new vertex is saved as soon
 * as it is created.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.ConnectionProvider;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;

public final class RDFGraphImpl extends ForwardingMutablePropertyContainer<IRI, Literal, RDFProperty> implements BaseRDFPropertyGraph {

	private ConnectionProvider mConnectionProvider;
	private final IRI mGraphId;
	private final PropertyGraphSchema mGraphSchema;
	
	public RDFGraphImpl(ConnectionProvider theConnProvider) {
		this(theConnProvider, Contexts.DEFAULT, PropertyGraphSchema.ontology());
	}

	public RDFGraphImpl(final ConnectionProvider theConnProvider, final IRI theGraphId, final PropertyGraphSchema thePropertyGraphSchema) {
		// The property container is bound to the graph IRI inside the MetaGraph, and getMetaGraph
		// later gets that MetaGraph back from this delegate.
		super(new InGraphRDFPropertyContainer(
				theGraphId,
				new MetaGraph(theConnProvider, thePropertyGraphSchema, theGraphId)));
		this.mConnectionProvider = theConnProvider;
		this.mGraphId = theGraphId;
		this.mGraphSchema = thePropertyGraphSchema;
	}

	@Override
	public BaseRDFPropertyGraph getMetaGraph() {
		return ( (MetaGraph) ((InGraphRDFPropertyContainer) delegate()).getGraph());
	}

	@Override
	public ConnectionProvider getProvider() {
		return mConnectionProvider;
	}
	
	@Override
	public void setProvider(final ConnectionProvider theProvider) {
		mConnectionProvider = theProvider;
		// The MetaGraph holds its own provider, so it is switched as well; otherwise reads of
		// graph properties would keep using the old connection.
		getMetaGraph().setProvider(theProvider);
	}

	@Override
	public IRI getId() {
		return mGraphId;
	}

	@Override
	public PropertyGraphSchema schema() {
		return mGraphSchema;
	}

	@Override
	public Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> vertices() {
		assertProvider();
		try {
			return (Iterator) DrasatorPrimitives.vertices(this);
		} catch (Exception e) {
			// Throwables.propagate always throws, wrapping checked exceptions in a
			// RuntimeException, so the return below it is never reached at run time.
			Throwables.propagate(e);
			return Collections.emptyIterator();
		}
	}

	@Override
	public Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> vertices(final Set<Resource> theIRIs) {
		assertProvider();
		try {
			return (Iterator) DrasatorPrimitives.vertices(this, theIRIs);
		} catch (Exception e) {
			Throwables.propagate(e);
			return Collections.emptyIterator();
		}
	}

	@Override
	public Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges() {
		assertProvider();
		try {
			return (Iterator) DrasatorPrimitives.edges(this);
		} catch (Exception e) {
			Throwables.propagate(e);
			return Collections.emptyIterator();
		}
	}

	@Override
	public Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(final Set<Resource> theIds) {
		try {
			return (Iterator) DrasatorPrimitives.edges(this, theIds);
		} catch (Exception e) {
			Throwables.propagate(e);
			return Collections.emptyIterator();
		}
	}

	@Override
	public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> addVertex(Resource theId, String theLabel) throws DrasatorException {
		assertProvider();
		// The vertex is saved before it is returned; a failing save propagates as a
		// DrasatorException and nothing is returned.
		final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aVertex = RDFVertexImpl.newInstance(theId, theLabel, this); 
		aVertex.save();
		return aVertex;
	}

	@Override
	public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> addVertex(String theLabel) throws DrasatorException {
		// The id is created by the schema's newIRI.
		return addVertex(mGraphSchema.newIRI(), theLabel);
	}
		
	@Override
	public long vertexCount() {
		try {
			// Counts with an empty id set; failures are rethrown in the same way as in the
			// iterator methods.
			return DrasatorPrimitives.vertexCount(this, ImmutableSet.of());
		} catch (Exception e) {
			Throwables.propagate(e);
			return 0;
		}
	}

}
