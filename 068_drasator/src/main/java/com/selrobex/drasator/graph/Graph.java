package com.selrobex.drasator.graph;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFVertex;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;

import java.util.Iterator;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

/**
 * Basic graph definition
 *
 * @param <P> Property type
 * @param <VP> Vertex property type
 * @param <V> Vertex type
 * @param <E> Edge type
 */
public interface Graph<Key, Value, P extends RDFProperty, VP extends RDFVertexProperty<P>, V extends RDFVertex<P,VP>, E extends RDFEdge<P,VP>>
      extends Identity<Key>, MutablePropertyContainer<IRI, Literal, P>, ConnectionAware {


    /**
     * Returns property schema used by the graph
     * @return
     */
    PropertyGraphSchema schema();
    /**
     * Iterates over every vertex. The overload below returns only the vertices whose ids are in
     * the given set.
     */
    Iterator<V> vertices();
    Iterator<V> vertices(Set<Key> ids);
    /**
     * Same pattern as vertices(): all edges, or only those with the given ids.
     */
    Iterator<E> edges();
    Iterator<E> edges(Set<Key> ids);
    /**
     * A vertex is added either with an explicit id or with only a label.
     */
    V addVertex(Key id, String label) throws DrasatorException;
    V addVertex(String label) throws DrasatorException;

    /**
     * Returned as a long, so counts above Integer.MAX_VALUE still fit.
     */
    long vertexCount();

    /**
     * Return the "meta" graph associated to this graph if it exists
     *
     * @return a graph instance or null
     */
    Graph<Key, Value, P, VP, V, E> getMetaGraph();

}
