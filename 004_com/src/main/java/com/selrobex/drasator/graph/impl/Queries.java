package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Resource;
import com.selrobex.common.rdf.query.SPARQLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Facility for querying query templates stored as resources.
 *
 */
public final class Queries {

    /**
     * Eager singleton. An IOException while reading queries.properties is rethrown unchecked when
     * the class is first initialised.
     */
    private static final Queries INSTANCE = new Queries();

    private final PropertyResourceBundle mProperties;

    private Queries() {
        try (InputStream aStream = getClass().getResourceAsStream("queries.properties")) {
            mProperties = new PropertyResourceBundle(aStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Singleton instance.
     */
    public static Queries get() {
        return INSTANCE;
    }

    /**
     * Loads a query template from a resource file with format specific string parameters.
     *
     * @param queryKey  key of the query template
     * @param theParams Query-specific parameters. If not provided, queries must be without parameters.
     */
    public String query(String queryKey, String... theParams) {
        // The templates use MessageFormat placeholders. For example, "{0} {1}" with only "a" gives
        // "a {1}", because a missing argument is left as literal text. A key that is not in the
        // file throws MissingResourceException.
        return MessageFormat.format(mProperties.getString(queryKey), (Object[]) theParams);
    }

    /**
     * Constructs a SPARQL query to retrieve vertices when the given schema and vertex IRIs.
     * If vertexIRIs are not given, then just retrieve all vertices by a tag.
     *
     * @param theSchema    graph schema
     * @param theVertexIds (optional)
     */
    public String vertices(PropertyGraphSchema theSchema, Set<Resource> theVertexIds) {
        // The set must not be null, because values calls the supplier at once. An empty set gives
        // an empty values string, which is the unrestricted case.
        final String aValues = values("sparql.values.iri", "?vertex", () ->
            theVertexIds.stream().map(Object::toString).collect(Collectors.toList())
        );
        return query("sparql.vertices", theSchema.label().toString(), aValues);
    }

    /**
     * Constructs a SPARQL query to retrieve edges when the given schema and edge IRIs.
     * If edgeIds are not given, then just retrieve all edges by a tag.
     *
     * @param theSchema  graph schema
     * @param theEdgeIds (optional)
     */
    public String edges(PropertyGraphSchema theSchema, Set<Resource> theEdgeIds) {
        final String aValues = values("sparql.values.iri", "?id", () ->
            theEdgeIds.stream().map(Object::toString).collect(Collectors.toList())
        );
        // The empty second argument fills the slot that inEdges and outEdges use for their
        // direction binding.
        return query("sparql.edges", theSchema.label().toString(), "", aValues);
    }

    /**
     * Returns query for all incoming edges to the given vertex.
     *
     * @param theVertex
     * @param theLabels Edge labels
     */
    public String inEdges(RDFVertex<?, ?> theVertex, String... theLabels) {
        // If no labels are given, the values string is empty and no label restriction is added.
        final String aValues = values("sparql.values.string", "?label", () ->
            Arrays.stream(theLabels).map(SPARQLUtil::escapeString).collect(Collectors.toList())
        );
        // This direction binding goes into the second slot of sparql.edges, which edges(schema,
        // ids) leaves empty.
        final String aInBinding = query("sparql.in.edges.bind", theVertex.getId().toString()); // labels are optional
        return query("sparql.edges", theVertex.getGraph().schema().label().toString(), aInBinding, aValues);
    }

    /**
     * Returns query for all outgoing edges to the given vertex.
     *
     * @param theVertex
     * @param theLabels Edge labels
     */
    public String outEdges(RDFVertex<?, ?> theVertex, String... theLabels) {
        final String aValues = values("sparql.values.string", "?label", () ->
            Arrays.stream(theLabels).map(SPARQLUtil::escapeString).collect(Collectors.toList())
        );
        final String aOutBinding = query("sparql.out.edges.bind", theVertex.getId().toString()); // labels are optional
        return query("sparql.edges", theVertex.getGraph().schema().label().toString(), aOutBinding, aValues);
    }

    /**
     * Returns query for all edges related to the given vertex.
     *
     * @param theVertex
     * @param theLabels Edge labels
     */
    public String edges(RDFVertex<?, ?> theVertex, String... theLabels) {
        final String aValues = values("sparql.values.string", "?label", () ->
            Arrays.stream(theLabels).map(SPARQLUtil::escapeString).collect(Collectors.toList())
        );
        // Both directions use a separate template that takes the vertex id directly instead of a
        // direction binding.
        return query("sparql.edges.both", theVertex.getGraph().schema().label().toString(), theVertex.getId().toString(), aValues);
    }

    /**
     * Wraps the given subquery to retrieve properties for the given graph entities.
     */
    public String properties(PropertyGraphSchema theSchema, String theSubQuery, String theVar, String theValuesStr) {
        return query("sparql.properties", theSubQuery, theVar, theSchema.label().toString(), theValuesStr);
    }

    /**
     * Retrieves all vertices for the given graph with their properties.
     */
    public String verticesWithPropertiesQuery(PropertyGraphSchema theSchema, Set<Resource> theVertexIds) {
        // An empty values string is passed to the properties wrapper, so only the subquery limits
        // the results.
        return properties(theSchema, vertices(theSchema, theVertexIds), "?vertex", "");
    }

    /**
     * Edges with their properties for a graph with the given IRIs.
     *
     * @param theSchema
     * @param theEdgeIds (optional)
     */
    public String edgesWithProperties(PropertyGraphSchema theSchema, Set<Resource> theEdgeIds) {
        return properties(theSchema, edges(theSchema, theEdgeIds), "?id", "");
    }

    /**
     * Incoming edges of the given vertex with their properties.
     *
     * @param theVertex
     * @param theLabels Edge types
     */
    public String inEdgesWithProperties(RDFVertex<?, ?> theVertex, String... theLabels) {
        return properties(theVertex.getGraph().schema(), inEdges(theVertex, theLabels), "?id", "");
    }

    /**
     * Outgoing edges of the given vertex with their properties.
     *
     * @param theVertex
     * @param theLabels Edge types
     */
    public String outEdgesWithProperties(RDFVertex<?, ?> theVertex, String... theLabels) {
        return properties(theVertex.getGraph().schema(), outEdges(theVertex, theLabels), "?id", "");
    }

    /**
     * Edges (incoming and outgoing) of the given vertex with their properties. No direction dependency.
     *
     * @param theVertex
     * @param theLabels Edge types
     */
    public String edgesWithProperties(RDFVertex<?, ?> theVertex, String... theLabels) {
        return properties(theVertex.getGraph().schema(), edges(theVertex, theLabels), "?id", "");
    }

    /**
     * Constructs an sparql value expression for a list of values.
     *
     * @param theValueElemQuery sparql expression for a single element
     * @param theValueVar       sparql variable for a list of values
     * @param theValueSupplier  supplier of the values
     */
    public String values(String theValueElemQuery, String theValueVar, Supplier<Iterable<String>> theValueSupplier) {
        // Duplicates are dropped and the first-seen order is kept; a null element would make
        // ImmutableSet throw. For example, ["a","b","a"] becomes two terms, the element template
        // applied to a and to b, joined by one space.
        final Set<String> aValueSet = ImmutableSet.<String>builder().addAll(theValueSupplier.get()).build();
        final String aStrValues;
        if (aValueSet.size() > 0) {
            final Iterable<String> iriTerms = aValueSet.stream().map(input -> query(theValueElemQuery, input)).collect(Collectors.toList());
            aStrValues = Joiner.on(" ").join(iriTerms);
        } else {
            aStrValues = "";
        }
        // An empty string means no VALUES clause at all, so callers can always splice the result
        // into a template.
        return !Strings.isNullOrEmpty(aStrValues) ? query("sparql.values", theValueVar, aStrValues) : "";
    }
}
