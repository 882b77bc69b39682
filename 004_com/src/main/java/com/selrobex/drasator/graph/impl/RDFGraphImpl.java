/*
 * Graph bound to a connection provider, a graph IRI and a schema. The graph's own properties go
 * through an InGraphRDFPropertyContainer whose graph is a MetaGraph built from the same provider,
 * schema and id. getMetaGraph recovers that MetaGraph from the delegate, and setProvider keeps
 * both on one connection. Vertex, edge and count queries are handed to DrasatorPrimitives, and
 * their exceptions are rethrown through Throwables.propagate.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.ConnectionProvider;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * <p>
 * Holds a reference of the connection and the default IRI context for the graph.
 * </p>
 * 
 */
public final class RDFGraphImpl extends ForwardingMutablePropertyContainer<IRI, Literal, RDFProperty>
				implements BaseRDFPropertyGraph {

	/**
	 * Not final, because setProvider replaces it.
	 */
	private ConnectionProvider mConnectionProvider;

	/** name of the graph */
	private final IRI mGraphId;

	private final PropertyGraphSchema mGraphSchema;

	public RDFGraphImpl(ConnectionProvider theConnProvider) {
		this(theConnProvider, Contexts.DEFAULT, PropertyGraphSchema.ontology());
	}

	public RDFGraphImpl(ConnectionProvider theConnProvider, IRI theGraphId, PropertyGraphSchema thePropertyGraphSchema) {
		// getMetaGraph casts this delegate back to InGraphRDFPropertyContainer and its graph to
		// MetaGraph, so the delegate built here must keep those types.
		super(new InGraphRDFPropertyContainer(theGraphId, new MetaGraph(theConnProvider, thePropertyGraphSchema, theGraphId)));
		mConnectionProvider = theConnProvider;
		mGraphId = theGraphId;
		mGraphSchema = thePropertyGraphSchema;
	}

	@Override
	public BaseRDFPropertyGraph getMetaGraph() {
		return ((MetaGraph) ((InGraphRDFPropertyContainer) this.delegate()).getGraph());
	}

	@Override
	public ConnectionProvider getProvider() {
		return mConnectionProvider;
	}

	@Override
	public void setProvider(ConnectionProvider theProvider) {
		// The meta graph is updated as well, so the graph's properties and its elements use the
		// same connection.
		mConnectionProvider = theProvider;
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

	/**
	 * 
	 * {@inheritDoc}
	 *
	 * @see com.selrobex.drasator.graph.Graph#vertices()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> vertices() {
		assertProvider();
		try {
			// The cast through the raw Iterator changes the element type without a compile error;
			// no element is checked at runtime.
			return (Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>>) (Iterator) DrasatorPrimitives.vertices(this);
		}
		catch (Exception e) {
			// Guava's propagate always throws, rethrowing unchecked exceptions as they are and
			// wrapping checked ones in RuntimeException, so the return below only satisfies the
			// compiler.
			Throwables.propagate(e);
		}

		return Collections.emptyIterator();
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see com.selrobex.drasator.graph.impl.RDFPropertyGraph#vertices(java.util.Set)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> vertices(Set<Resource> theIRIs) {
		assertProvider();
		try {
			return (Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>>) (Iterator) DrasatorPrimitives.vertices(this, theIRIs);
		}
		catch (Exception e) {
			Throwables.propagate(e);
		}

		return Collections.emptyIterator();
	}

	/**
	 * 
	 * {@inheritDoc}
	 *
	 * @see com.selrobex.drasator.graph.Graph#edges()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges() {
		assertProvider();
		try {
			return (Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>>) (Iterator) DrasatorPrimitives.edges(this);
		}
		catch (Exception e) {
			Throwables.propagate(e);
		}

		return Collections.emptyIterator();
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see com.selrobex.drasator.graph.impl.RDFPropertyGraph#edges(java.util.Set)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(Set<Resource> theIds) {
		try {
			return (Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>>) (Iterator) DrasatorPrimitives.edges(this, theIds);
		}
		catch (Exception e) {
			Throwables.propagate(e);
		}

		return Collections.emptyIterator();
	}

	@Override
	public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> addVertex(Resource theId, String theLabel) throws DrasatorException {
		assertProvider();
		// The vertex is saved before it is returned; if save throws DrasatorException, the caller
		// gets no vertex.
		RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aVertex = RDFVertexImpl.newInstance(theId, theLabel, this);
		aVertex.save();
		return aVertex;
	}

	@Override
	public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> addVertex(String theLabel) throws DrasatorException {
		// The new vertex's id is a fresh IRI from the graph's schema.
		return addVertex(mGraphSchema.newIRI(), theLabel);
	}

	@Override
	public long vertexCount() {
		try {
			return DrasatorPrimitives.vertexCount(this, ImmutableSet.of());
		}
		catch (Exception e) {
			Throwables.propagate(e);
		}

		// Like the empty iterators above, this is reached only if propagate returns, and it never
		// does.
		return 0;
	}
}
