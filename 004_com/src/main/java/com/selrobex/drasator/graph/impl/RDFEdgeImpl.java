package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.selrobex.drasator.graph.memory.CachedPropertyContainer;
import com.selrobex.drasator.graph.util.PropertyGraphTools;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Map;

/**
 * 
 * <p>
 * Provides a wrapper around an RDF property edge, as defined by the {@link RDFEdge} interface
 * </p>
 * 
 */
public final class RDFEdgeImpl extends RDFElementImpl<RDFProperty> implements RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> {

	/** Edge that is not known */
	public static final RDFEdgeImpl UNKNOWN = null;

	/**
	 * Source and destination are fixed at construction; moving an edge means building a new one.
	 */
	private final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> mSrcVertex;

	private final IRI mEdgeProp;

	private final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> mDestVertex;

	/**
	 * Constructor
	 * 
	 * @param theSrcVertex
	 *            the source vertex for this edge
	 * @param theEdgeProp
	 *            the edge type (predicate)
	 * @param theDestVertex
	 *            the destination vertex for this edge
	 * @param theRDFGraph
	 *            the graph that contains this edge
	 */
	RDFEdgeImpl(RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex,
	                   IRI theEdgeProp,
	                   RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex,
	                   String theLabel,
	                   RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		// The id is derived from source id, predicate and destination id. Two edges over the same
		// triple therefore get the same id and compare equal.
		this(PropertyGraphTools.statementId(theSrcVertex.getId(), theEdgeProp, theDestVertex.getId()), theSrcVertex, theEdgeProp, theDestVertex, theLabel, theRDFGraph);
	}

	/**
	 * Constructor
	 * 
	 * @param theSrcVertex
	 *            the source vertex for this edge
	 * @param theEdgeProp
	 *            the edge type (predicate)
	 * @param theDestVertex
	 *            the destination vertex for this edge
	 * @param theRDFGraph
	 *            the graph that contains this edge
	 * @param theProperties
	 *            the properties of the edge.
	 */
	RDFEdgeImpl(RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex,
	                   IRI theEdgeProp,
	                   RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex,
	                   String theLabel,
	                   Map<IRI, RDFProperty> theProperties,
	                   RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		// Same id derivation as above. The given properties seed a cache in front of the in-graph
		// store.
		this(PropertyGraphTools.statementId(theSrcVertex.getId(), theEdgeProp, theDestVertex.getId()), theSrcVertex, theEdgeProp, theDestVertex, theLabel, theProperties, theRDFGraph);
	}

	/**
	 * Constructor
	 * 
	 * @param theEdgeID
	 *            the id of the edge
	 * @param theSrcVertex
	 *            the source vertex for this edge
	 * @param theEdgeProp
	 *            the edge type (predicate)
	 * @param theDestVertex
	 *            the destination vertex for this edge
	 * @param theRDFGraph
	 *            the graph that contains this edge
	 */
	RDFEdgeImpl(Resource theEdgeID,
	            RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex,
	            IRI theEdgeProp,
	            RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex,
	            String theLabel,
	            RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		// Without a property map, every property read and write goes straight to the graph under
		// the edge id.
		this(theEdgeID, theSrcVertex, theEdgeProp, theDestVertex, theLabel, new InGraphRDFPropertyContainer(theEdgeID, theRDFGraph), theRDFGraph);
	}	

	/**
	 * Constructor
	 * 
	 * @param theEdgeID
	 *            the id of the edge
	 * @param theSrcVertex
	 *            the source vertex for this edge
	 * @param theEdgeProp
	 *            the edge type (predicate)
	 * @param theDestVertex
	 *            the destination vertex for this edge
	 * @param theRDFGraph
	 *            the graph that contains this edge
	 * @param theProperties
	 *            the properties of the edge.
	 */
	RDFEdgeImpl(Resource theEdgeID,
	            RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex,
	            IRI theEdgeProp,
	            RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex,
	            String theLabel,
	            Map<IRI, RDFProperty> theProperties,
	            RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		// The cache starts from the supplied map and falls back to the in-graph container under
		// the same edge id.
		this(theEdgeID, theSrcVertex, theEdgeProp, theDestVertex, theLabel, new CachedPropertyContainer(theProperties, new InGraphRDFPropertyContainer(theEdgeID, theRDFGraph)), theRDFGraph);
	}	

	/**
	 * All public constructors end here, so the properties container is always bound to this edge's
	 * id.
	 */
	private RDFEdgeImpl(Resource theEdgeID,
								RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrcVertex,
								IRI theEdgeProp,
								RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDestVertex,
								String theLabel,
								MutablePropertyContainer<IRI, Literal, RDFProperty> theProperties,
								RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
		// Id, graph, label and properties go to the base element; only the endpoints and predicate
		// are kept here.
		super(theEdgeID, theRDFGraph, theLabel, theProperties);
		mSrcVertex = theSrcVertex;
		mEdgeProp = theEdgeProp;
		mDestVertex = theDestVertex;
	}

	/**
	 * @return the source vertex for this edge
	 */
	@Override
	public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> source() {
		return mSrcVertex;
	}

	/**
	 * The predicate is the RDF property linking source to destination, separate from the edge
	 * label.
	 */
	@Override
	public IRI predicateIri() {
		return mEdgeProp;
	}

	/**
	 * @return the destination vertex for this edge
	 */
	@Override
	public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> destination() {
		return mDestVertex;
	}

	/**
	 * Persists the edge through the shared primitives; building an edge object alone writes
	 * nothing.
	 */
	@Override
	public void save() throws DrasatorException {
		DrasatorPrimitives.addEdge(this);
	}

	/**
	 * The element is removed first, then this edge's own triple from the source to the destination;
	 * other values of the predicate on the source vertex stay. Keep this order.
	 */
	@Override
	public void remove() throws DrasatorException {
		super.remove();
		mRDFGraph.getProvider().connection().remove().statements(source().getId(), predicateIri(), destination().getId(), mRDFGraph.getId());
	}

	/**
	 * @param theSrc the source vertex
	 * @param theEdgeProp the edge type (predicate)
	 * @param theDest the destination vertex
	 * @param theGraph the graph containing the edge
	 * @return the newly created edge
	 */
	public static RDFEdgeImpl newInstance(RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theSrc, IRI theEdgeProp, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theDest, String theLabel, RDFPropertyGraph<?, ?, ?, ?> theGraph) {
		// Derives the id from the triple and does not save; call save() to persist the new edge.
		return new RDFEdgeImpl(theSrc, theEdgeProp, theDest, theLabel, theGraph);
	}
}
