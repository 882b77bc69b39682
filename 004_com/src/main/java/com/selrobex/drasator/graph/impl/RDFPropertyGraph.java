package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.Graph;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Iterator;
import java.util.Set;

/**
 * <p>A generic representation of an <a href="http://www.w3.org/RDF/">RDF</a> Property Graph where the property key is an IRI and the value a Literal.
 * </p>
 * <p/>
 * <p>Elements in this graph are assume to contain properties where the key is an IRI and the value a resource or literal.  These properties are modeled after
 * the prevalent Property Graph model in which elements are composed of a unique identifier, zero or more properties (key-value pairs), and elements have
 * labels that allow for them to be grouped.  This interface allows for a basic manipulation of the graph and its
 * elements.
 * </p>
 * <p/>
 */
public interface RDFPropertyGraph<P extends RDFProperty,
		VP extends RDFVertexProperty<P>,
		V extends RDFVertex<P, VP>,
		E extends RDFEdge<P, VP>> extends Graph<Resource, Literal, P, VP, V, E> {

	/**
	 * <p>Returns the ID of this graph
	 * </p>
	 *
	 * @return the ID of this graph
	 */
	@Override
	Resource getId();

	/**
	 * <p>Returns the metadata graph. This graph maintains the nodes (vertices), triple
	 * references (edges), and any meta properties of this graph.
	 * </p>
	 *
	 * @return a {@link Graph} instance wrapping the metadata graph
	 */
	@Override
	RDFPropertyGraph<P, VP, V, E> getMetaGraph();


	/**
	 * <p>Return all vertices in the graph
	 * </p>
	 *
	 * @return an iterator over all vertices in the graph
	 */
	@Override
	Iterator<V> vertices();

	/**
	 * <p>Returns the vertices from the graph associated with a subset of vertex IDs
	 * </p>
	 *
	 * @param theIds a Set of vertex IDs that must be returned
	 * @return an iterator over the vertices in the graph with the given IDs
	 */
	@Override
	Iterator<V> vertices(Set<Resource> theIds);

	/**
	 * <p>Return all edges in the graph
	 * </p>
	 *
	 * @return an iterator over all edges in the graph
	 */
	@Override
	Iterator<E> edges();

	/**
	 * <p>Returns the edges from the graph associated with a subset of edge IDs
	 * </p>
	 *
	 * @param theIds a Set of edge IDs that must be returned
	 * @return an iterator over the edges in the graph with the given IDs
	 */
	@Override
	Iterator<E> edges(Set<Resource> theIds);

	/**
	 * <p>Creates a vertex corresponding to the given element id passed in as theId.</p>
	 *
	 * <p>If the passed in element ID is already in use in the database, the vertex will not be created.</p>
	 *
	 * @param theId the id to assign to the newly created vertex. The id must not be
	 *              associated with any existing node in the graph
	 * @param theLabel a label for the newly created vertex
	 * @return a newly-created vertex object
	 */
	@Override
	V addVertex(Resource theId, String theLabel) throws DrasatorException;


	/**
	 * <p>Creates a vertex with the underlying implementation assigning a default id
	 * </p>
	 *
	 * @param theLabel a label for the newly created vertex
	 *
	 * @return a newly-created vertex object
	 */
	@Override
	V addVertex(String theLabel) throws DrasatorException;

	/**
	 * <p>Updates or adds a property on this element.
	 * </p>
	 *
	 * @param theKey the key of the property to create or update. If the key supplied already exists, its associated value is replaced.
	 * @param theValue the value of the property to set the key to
	 *
	 * @return the property that was added
	 */
	default P setProperty(final IRI theKey, final Literal theValue, boolean theRemovePrevious) throws DrasatorException {
		// Dropping old values first makes the call a replace instead of an add.
		if (theRemovePrevious) {
			removeProperty(theKey);
		}

		return addProperty(theKey, theValue);
	}
}
