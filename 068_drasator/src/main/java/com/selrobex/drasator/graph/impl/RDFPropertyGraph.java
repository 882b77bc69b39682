/*
 * Narrows the generic Graph contract to RDF: resource ids, IRI property keys, literal values, and
 * typed iterators over vertices and edges.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.Graph;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;

/**
 * A {@link Graph} interface utilizing RDF primitives as the underlying representation.
 *
 */
public interface RDFPropertyGraph<P extends RDFProperty, VP extends RDFVertexProperty<P>, V extends RDFVertex<P, VP>, E extends RDFEdge<P, VP>> extends Graph<Resource, Literal, P, VP, V, E> {

	@Override
	public Resource getId();

	@Override
	public RDFPropertyGraph<P, VP, V, E> getMetaGraph();

	@Override
	public Iterator<V> vertices();

	@Override
	public Iterator<V> vertices(Set<Resource> theIds);

	@Override
	public Iterator<E> edges();

	@Override
	public Iterator<E> edges(Set<Resource> theIds);

	@Override
	public V addVertex(Resource theId, String theLabel) throws DrasatorException;

	@Override
	public V addVertex(String theLabel) throws DrasatorException;	
	
	/**
	 * Uses the same order as RDFElementImpl: when theRemovePrevious is true, removeProperty clears
	 * the key before the new value is added; otherwise the add runs on top of any existing values.
	 */
	public default P setProperty(final IRI theKey, final Literal theVal, boolean theRemovePrevious) throws DrasatorException {
		if (theRemovePrevious) {
			removeProperty(theKey);
		}
		
		return addProperty(theKey, theVal);
	};

}
