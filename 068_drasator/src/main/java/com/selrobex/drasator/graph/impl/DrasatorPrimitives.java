package com.selrobex.drasator.graph.impl;

import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.graph.util.PropertyGraphSchema.toLiteral;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Throwables.propagateIfInstanceOf;

public final class DrasatorPrimitives {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorPrimitives.class);

    private DrasatorPrimitives() {
        throw new UnsupportedOperationException("This class is not instantiable.");
    }

    private static Iterator<BindingSet> executeSelect(Connection theConn,
                                                      String theFullQuery,
                                                      IRI theDataset,
                                                      IRI... theOtherGraphs) throws DrasatorException {

        return new BindingSetIterator(theConn, () -> theFullQuery, () -> theDataset, () -> theOtherGraphs);
    }

    public static boolean executeAsk(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                                     String theQuery) throws DrasatorException {

        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        BooleanQuery aQuery = aConn.ask(theQuery);
        if (!theGraph.getId().equals(Contexts.DEFAULT)) {
            aQuery = aQuery.dataset(Datasets.of((IRI) theGraph.getId()));
        }
        return aQuery.execute();
    }


    /**
     * Returns an iterator for all the {@link RDFVertex}s in the graph.
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>>
    vertices(RDFPropertyGraph<?, ?, ?, ?> theGraph) throws DrasatorException, QueryEvaluationException {
        return verticesWithProperties(theGraph, ImmutableSet.of());
    }

    /**
     * Returns an iterator for all the {@link RDFVertex}s for the given
     * set of IRIs from the graph.  If the set of IRIs is empty, the method returns all of them.
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>>
    vertices(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theVertexIds)
      throws DrasatorException, QueryEvaluationException {
        return verticesWithProperties(theGraph, theVertexIds);
    }

    /**
     * Returns an iterator for all the {@link RDFVertex}s for the given
     * set of Resources from the graph.  If the set of Resources is empty, the method returns all of them.
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>>
    verticesWithProperties(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                           Set<Resource> theVertexIds) throws DrasatorException {

        return evalVerticesQuery(
                theGraph,
                Queries.get().verticesWithPropertiesQuery(theGraph.schema(), theVertexIds),
                "vertex"
        );
    }

    private static String stripQuotes(String theLabel) {
        if ((null == theLabel) || (theLabel.length() < 2)) {
            return theLabel;
        }
        char aFirst = theLabel.charAt(0);
        char aLast = theLabel.charAt(theLabel.length() - 1);

        if ((aFirst == '"') && (aLast == '"')) {
            return theLabel.substring(1, theLabel.length() - 1);
        }
        return theLabel;
    }

    /**
     * Returns an iterator for all the edges from the given vertex
     * with any of the given labels in the given direction (if any).
     */
    public static  Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>>
    edges(final RDFVertexImpl theVertex,
          final RDFEdge.Direction theDirection,
          final String... theLabels) {

        switch (theDirection) {
            case IN:
                return inEdges(theVertex, theLabels);

            case OUT:
                return outEdges(theVertex, theLabels);

            default:
                return edges(theVertex, theLabels);
        }
    }


    /**
     * Returns an iterator for all the edges from the graph.
     */
    public static
    Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(RDFPropertyGraph<?, ?, ?, ?> theGraph)
            throws DrasatorException, QueryEvaluationException {
        return edgesWithProperties(theGraph, ImmutableSet.of());
    }

    /**
     * Returns an iterator for all the edges from the graph whose Resources are in the given set.
     * If the given set is empty, the method returns all of them.
     */
    public static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>>
    edges(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theEdgeIds)
      throws DrasatorException, QueryEvaluationException {
        return edgesWithProperties(theGraph, theEdgeIds);
    }

    /**
     * Returns an iterator for all the edges from the graph whose Resources are in the given set.
     */
    public static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>>
    edgesWithProperties(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theEdgeIds)
            throws DrasatorException, QueryEvaluationException {
        return evalEdgesQuery(
                theGraph,
                Queries.get().edgesWithProperties(theGraph.schema(), theEdgeIds)
        );
    }

    /**
     * Returns an iterator for all the incoming edges to the given vertex
     * with any of the given labels.
     */
    private static
    Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>>
    inEdges(RDFVertexImpl theVertex, String... theLabels) {

        RDFPropertyGraph<?, ?, ?, ?> aGraph = theVertex.getGraph();
        return evalEdgesQuery(
                aGraph,
                Queries.get().inEdgesWithProperties(theVertex, theLabels)
        );
    }


    /**
     * Returns an iterator for all the outgoing edges from the given vertex
     * with any of the given labels.
     */
    private static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>>
    outEdges(RDFVertexImpl theVertex, String... theLabels) {

        RDFPropertyGraph<?, ?, ?, ?> aGraph = theVertex.getGraph();
        return evalEdgesQuery(
                aGraph,
                Queries.get().outEdgesWithProperties(theVertex, theLabels)
        );
    }

    /**
     * Returns an iterator for all the edges (incoming and outgoing) from the
     * given vertex with any of the given labels.
     */
    private static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>>
    edges(RDFVertexImpl theVertex, String... theLabels) {

        RDFPropertyGraph<?, ?, ?, ?> aGraph = theVertex.getGraph();
        return evalEdgesQuery(
                aGraph,
                Queries.get().edgesWithProperties(theVertex, theLabels)
        );
    }

    /**
     * Small helper method that gets the value of the Variable with name <code>theVarName</code> and
     * strips any extra double quotes from it.
     *
     * @param theBinding The Sesame BindingSet
     * @param theVarName The name of the variable whose value is being requested
     * @return A string representing the value.
     */
    protected static String getLabelFromBinding(BindingSet theBinding, String theVarName) {

        String aLabel = theBinding.getValue(theVarName).toString();
        return stripQuotes(aLabel);
    }

    /**
     * Returns true if the given element has the given IRI property.
     *
     * @param theGraph    The PropertyGraph where to access the element
     * @param theSubject  The subject IRI of the element
     * @param theProperty The given IRI property
     * @return True if the element has the property with that IRI.
     */
    public static boolean hasProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                                      Resource theSubject,
                                      IRI theProperty) throws DrasatorException {

        return executeAsk(theGraph, Queries.get().query(
                "sparql.ask.property", theSubject.toString(), theProperty.toString()));
    }

    /**
     * Returns true if the given element has the given IRI property with the given object.
     *
     * @param theGraph    The {@link RDFPropertyGraph} where to access the element
     * @param theSubject  The subject IRI of the element
     * @param theProperty The predicate IRI property
     * @param theObject   The object of the given relationship
     * @return True if the element has the property with that IRI and object.
     */
    public static boolean hasTriple(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                                    Resource theSubject,
                                    IRI theProperty,
                                    Value theObject) throws DrasatorException {

        return executeAsk(theGraph, Queries.get().query(
                "sparql.ask.triple", theSubject.toString(), theProperty.toString(), theObject.toString()));
    }


    /**
     * Adds and synchronizes data elements, corresponding to the properties of the current element
     * with the data stored in Drasator.
     *
     * @param theResource  The {@link RDFElement} whose data properties will be added.
     * @param theDataProps The data properties
     * @throws DrasatorException
     */
    public static void addProperties(RDFElement<?> theResource,
                                     final Map<IRI, Literal> theDataProps)
            throws DrasatorException {

        Connection aConn = theResource.getGraph().getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        for (Map.Entry<IRI, Literal> aPropEntry : theDataProps.entrySet()) {
            aConn.add().statement(
                    theResource.getId(),
                    aPropEntry.getKey(),
                    aPropEntry.getValue(),
                    theResource.getGraph().getId()
            );
        }
    }

    public static void removeElement(RDFElement<?> theElement) throws DrasatorException {

        Connection aConn = theElement.getGraph().getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        aConn.remove().statements(theElement.getId(), null, null, theElement.getGraph().getId());
        removeLabel(theElement);
    }

    private static void removeLabel(RDFElement<?> theElement) throws DrasatorException {

        PropertyGraphSchema aSchema = theElement.getGraph().schema();

        Connection aConn = theElement.getGraph().getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        aConn.remove().statements(theElement.getId(),
                aSchema.label(),
                null,
                theElement.getGraph().getMetaGraph().getId());
    }

    public static void addVertex(RDFVertex<?, ?> theVertex) throws DrasatorException {
        addLabel(theVertex);
    }

    private static void addLabel(RDFElement<?> theElement) throws DrasatorException {

        checkArgument(!Strings.isNullOrEmpty(theElement.getLabel()), "the element's label must not be null or empty");

        PropertyGraphSchema aSchema = theElement.getGraph().schema();

        Connection aConn = theElement.getGraph().getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        aConn.add().statement(theElement.getId(),
                aSchema.label(),
                toLiteral(theElement.getLabel()),
                theElement.getGraph().getId());
    }

    public static void addVertexProperty(RDFVertexProperty<RDFProperty> theVertexProperty) throws DrasatorException {

        RDFPropertyGraph<?, ?, ?, ?> aGraph = theVertexProperty.getGraph();
        Connection aConn = aGraph.getProvider().connection();
        aConn.add().statement(
                theVertexProperty.vertex(),
                theVertexProperty.key(),
                theVertexProperty.value(),
                aGraph.getId()
        );
    }

    public static void addEdge(RDFEdge<?, ?> theEdge) throws DrasatorException {

        RDFPropertyGraph<?, ?, ?, ?> aGraph = theEdge.getGraph();
        Connection aConn = aGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        aConn.add().statement(
                theEdge.source().getId(),
                theEdge.predicateIri(),
                theEdge.destination().getId(),
                aGraph.getId()
        );
        addLabel(theEdge);
    }

    public static void addEdge(RDFEdge<?, ?> theEdge,
                               Map<IRI, Literal> theDataProps) throws DrasatorException {
        addEdge(theEdge);
        addProperties(theEdge, theDataProps);
    }

    public static void addProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                                   Resource theElementId,
                                   IRI thePropertyKey,
                                   Literal theValue) throws DrasatorException {

        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        aConn.add().statement(
                theElementId,
                thePropertyKey,
                theValue,
                theGraph.getId()
        );
    }

    public static Iterator<RDFVertexProperty<RDFProperty>>
    vertexProperties(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                     Resource theElementId)
            throws DrasatorException {

        final Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>>
                aVertexIter = verticesWithProperties(theGraph, Collections.singleton(theElementId));
        if (aVertexIter.hasNext()) {
            RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aVertex = aVertexIter.next();
            return aVertex.propertyIterator();
        }

        return Collections.emptyIterator();
    }

    public static Iterator<RDFVertexProperty<RDFProperty>>
    vertexProperties(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                     Resource theElementId,
                     Set<IRI> theKeys)
            throws DrasatorException {

        return Iterators.filter(
                vertexProperties(theGraph, theElementId),
                theVertexProperty -> theKeys.contains(theVertexProperty.key())
        );
    }

    public static Iterator<RDFProperty> properties(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                                                   Resource theResource) {
        Connection aConn = theGraph.getProvider().connection();
        PropertyGraphSchema aSchema = theGraph.schema();
        checkNotNull(aConn, "Connection to Drasator can't be null.");

        Function<BindingSet, RDFProperty> computeFn = theInBinding -> {
            IRI aProperty = (IRI) theInBinding.getValue("prop");
            Literal aValue = (Literal) theInBinding.getValue("val");
            SimpleRDFProperty aProp = SimpleRDFProperty.newInstance(aProperty, aValue);
            return aProp;
        };

        return new QueryResultIterator<RDFProperty>(aConn, () -> Queries.get().query(
                "sparql.all.properties", theResource.toString(), aSchema.label().toString()),
                () -> (IRI) theGraph.getId(),
                () -> new IRI[]{},
                computeFn);
    }


    /**
     * Returns the value of the given resource and property in the given
     * graph.
     *
     * @param theGraph    The property graph
     * @param theResource The RDF resource
     * @param theProp     The IRI of the given property
     * @return the value of the given resource and property in the given
     * graph.
     */
    public static RDFProperty
    property(RDFPropertyGraph<?, ?, ?, ?> theGraph,
             Resource theResource,
             IRI theProp)
            throws DrasatorException, QueryEvaluationException {

        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");

        BindingSetIterator aRes = (BindingSetIterator) executeSelect(aConn, Queries.get().query(
                "sparql.property", theResource.toString(), theProp.toString()),
                (IRI) theGraph.getId());
        try {
            if (aRes.hasNext()) {
                BindingSet aBindings = aRes.next();
                return SimpleRDFProperty.newInstance(theProp, (Literal) aBindings.getValue("val"));
            }
            return null;
        } finally {
            aRes.finish();
        }
    }

    /**
     * Returns the value associated as a vertex property with the given IRI.
     *
     * @param theGraph    The property graph
     * @param theResource The IRI of the vertex
     * @param theProp     The {@link IRI} of the given property
     * @return the value associated as a vertex property with the given IRI.
     */
    public static RDFVertexProperty<RDFProperty>
    vertexProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                   Resource theResource,
                   IRI theProp) throws DrasatorException, QueryEvaluationException {

        RDFProperty aProperty = property(theGraph, theResource, theProp);
        if (aProperty == null) {
            return null;
        }

        return RDFVertexPropertyImpl.newInstance(
                RDFVertexImpl.newInstance(theResource, theGraph),
                aProperty.key(),
                aProperty.value()
        );
    }

    public static Iterator<RDFProperty> properties(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                                                   Resource theElementId,
                                                   Set<IRI> theIRIProps) {

        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");

        return Iterators.filter(properties(theGraph, theElementId), theProperty -> theIRIProps.contains(theProperty.key()));
    }

    public static void removeProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                                      Resource theElementId,
                                      IRI theProperty) throws DrasatorException {

        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null.");
        aConn.remove().statements(theElementId, theProperty, null, theGraph.getId());
    }

    public static void removeProperty(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                                      Resource theElementId,
                                      IRI theKey,
                                      Literal theValue) throws DrasatorException {

        Connection aConn = theGraph.getProvider().connection();
        checkNotNull(aConn, "Connection to Drasator can't be null");
        aConn.remove().statements(theElementId, theKey, theValue, theGraph.getId());
    }

    /**
     * Returns the iterator by parsing the result of the executed full Vertices-Query
     *
     * @param theGraph           The {@link RDFPropertyGraph} being accessed.
     * @param theFullQuery       The full query string that should return vertices.
     * @param theTargetVertexVar The subject variable used for accessing the vertices.
     * @return the iterator by parsing the result of the executed full Vertices-Query
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>>
    evalVerticesQuery(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                      String theFullQuery,
                      String theTargetVertexVar) {

        Connection aConn = theGraph.getProvider().connection();

        LOGGER.debug(theFullQuery);
        checkNotNull(aConn, "Connection to Drasator can't be null");

        Iterator<BindingSet> aRawIterator = new BindingSetIterator(aConn, () -> theFullQuery,
                () -> (IRI) theGraph.getId(),
                () -> new IRI[]{(IRI) theGraph.getMetaGraph().getId()});

        return RDFVertexWithPropertiesIterator.getInstance(
                theGraph, aRawIterator,
                theTargetVertexVar, "label", "prop", "val");
    }

    /**
     * Returns the iterator by parsing the result of the executed full Edges-Query
     *
     * @param theGraph     The {@link RDFPropertyGraph} being accessed.
     * @param theFullQuery The full query string that should return edges.
     * @return the iterator by parsing the result of the executed full Edges-Query
     */
    public static Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>>
    evalEdgesQuery(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                   String theFullQuery) {

        Connection aConn = theGraph.getProvider().connection();

        LOGGER.debug(theFullQuery);
        checkNotNull(aConn, "Connection to Drasator can't be null");

        final Iterator<BindingSet> aRawIter =
                new BindingSetIterator(aConn, () -> theFullQuery,
                        () -> (IRI) theGraph.getId(),
                        () -> new IRI[]{(IRI) theGraph.getMetaGraph().getId()});

        return RDFEdgeWithPropertiesIterator.getInstance(theGraph, aRawIter, "id", "label", "src", "srcLabel",
                "predicate", "dest", "destLabel", "prop", "val");
    }


    /**
     * Returns a new vertex iterator if there are any vertices found after traversing from a given vertex. The way
     * to traverse is provided by the labels on edges.
     *
     * @param theGraph    The given {@link RDFPropertyGraph}
     * @param theElements The list of edge labels to be used for traversal. The ith element holds the
     *                    allowed labels for the ith edge.
     * @return A new vertex Iterator if there are any vetices found at the end.
     */
    public static Iterator<? extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>>
    multiHopWalk(RDFPropertyGraph<?, ?, ?, ?> theGraph,
                 final List<String[]> theElements,
                 Object theSrcVertexId) {

        checkState(theElements.size() > 0);

        // constructing variables ?vertex1,2,3,.... based on hop = index + 1
        // and ?prop0,1,2,.... / ?label0,1,2,.... based on index
        final String aVertexPrefix = "?vertex";
        final String aPropPrefix = "?prop";
        final String aLblPrefix = "?label";
        final String aEdgeIdPrefix = "?edgeId";

        int i = 1;  // hop counter

        final String aLabelIri = theGraph.schema().label().toString();
        StringBuilder sparqlPath = new StringBuilder();
        String srcVertex = "<" + theSrcVertexId + ">"; // this is the source vertex IRI
        String destVertex = ""; // this is the destination vertex
        String aPathElem;

        for (String[] aLabels : theElements) {
            String aPropVar = aPropPrefix + (i - 1); // start from ?prop0
            String aLabelVar = aLblPrefix + (i - 1); // start from ?label0
            destVertex = aVertexPrefix + i;
            final Set<String> aEdgeLabels = ImmutableSet.copyOf(aLabels);
            String aValuesEdgeLabels = Queries.get().values("sparql.values.string", aLabelVar, () -> aEdgeLabels);
            String aEdgeIdVar = aEdgeIdPrefix + i;
            aPathElem = Queries.get().query("sparql.traversal.vertexstep.elem", srcVertex,
                    aPropVar, destVertex, aLabelVar, aValuesEdgeLabels, aEdgeIdVar, aLabelIri);
            sparqlPath.append(aPathElem);

            srcVertex = destVertex;
            i++;
        }

        String aVertexQuery = Queries.get().query("sparql.traversal.vertexstep", destVertex, sparqlPath.toString(), aLabelIri);

        return evalVerticesQuery(theGraph, aVertexQuery, destVertex.substring(1)); // skipping '?' from ?vertex[i]
    }

    /**
     * Returns the number of vertices in the graph/filtered set
     *
     * @param theGraph  The graph being accessed.
     * @param theFilter an additional filter for the set of vertices.
     * @return the number of vertices in the graph/filtered set
     */
    public static long vertexCount(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theFilter)
            throws DrasatorException {

        String aVertexQuery = Queries.get().vertices(theGraph.schema(), theFilter);
        return count(theGraph, "?vertex", aVertexQuery);
    }

    /**
     * Returns the number of edges in the graph/filtered set
     *
     * @param theGraph  The graph being accessed.
     * @param theFilter an additional filter for the set of edges.
     * @return the number of edges in the graph/filtered set
     */
    public static long edgeCount(RDFPropertyGraph<?, ?, ?, ?> theGraph, Set<Resource> theFilter) {
        String anEdgeQuery = Queries.get().edges(theGraph.schema(), theFilter);
        return count(theGraph, "?id", anEdgeQuery);
    }

    /**
     * Returns the number of bindings for an executed query initialized earlier
     *
     * @param theGraph    The graph being accessed.
     * @param theCountVar The given variable, count of whose bindings has to be returned.
     * @param theSubquery The given SPARQL query.
     * @return the number of bindings for an executed query initialized earlier
     */
    public static long count(RDFPropertyGraph<?, ?, ?, ?> theGraph, String theCountVar, String theSubquery) {

        final String OUT_COUNT = "count";
        Connection aConn = theGraph.getProvider().connection();
        BindingSetIterator aBindings = new BindingSetIterator(aConn,
                () -> Queries.get().query("sparql.count", theCountVar, theSubquery),
                () -> (IRI) theGraph.getId(),
                () -> new IRI[]{(IRI) theGraph.getMetaGraph().getId()});

        try {
            try {
                if (aBindings.hasNext()) {
                    BindingSet aBindingSet = aBindings.next();
                    if (aBindingSet.hasBinding(OUT_COUNT)) {
                        return ((Literal) aBindingSet.getValue(OUT_COUNT)).longValue();
                    }
                }
                return 0;
            } finally {
                aBindings.finish();
            }
        } catch (Exception e) {
            propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException("Exception getting the number of Vertices", e);
        }
    }
}
