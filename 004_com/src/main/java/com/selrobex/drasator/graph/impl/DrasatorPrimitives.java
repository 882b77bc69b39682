package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.graph.util.PropertyGraphSchema.toLiteral;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.drasator.stark.Value.lex;

/**
 * <p>
 * Implementation of primitives and core routines for {@link RDFPropertyGraph} over some
 * persistence provider PP.
 * </p>
 * <p>
 * This provides detailed, efficient, implementations of primitives such as addVertex,
 * removeVertex, vertices etc. In case of {@link RDFPropertyGraph} implementation, all primitives
 * are derived from SPARQL queries and evaluated in the underlying Drasator instance using persistence
 * provider PP.
 * </p>
 *
 */
public final class DrasatorPrimitives
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorPrimitives.class);

    private DrasatorPrimitives() {
        throw new UnsupportedOperationException("This class is not instantiable.");
    }

    /**
     * Execute the query in some graph
     * @param theConn The connection to Drasator
     * @param theFullQuery  The SPARQL Select query to execute
     * @param theDataset the default graph
     * @param theOtherGraphs other graphs used in SPARQL queries
     * @return An iterator over the BindingSets of the query result.
     * @throws DrasatorException When the connection fails
     */
    private static Iterator<BindingSet> executeSelect(Connection theConn, String theFullQuery, IRI theDataset, IRI... theOtherGraphs)
            throws DrasatorException
    {
        // The query, dataset and extra graphs are handed over as suppliers, so BindingSetIterator
        // decides when to read them. The captured values are fixed when this call is made.
        return new BindingSetIterator(theConn, () -> theFullQuery, () -> theDataset, () -> theOtherGraphs);
    }

    /**
     * Execute a SPARQL boolean query.
     * @param theGraph The graph to execute the query on.
     * @param theQuery The SPARQL boolean query
     * @return The query result
     * @throws DrasatorException When the connection fails
     */
    public static boolean executeAsk(RDFPropertyGraph<?, ?, ?, ?> theGraph, String theQuery)
            throws DrasatorException
    {
        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        BooleanQuery aQuery = aConn.ask(theQuery);
        if (!theGraph.getId().equals(Contexts.DEFAULT)) {
            // Only a graph other than Contexts.DEFAULT narrows the query to its own dataset. The
            // cast requires such a graph id to be an IRI; any other Resource fails here with a
            // ClassCastException.
            aQuery = aQuery.dataset(Datasets.of((IRI) theGraph.getId()));
        }
        return aQuery.execute();
    }

    /**
     * Return all vertices along with their properties.
     * @param theGraph  The graph to get vertices from
     * @return An iterator over the vertices in the graph with their properties.
     * @throws DrasatorException When the connection fails
     * @throws QueryExecutionFailure When the query executing fails
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> vertices(RDFPropertyGraph<?, ?, ?, ?> theGraph)
            throws DrasatorException, QueryExecutionFailure
    {
        return verticesWithProperties(theGraph, ImmutableSet.of());
    }

    /**
     * Return a set of identified vertices along with their properties
     * @param theVertexIds  The identifiers of the vertices to fetch from the graph
     * @param theGraph The graph for searching vertices.
     * @return An iterator on the specified vertices in the graph with their properties.
     * @throws DrasatorException When the connection fails
     * @throws QueryExecutionFailure When the query executing fails
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> vertices(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theVertexIds)
            throws DrasatorException, QueryExecutionFailure
    {
        return verticesWithProperties(theGraph, theVertexIds);
    }

    /**
     * Return a set of vertices along with their properties
     * @param theVertexIds  The identifiers of the vertices to fetch from the graph
     * @param theGraph The graph for searching vertices.
     * @return An iterator on the specified vertices in the graph with their properties.
     * @throws DrasatorException When the connection fails
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> verticesWithProperties(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theVertexIds)
            throws DrasatorException
    {
        return evalVerticesQuery(theGraph, Queries.get().verticesWithPropertiesQuery(theGraph.schema(), theVertexIds), "vertex");
    }

    /**
     * Utility function to strip quotes of a Literal label (if they do exist)
     * @param theLabel The input label
     * @return The String value corresponding to the label (with quotes stripped off)
     */
    private static String stripQuotes(String theLabel)
    {
        // A null, empty or one-character label is returned unchanged. A lone quote character is
        // therefore never stripped.
        if (theLabel == null || theLabel.length() < 2) {
            return theLabel;
        }

        // Exactly one pair of quotes is removed, and only when the label both starts and ends with
        // one. For example, "\"person\"" becomes "person", "\"\"" becomes the empty string, and
        // "\"a" is left as is.
        return (theLabel.charAt(0) == '"' && theLabel.charAt(theLabel.length() - 1) == '"')
                ? theLabel.substring(1, theLabel.length() - 1) : theLabel;
    }

    /**
     * Returns the list of edges attached to the specified vertex, and their properties
     * @param theVertex The vertex
     * @param theDirection The direction (IN, OUT, or BOTH) w.r.t. the specified vertex
     * @param theLabels The edge labels
     * @return The list of edges along with their properties
     */
    public static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(RDFVertexImpl theVertex, RDFEdge.Direction theDirection, String...theLabels)
    {
        // IN and OUT are matched explicitly, and every other constant falls through to BOTH. A
        // null direction throws a NullPointerException from the switch.
        switch (theDirection) {
            case IN:
                return inEdges(theVertex, theLabels);
            case OUT:
                return outEdges(theVertex, theLabels);
            default: {
                // BOTH
                return edges(theVertex, theLabels);
            }
        }
    }

    /**
     * Returns all edges (along with their properties)
     * @param theGraph THe graph to get edges from
     * @return the list of edges (along with their properties)
     * @throws DrasatorException When the connection fails
     * @throws QueryExecutionFailure When the query executing fails
     */
    public static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(RDFPropertyGraph<?, ?, ?, ?> theGraph)
            throws DrasatorException, QueryExecutionFailure
    {
        return edgesWithProperties(theGraph, ImmutableSet.of());
    }

    /**
     * Returns all edges (along with their properties)
     * @param theEdgeIds The identifiers of the edges to fetch from the graph
     * @param theGraph THe graph to get edges from
     * @return the list of edges (along with their properties)
     * @throws DrasatorException When the connection fails
     * @throws QueryExecutionFailure When the query executing fails
     */
    public static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theEdgeIds)
            throws DrasatorException, QueryExecutionFailure
    {
        return edgesWithProperties(theGraph, theEdgeIds);
    }

    /**
     * Returns a set of edges (along with their properties) from the specified graph
     * @param theEdgeIds The identifiers of the edges to fetch from the graph
     * @param theGraph THe graph to get edges from
     * @return the list of edges (along with their properties)
     * @throws DrasatorException When the connection fails
     */
    public static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edgesWithProperties(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theEdgeIds)
            throws DrasatorException, QueryExecutionFailure
    {
        return evalEdgesQuery(theGraph, Queries.get().edgesWithProperties(theGraph.schema(), theEdgeIds));
    }

    /**
     * Returns the set of inbound edges (along with their properties)
     * @param theVertex  The vertex for which inbound edges should be looked at.
     * @param theLabels   The set of accepted labels
     * @return The set of edges (along with their properties)
     */
    private static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> inEdges(RDFVertexImpl theVertex, String...theLabels)
    {
        RDFPropertyGraph<?, ?, ?, ?> aGraph = theVertex.getGraph();
        return evalEdgesQuery(aGraph, Queries.get().inEdgesWithProperties(theVertex, theLabels));
    }

    /**
     * Returns the set of outbound edges (along with their properties)
     * @param theVertex  The vertex for which outbound edges should be looked at.
     * @param theLabels   The set of accepted labels
     * @return The set of edges (along with their properties)
     */
    private static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> outEdges(RDFVertexImpl theVertex, String...theLabels)
    {
        RDFPropertyGraph<?, ?, ?, ?> aGraph = theVertex.getGraph();
        return evalEdgesQuery(aGraph, Queries.get().outEdgesWithProperties(theVertex, theLabels));
    }

    /**
     * Returns the set of both inbound and outbound edges (along with their properties)
     * @param theVertex  The vertex for which inbound and  edges should be looked at.
     * @param theLabels   The set of accepted labels
     * @return The set of edges (along with their properties)
     */
    private static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(RDFVertexImpl theVertex, String...theLabels)
    {
        RDFPropertyGraph<?, ?, ?, ?> aGraph = theVertex.getGraph();
        return evalEdgesQuery(aGraph, Queries.get().edgesWithProperties(theVertex, theLabels));
    }

    /**
     * Extract a next label from the specified BindingSet
     * @param theBinding  The bindings set
     * @param theVarName  The variable name from which the label should be fetched
     * @return The corresponding label
     */
    protected static String getLabelFromBinding(BindingSet theBinding, String theVarName)
    {
        // Optional.get() throws NoSuchElementException when the variable is unbound in this row.
        // Callers must pass a variable the query always binds.
        String aLabel = theBinding.value(theVarName).map(Value::lex).get();
        return stripQuotes(aLabel);
    }

    /**
     * Check whether the specified resource has the specified property.
     * @param theGraph  The property graph which hold the triple to be checked
     * @param theSubject The subject
     * @param theProperty The property
     * @return true if (theSubject, theProperty) exists in the graph. It does not check on the object's value
     * @throws DrasatorException When the connection fails.
     */
    public static boolean hasProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph, Resource theSubject, IRI theProperty)
        throws DrasatorException
    {
        // The subject and property go into the query template through toString(). The template
        // decides how they are quoted, and only the pair is tested, whatever the object is.
        return executeAsk(theGraph, Queries.get().query("sparql.ask.property", theSubject.toString(), theProperty.toString()));
    }

    /**
     * Check whether the graph contains the specified triple.
     * @param theGraph  The property graph which hold the triple to be checked
     * @param theSubject The subject
     * @param theProperty The property
     * @param theObject The object
     * @return true if (theSubject, theProperty, theObject) exists in the graph.
     * @throws DrasatorException When the connection fails.
     */
    public static boolean hasTriple(RDFPropertyGraph<?, ?, ?, ?> theGraph, Resource theSubject, IRI theProperty, Value theObject)
            throws DrasatorException
    {
        // The object is passed in its lexical form via Value.lex, unlike the subject and property,
        // which use toString().
        return executeAsk(theGraph, Queries.get().query("sparql.ask.triple", theSubject.toString(), theProperty.toString(), lex(theObject)));
    }

    /**
     * Add a bunch of property on a resource. All properties are added in the specified theResource.getGraph().
     * @param theResource  The target resource on which attributes should be added.
     * @param theDataProps The set of properties to add.
     * @throws DrasatorException When the connection fails.
     */
    public static void addProperties(RDFElement<?> theResource, Map<IRI, Literal> theDataProps) throws DrasatorException
    {
        Connection aConn = theResource.getGraph().getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        // Each entry is written with its own add call into the element's graph. An empty map
        // writes nothing, and a failure part way leaves the earlier entries already added.
        for (Map.Entry<IRI, Literal> aPropEntry : theDataProps.entrySet()) {
            aConn.add()
               .statement(
                  theResource.getId(),
                  aPropEntry.getKey(),
                  aPropEntry.getValue(),
                  theResource.getGraph().getId());
        }
    }

    /**
     * Remove an element (including all triple attached, and properties) in the specified graph.
     * @param theElement The element to remove.
     * @throws DrasatorException When the connection fails.
     */
    public static void removeElement(RDFElement<?> theElement)
        throws DrasatorException
    {
        Connection aConn = theElement.getGraph().getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        // The null predicate and object act as wildcards. Every statement with this element as
        // subject in the element's own graph is removed, including its label triple there.
        aConn.remove().statements(theElement.getId(), null, null, theElement.getGraph().getId());
        // Must run after the wildcard removal. That removal covers only the element's graph, while
        // the label is also removed from the meta graph.
        removeLabel(theElement);
    }

    /**
     * Remove the label of a vertex .
     * @param theElement The vertex to remove.
     * @throws DrasatorException When the connection fails.
     */
    private static void removeLabel(RDFElement<?> theElement)
            throws DrasatorException
    {
        PropertyGraphSchema aSchema = theElement.getGraph().schema();
        Connection aConn = theElement.getGraph().getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        // Only label statements in the meta graph are removed here. Other statements about the
        // element in the meta graph are kept.
        aConn.remove().statements(
                theElement.getId(), aSchema.label(), null,
                theElement.getGraph().getMetaGraph().getId());
    }

    /**
     * Add a vertex, with its label. Properties of the vertex can be added later,
     * using {@code addVertexProperty}.
     * @param theVertex The vertex to add
     * @throws DrasatorException When the connection fails.
     */
    public static void addVertex(RDFVertex<?, ?> theVertex)
        throws DrasatorException
    {
        // A vertex exists only through its label statement. No other triple is written, so a
        // vertex without a label cannot be added.
        addLabel(theVertex);
    }

    /**
     * Add a vertex or edge label to a graph, multiple labels being possible on the same element
     * @param theElement The resource to add the label on
     * @throws DrasatorException When the graph is unavailable.
     */
    private static void addLabel(RDFElement<?> theElement)
        throws DrasatorException
    {
        // Validated before any connection is opened, so an unlabelled element causes no write here
        // and throws IllegalArgumentException.
        checkArgument(!isNullOrEmpty(theElement.getLabel()), "the element's label must not be null or empty");
        PropertyGraphSchema aSchema = theElement.getGraph().schema();
        Connection aConn = theElement.getGraph().getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        aConn.add()
                .statement(
                        theElement.getId(),
                        aSchema.label(),
                        toLiteral(theElement.getLabel()),
                        theElement.getGraph().getId());
    }

    /**
     * Add a property on a vertex.
     * @param theVertexProperty The vertex property to add.
     * @throws DrasatorException When the connection fails.
     */
    public static void addVertexProperty(RDFVertexProperty<RDFProperty> theVertexProperty)
        throws DrasatorException
    {
        // The property triple is written with the owning vertex as subject, into the graph of the
        // property rather than of the vertex.
        RDFPropertyGraph<?, ?, ?, ?> aGraph = theVertexProperty.getGraph();
        Connection aConn = aGraph.getProvider().connection();
        aConn
            .add()
            .statement(
                theVertexProperty.vertex(),
                theVertexProperty.key(),
                theVertexProperty.value(),
                aGraph.getId());
    }

    /**
    * Add an edge to the graph, with its label.
    * @param theEdge  The edge to add
    * @throws DrasatorException When the connection fails.
    */
    public static void addEdge(RDFEdge<?, ?> theEdge)
            throws DrasatorException
    {
        RDFPropertyGraph<?, ?, ?, ?> aGraph = theEdge.getGraph();
        Connection aConn = aGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        // The source–destination triple uses the edge's predicate IRI. The edge's own id is the
        // subject only of the label and property triples.
        aConn.add()
                .statement(
                        theEdge.source().getId(),
                        theEdge.predicateIri(),
                        theEdge.destination().getId(),
                        aGraph.getId());
        // Runs after the edge triple is added. If the label check throws at that point, the edge
        // triple is already in the graph.
        addLabel(theEdge);
    }

    /**
     * Add an edge along with its properties
     * @param theEdge  THe RDFEdge for which properties should be added.
     * @param theDataProps The set of properties on the edge
     * @throws DrasatorException When the connection fails
     */
    public static void addEdge(RDFEdge<?, ?> theEdge, Map<IRI, Literal> theDataProps) throws DrasatorException
    {
        // The edge and its label are written before its properties, and all of them use the edge
        // id as subject in the edge's graph.
        addEdge(theEdge);
        // An empty map leaves just the edge and its label.
        addProperties(theEdge, theDataProps);
    }

    /**
     * Add a property on a specified element (does not check the property actually exists)
     * @param theGraph The property graph to use.
     * @param theElementId  The element's identifier
     * @param thePropertyKey The IRI of the property
     * @param theValue  The Literal value of the property
     * @throws DrasatorException When the connection fails
     */
    public static void addProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph, Resource theElementId, IRI thePropertyKey, Literal theValue)
        throws DrasatorException
    {
        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        aConn.add().statement(theElementId, thePropertyKey, theValue, theGraph.getId());
    }

    /**
     * Fetch all properties of a Vertex with the specified identifier.
     * @param theGraph    The property graph to use
     * @param theElementId Identifier of the vertex
     * @return  An iterator over the RDFVertexProperty attached to the vertex id.
     * @throws DrasatorException When the connection fails.
     */
    public static Iterator<RDFVertexProperty<RDFProperty>> vertexProperties(RDFPropertyGraph<?, ?, ?, ?> theGraph, Resource theElementId)
            throws DrasatorException
    {
        // A one-element filter is expected to yield at most one vertex. Only the first result is
        // read.
        Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> aVertexIter = verticesWithProperties(theGraph, Collections.singleton(theElementId));
        if (aVertexIter.hasNext()) {
            RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aVertex = aVertexIter.next();
            return aVertex.propertyIterator();
        }

        // An unknown id gives an empty iterator, never null.
        return Collections.emptyIterator();
    }

    /**
     * Return a subset of all the properties of a vertex
     * @param theGraph  The property graph to use.
     * @param theElementId  The vertex identifier
     * @param theKeys The set of property key to pick
     * @return  An iterator over the matching RDFVertexProperty attached to the vertex id.
     * @throws DrasatorException When the connection fails.
     */
    public static Iterator<RDFVertexProperty<RDFProperty>> vertexProperties(
            RDFPropertyGraph<?, ?, ?, ?> theGraph,
            Resource theElementId,
            Set<IRI> theKeys)
            throws DrasatorException
    {
        // The filter is lazy and applied on the client. An empty key set yields no properties, but
        // the full property query still runs.
        return Iterators.filter(vertexProperties(theGraph, theElementId), aVertexProperty -> theKeys.contains(aVertexProperty.key()));
    }

    /**
     * Fetch all properties of an element. If theElementId is a vertex id, the resulting set
     * of properties are non-unique and non-dictinct. Use a cast to RDFVertexProperty<> in this case
     * to retrieve the corresponding RDFVertexProperty<> from the vertex.
     * @param theGraph  The theGraph to use
     * @param theResource The identifier of the resource for which properties must be fetched
     * @return An iterator over the properties of the vertex or edge with id theElementId.
     */
    public static Iterator<RDFProperty> properties(RDFPropertyGraph<?, ?, ?, ?> theGraph, Resource theResource)
    {
        Connection aConn = theGraph.getProvider().connection();
        PropertyGraphSchema aSchema = theGraph.schema();
        checkNotNull(aConn, "Connection to Drasator can't be null.");

        Function<BindingSet, RDFProperty> computeFn = theInBinding -> {
            // Rows missing "prop" or "val" produce a property with a null key or value instead of
            // being skipped.
            IRI aProperty = theInBinding.iri("prop").orElse(null);
            Literal aValue = theInBinding.literal("val").orElse(null);
            SimpleRDFProperty aProp = SimpleRDFProperty.newInstance(aProperty, aValue);

            return aProp;
        };

        // The label IRI is passed to the query template together with the resource. No extra
        // graphs are given, so only the element's graph is queried.
        return new QueryResultIterator<RDFProperty>(
            aConn,
            () -> Queries.get().query("sparql.all.properties", theResource.toString(), aSchema.label().toString()),
            () -> (IRI) theGraph.getId(),
            () -> new IRI[] {},
            computeFn);
    }

    /**
     * Return a specific property value for theResource
     * @param theGraph  The graph against which the query must be executed
     * @param theResource  The resource (edge or vertex)
     * @param theProp The property to fetch
     * @return  A RDFProperty with the correct value on object
     * @throws DrasatorException When the query execution fails
     */
    public static RDFProperty property(RDFPropertyGraph<?, ?, ?, ?> theGraph, Resource theResource, IRI theProp)
            throws DrasatorException, QueryExecutionFailure
    {
        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        // Only the element's graph is queried. The meta graph is not added here.
        BindingSetIterator aRes = (BindingSetIterator) executeSelect(aConn,
                Queries.get().query("sparql.property", theResource.toString(), theProp.toString()),
                (IRI) theGraph.getId());
        try {
            // Only the first row is used. With several values for the property, which one is returned
            // depends on the order of the query result.
            if (aRes.hasNext()) {
                BindingSet aBindings = aRes.next();
                return SimpleRDFProperty.newInstance(theProp, aBindings.literal("val").orElse(null));
            }
            // Null means the property is absent. vertexProperty relies on this.
            return null;
        }
        finally {
            aRes.finish();
        }
    }

    /**
     * Return a specific property value for the vertex theResource
     * @param theGraph  The graph against which the query must be executed
     * @param theResource  The vertex identifier (edge or vertex)
     * @param theProp The property to fetch
     * @return  A RDFVertexProperty with the correct value on object
     * @throws DrasatorException When the query execution fails
     */
    public static RDFVertexProperty<RDFProperty> vertexProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph, Resource theResource, IRI theProp)
            throws DrasatorException, QueryExecutionFailure
    {
        RDFProperty aProperty = property(theGraph, theResource, theProp);
        if (aProperty == null) {
            return null;
        }

        // A new vertex object is built from the id alone. No query checks that the vertex exists
        // or has a label.
        return RDFVertexPropertyImpl.newInstance(RDFVertexImpl.newInstance(theResource, theGraph), aProperty.key(), aProperty.value());
    }

    /**
     * Fetch a subset of the properties of an element, filtering according to theIRIProps.
     * This is like properties, but filtering out non-matching properties
     * @param theGraph The property graph to use
     * @param theElementId  The element id (vertex or edge)
     * @param theIRIProps The filter on propertoes IRI to keep
     * @return An iterator over the corresponding properties of the vertex or edge with id theElementId.
     */
    public static Iterator<RDFProperty> properties(
            RDFPropertyGraph<?, ?, ?, ?> theGraph,
            Resource theElementId,
            Set<IRI> theIRIProps)
    {
        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        return Iterators.filter(properties(theGraph, theElementId), aProperty -> theIRIProps.contains(aProperty.key()));
    }

    /**
     * Remove a the specified property of a resource
     * @param theGraph The property graph
     * @param theElementId  The element id (vertex or edge)
     * @param theProperty The property IRI to remove.
     * @throws DrasatorException When the connection fails
     */
    public static void removeProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph, Resource theElementId, IRI theProperty)
            throws DrasatorException
    {
        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        // The null object is a wildcard, so every value of this property on the element is
        // removed. A missing property is not an error.
        aConn.remove().statements(theElementId, theProperty, null, theGraph.getId());
    }

    /**
     * Removes a triple from the specified graph
     * @param theGraph The property graph to operate on
     * @param theElementId  The element id (vertex or edge)
     * @param theKey  The property IRI
     * @param theValue The property's literal object
     * @throws DrasatorException When the connection fails.
     */
    public static void removeProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph, Resource theElementId, IRI theKey, Literal theValue)
        throws DrasatorException
    {
        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null");
        // Only the exact value is removed. Other values of the same key are kept.
        aConn.remove().statements(theElementId, theKey, theValue, theGraph.getId());
    }

    /**
     * Evaluate a vertex query
     * @param theGraph the graph to query
     * @param theFullQuery The SPARQL query (fetching vertices)
     * @param theTargetVertexVar The name of the SPARQL variable to use as vertex identifier
     * @return An iterator over RDFVertex<> with their properties.
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> evalVerticesQuery(RDFPropertyGraph<?, ?, ?, ?> theGraph, String theFullQuery, String theTargetVertexVar)
    {
        Connection aConn = theGraph.getProvider().connection();
        LOGGER.debug(theFullQuery);
        checkNotNull(aConn, "Connection to Drasator can't be null");

        // The meta graph is passed as an extra graph, so the query can reach label statements
        // stored there as well as data in the element graph.
        Iterator<BindingSet> aRawIterator = new BindingSetIterator(aConn, () -> theFullQuery, () -> (IRI) theGraph.getId(), () -> new IRI[] {(IRI) theGraph.getMetaGraph().getId()});
        // These variable names must match the projection of every query passed here. "label",
        // "prop" and "val" are fixed, and only the vertex variable varies.
        return RDFVertexWithPropertiesIterator.getInstance(theGraph, aRawIterator, theTargetVertexVar , "label", "prop", "val");
    }

    /**
     * Eval an edge query (fetching RDFEdge<> objects)
     * @param theGraph THe graph to query
     * @param theFullQuery The SPARQL query to evaluate
     * @return An iterator over RDFEdge<>
     */
    public static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> evalEdgesQuery(RDFPropertyGraph<?, ?, ?, ?> theGraph, String theFullQuery)
    {
        Connection aConn = theGraph.getProvider().connection();
        LOGGER.debug(theFullQuery);
        checkNotNull(aConn, "Connection to Drasator can't be null");
        Iterator<BindingSet> aRawIter = new BindingSetIterator(aConn, () -> theFullQuery, () -> (IRI) theGraph.getId(), () -> new IRI[] {(IRI) theGraph.getMetaGraph().getId()});

        // All nine variable names must be projected by the edge query templates. Renaming one in a
        // template requires the same change here.
        return RDFEdgeWithPropertiesIterator.getInstance(theGraph, aRawIter, "id", "label", "src", "srcLabel", "predicate", "dest", "destLabel", "prop", "val");
    }

    /**
     * Retrieve the vertices reachable multihop after a successive series of traversals, each traversal being specified
     * by a set of edge-labels. The traversal always starts on a specific vertex, identified by the paramter
     * theSrcVertexId
     * @param theGraph THe graph to query
     * @param theElements a list of set of edge labels (one set per step)
     * @param theSrcVertexId the start vertex
     * @return An iterator on the resulting vertices. Note that collisions are possible, e.g. many vertices are reached from multiple parents.
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> multiHopWalk(
            RDFPropertyGraph<?, ?, ?, ?> theGraph,
            List<String[]> theElements,
            Object theSrcVertexId)
    {
        // An empty list would leave destVertex empty and build a query with no traversal step, so
        // it is rejected with an IllegalStateException.
        checkState(theElements.size() > 0);
        String aVertexPrefix = "?vertex";
        String aPropPrefix = "?prop";
        String aLblPrefix = "?label";
        String aEdgeIdPrefix = "?edgeId";
        int anIndex = 1;
        String aLabelIri = theGraph.schema().label().toString();
        StringBuilder sparqlPath = new StringBuilder();
        // The start id is written as an IRI through toString(), so it must be an IRI and not a
        // blank node or literal.
        String srcVertex = "<" + theSrcVertexId + ">", destVertex = "";
        for (String[] aLabels : theElements) {
            // Label and property variables lag one index behind the vertex and edge variables. For
            // example, two steps give <src> with ?prop0, ?label0, ?edgeId1 leading to ?vertex1,
            // then ?vertex1 with ?prop1, ?label1, ?edgeId2 leading to ?vertex2.
            String aPropVar = "?prop" + (anIndex - 1);
            String aLabelVar = "?label" + (anIndex - 1);
            destVertex = "?vertex" + anIndex;
            // Duplicate labels within one step are collapsed before the VALUES clause is built.
            Set<String> aEdgeLabels = ImmutableSet.copyOf(aLabels);
            String aValuesEdgeLabels = Queries.get().values("sparql.values.string", aLabelVar, () -> aEdgeLabels);
            String aEdgeIdVar = "?edgeId" + anIndex;
            String aPathElem = Queries.get().query("sparql.traversal.vertexstep.elem", srcVertex, aPropVar, destVertex, aLabelVar, aValuesEdgeLabels ,aEdgeIdVar, aLabelIri);
            sparqlPath.append(aPathElem);
            // Chains the steps: each step's destination becomes the next step's source.
            srcVertex = destVertex;

            anIndex++;
        }

        String aVertexQuery = Queries.get().query("sparql.traversal.vertexstep", destVertex, sparqlPath.toString(), aLabelIri);
        // The final vertex variable without its leading '?' names the binding to read, for example
        // "?vertex2" becomes "vertex2". Only vertices of the last step are returned.
        return evalVerticesQuery(theGraph, aVertexQuery, destVertex.substring(1));
    }

    /**
     * Return the total number of vertices in the graph
     * @param theGraph THe graph to query
     * @return the number of vertices in the graph.
     * @throws DrasatorException When the query execution fails.
     */
    public static long vertexCount(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theFilter)
            throws DrasatorException
    {
        String aVertexQuery = Queries.get().vertices(theGraph.schema(),theFilter);

        // "?vertex" must be the variable that the vertices query template binds. Otherwise the
        // count ranges over an unbound variable.
        return count(theGraph, "?vertex", aVertexQuery);
    }

    /**
     * Return the total number of edges in the graph
     * @param theGraph The graph to query
     * @param theFilter an optional set of resource filter
     * @return the number of edges in the graph.
     */
    public static long edgeCount(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theFilter)
    {
        String anEdgeQuery = Queries.get().edges(theGraph.schema(), theFilter);

        // Edges are counted by their "?id" variable, which must match the variable bound in the
        // edges query template.
        return count(theGraph, "?id", anEdgeQuery);
    }

    /**
     * Helper function which computes the count of some sparql query field
     * @param theGraph THe graph to compute count from
     * @param theCountVar SPARQL Variable identified used in the count operator (e.g. 'count(?x)' )
     * @param theSubquery The SPARQL subquery (where identifier is bound)
     * @return The computed count
     */
    public static long count(RDFPropertyGraph<?, ?, ?, ?> theGraph, String theCountVar, String theSubquery)
    {
        // the count binding name
        String OUT_COUNT = "count";

        Connection aConn = theGraph.getProvider().connection();

        BindingSetIterator aBindings = new BindingSetIterator(aConn,
                () -> Queries.get().query("sparql.count", theCountVar, theSubquery),
                () -> (IRI) theGraph.getId(),
                () -> new IRI[] {(IRI) theGraph.getMetaGraph().getId()});

        try {
            try {
                // No result row is read as zero rather than as a failure.
                if (!aBindings.hasNext()) {
                    return 0L;
                }

                BindingSet aBindingSet = aBindings.next();
                // A row without a count binding, or with a non-literal count, also gives zero.
                if (!aBindingSet.binds(OUT_COUNT))
                    return 0L;

                return aBindingSet.literal(OUT_COUNT)
                        .map(Literal::longValue)
                        .orElse(0L);
            }
            finally {
                // Runs on every path, including the early returns, so the query result is always
                // released.
                aBindings.finish();
            }
        }
        catch (Exception e) {
            // A DrasatorException passes through unchanged. Any other exception, including one
            // thrown by finish(), is wrapped in a DrasatorException.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException("Exception getting the number of Vertices", e);
        }
    }
}
