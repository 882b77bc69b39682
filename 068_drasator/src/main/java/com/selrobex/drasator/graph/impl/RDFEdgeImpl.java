/*
 * Represents one directed, labelled edge of an RDF-backed property graph: a source vertex, a
 * predicate IRI and a destination vertex, plus the edge's own properties. The public constructors
 * either derive the edge id from the source, predicate and destination or take an existing id. All
 * of them end in the private constructor with a property container. Without a property map,
 * properties are read and written through the graph store for the edge id; with a map, that map
 * sits in a cached container in front of the graph-backed store. Saving and deleting go through
 * DrasatorPrimitives and the graph's connection.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.selrobex.drasator.graph.memory.CachedPropertyContainer;
import com.selrobex.drasator.graph.util.PropertyGraphTools;

import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;

public final class RDFEdgeImpl extends RDFElementImpl<RDFProperty> implements RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> {

	public static final RDFEdgeImpl UNKNOWN = null;
	
	private final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> mSrcVertex;
	private final IRI mEdgeProp;
	private final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> mDestVertex;
	
	// Used to create a new edge
	RDFEdgeImpl(RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex, IRI theEdgeProp, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex, String theLabel, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		// The id comes from PropertyGraphTools.statementId over the source id, the predicate and
		// the destination id, so the caller supplies no id here.
		this(PropertyGraphTools.statementId(theSrcVertex.getId(), theEdgeProp, (Value) theDestVertex.getId()), theSrcVertex, theEdgeProp, theDestVertex, theLabel, theRDFGraph);
	}
		
	// Used to create a new edge
	RDFEdgeImpl(RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex, IRI theEdgeProp, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex, String theLabel, Map<IRI, RDFProperty> theProperties, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		this(PropertyGraphTools.statementId(theSrcVertex.getId(), theEdgeProp, (Value) theDestVertex.getId()), theSrcVertex, theEdgeProp, theDestVertex, theLabel, theProperties, theRDFGraph);
	}
	
	// Used to represent an existing edge
	RDFEdgeImpl(final Resource theEdgeID, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex, IRI theEdgeProp, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex, String theLabel, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		// With no preloaded properties, every property access goes to the graph store for
		// theEdgeID.
		this(theEdgeID, theSrcVertex, theEdgeProp, theDestVertex, theLabel, new InGraphRDFPropertyContainer(theEdgeID, theRDFGraph), theRDFGraph);
	}
	
	// Used to represent an existing edge
	RDFEdgeImpl(final Resource theEdgeID, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex, IRI theEdgeProp, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex, String theLabel, Map<IRI, RDFProperty> theProperties, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		// Properties already read, for example by RDFEdgeWithPropertiesIterator, seed the cache,
		// and the graph-backed container for the same id sits behind it.
		this(theEdgeID, theSrcVertex, theEdgeProp, theDestVertex, theLabel, new CachedPropertyContainer<IRI, Literal, RDFProperty>(theProperties, new InGraphRDFPropertyContainer(theEdgeID, theRDFGraph)), theRDFGraph);
	}

	/**
	 * Every constructor ends here: the id, graph, label and property container go to
	 * RDFElementImpl, and only the two endpoints and the predicate are kept in this class.
	 */
	private RDFEdgeImpl(final Resource theEdgeID, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex, IRI theEdgeProp, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex, String theLabel, MutablePropertyContainer<IRI, Literal, RDFProperty> theProperties, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		super(theEdgeID, theRDFGraph, theLabel, theProperties);
		mSrcVertex = theSrcVertex;
		mEdgeProp = theEdgeProp;
		mDestVertex = theDestVertex;
	}
	
	@Override
	public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> source() {
		return mSrcVertex;
	}

	@Override
	public IRI predicateIri() {
		return mEdgeProp;
	}

	@Override
	public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> destination() {
		return mDestVertex;
	}

	@Override
	public void save() throws DrasatorException {
		// Writing is handed entirely to DrasatorPrimitives.addEdge, which receives this edge with
		// its endpoints and property container.
		DrasatorPrimitives.addEdge( this);
	}
	
	@Override
	public void remove() throws DrasatorException {
		// The edge element is removed first, then the plain statement from source to destination,
		// and that removal is limited to this graph's context id, so the same triple in other
		// graphs is kept.
		super.remove();
		
		// Remove the RDF edge (the pointer to this destination) from the source
		mRDFGraph.getProvider().connection().remove().statements(source().getId(), predicateIri(), destination().getId(), mRDFGraph.getId());
	}
	
	public static RDFEdgeImpl newInstance(RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrc, IRI theEdgeProp, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDest, String theLabel, RDFPropertyGraph<?, ?, ?, ?> theGraph) {
		// Uses the derived-id constructor without a property map, so properties go straight
		// through the graph store.
		return new RDFEdgeImpl(theSrc, theEdgeProp, theDest, theLabel, theGraph);
	}
	
}
