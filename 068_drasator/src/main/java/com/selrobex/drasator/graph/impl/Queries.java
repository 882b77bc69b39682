/*
 * Builds SPARQL query strings from templates in a queries.properties resource and fills their
 * numbered placeholders with MessageFormat. Vertex and edge queries get an optional VALUES block
 * from values(), which formats each distinct id or escaped label through an element template and
 * joins the results. The WithProperties methods then embed a vertex or edge query as a subquery
 * inside the properties template. The single enum instance loads the templates once, when the enum
 * is first used.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.openrdf.model.Resource;

/**
 * A simple facility to bootstrap Sparql queries from a text resource based on key-value
 * mapping.
 * <p>
 * Apart from the simple queries, provides utility methods to inline values of a specific
 * query.
 * <p>
 * Inlining values is convenient when defining complex queries to retrieve subgraphs for
 * iteration.
 */
public enum Queries {
    INSTANCE;

    /**
     * Loaded once by the constructor and only read afterwards.
     */
    PropertyResourceBundle mProperties;

    Queries() {
        try {
            // The resource is resolved relative to this class's package. A missing file or a read
            // error is rethrown unchecked, which makes initialisation of the enum fail.
            mProperties = new PropertyResourceBundle(this.getClass().getResourceAsStream("queries.properties"));
        }
        catch (Exception e) {
            Throwables.propagate(e);
        }
    }
    public static Queries get() {
        return INSTANCE;
    }

    public String query(String queryKey, String ...theParams) {
        // Placeholders {0}, {1} and so on take the params in order, and an unknown key throws
        // MissingResourceException. MessageFormat treats single quotes in a template as quoting
        // characters.
        return MessageFormat.format(mProperties.getString(queryKey), theParams);
    }

    public String vertices(PropertyGraphSchema theSchema, Set<Resource> theVertexIds) {
        // Ids become VALUES terms through their toString; with an empty set, the values slot
        // receives an empty string.
        String aValues = values("sparql.values.iri", "?vertex", ()-> theVertexIds.stream().map(Object::toString).collect(Collectors.toList()));
        return query("sparql.vertices", theSchema.label().toString(), aValues);
    }

    public String edges(PropertyGraphSchema theSchema, Set<Resource> theEdgeIds) {
        String aValues = values("sparql.values.iri", "?id", ()-> theEdgeIds.stream().map(Object::toString).collect(Collectors.toList()));
        // The empty second argument fills the template's direction-binding slot, which inEdges and
        // outEdges fill with a vertex binding instead.
        return query("sparql.edges", theSchema.label().toString(), "", aValues);
    }

    public String inEdges(RDFVertex<?, ?> theVertex, String ...theLabels) {
        // Labels are escaped before they are placed in string terms, so the label a"b becomes
        // a\"b.
        String aValues =values("sparql.values.string", "?label", ()-> Arrays.stream(theLabels).map(Queries::escapeLiteral).collect(Collectors.toList()));
        String aInBinding = query("sparql.in.edges.bind", theVertex.getId().toString());
        return query("sparql.edges", theVertex.getGraph().schema().label().toString(), aInBinding, aValues);
    }

    public String outEdges(RDFVertex<?, ?> theVertex, String ...theLabels) {
        String aValues =values("sparql.values.string", "?label", ()-> Arrays.stream(theLabels).map(Queries::escapeLiteral).collect(Collectors.toList()));
        String aOutBinding = query("sparql.out.edges.bind", theVertex.getId().toString());
        return query("sparql.edges", theVertex.getGraph().schema().label().toString(), aOutBinding, aValues);
    }

    public String edges(RDFVertex<?, ?> theVertex, String ...theLabels) {
        String aValues =values("sparql.values.string", "?label", ()-> Arrays.stream(theLabels).map(Queries::escapeLiteral).collect(Collectors.toList()));
        // Uses a separate template that takes the vertex id directly instead of an in or out
        // binding.
        return query("sparql.edges.both", theVertex.getGraph().schema().label().toString(), theVertex.getId().toString(), aValues);
        }

    public String properties(PropertyGraphSchema theSchema, String theSubQuery, String theVar, String theValuesStr) {
        // The argument order fixes the placeholders: {0} is the subquery, {1} the variable joining
        // rows to properties, {2} the label IRI and {3} the extra values.
        return query("sparql.properties",theSubQuery, theVar, theSchema.label().toString(), theValuesStr);
    }
    public String verticesWithPropertiesQuery(PropertyGraphSchema theSchema, Set<Resource> theVertexIds) {
        // Properties are joined on ?vertex, the same variable that the vertex VALUES block binds.
        return properties(theSchema, vertices(theSchema, theVertexIds), "?vertex", "");
    }

    public String edgesWithProperties(PropertyGraphSchema theSchema, Set<Resource> theEdgeIds) {
        // Edge queries join on ?id, which matches the edge VALUES variable.
        return properties(theSchema, edges(theSchema, theEdgeIds), "?id", "");
    }
    public String inEdgesWithProperties(RDFVertex<?, ?> theVertex, String ...theLabels) {
        return properties(theVertex.getGraph().schema(), inEdges(theVertex, theLabels), "?id", "");
    }

    public String outEdgesWithProperties(RDFVertex<?, ?> theVertex, String ...theLabels) {
        return properties(theVertex.getGraph().schema(), outEdges(theVertex, theLabels), "?id", "");
    }

    public String edgesWithProperties(RDFVertex<?, ?> theVertex, String ...theLabels) {
        return properties(theVertex.getGraph().schema(), edges(theVertex, theLabels), "?id", "");
    }

    public String values(String theValueElemQuery, String theValueVar, Supplier<Iterable<String>> theValueSupplier) {
        String aStrValues;
        // The set removes duplicates and keeps first-seen order, so ids a, b, a give two terms in
        // that order; a null element throws NullPointerException.
        Set<String> aValueSet = ImmutableSet.<String>builder().addAll(theValueSupplier.get()).build();
        if (aValueSet.size() > 0) {
            Iterable<String> iriTerms = aValueSet.stream().map(input -> Queries.this.query(theValueElemQuery, input )).collect(Collectors.toList());
            aStrValues = Joiner.on(" ").join(iriTerms);
        }
        else {
            aStrValues = "";
        }
        // An empty input gives an empty string rather than an empty VALUES block.
        return !Strings.isNullOrEmpty(aStrValues) ?  query("sparql.values", theValueVar,  aStrValues) : "";
    }

    private static String escapeLiteral(String theValue) {
        StringBuilder aBuilder = new StringBuilder();
        // Backslash is escaped as well, so an existing backslash cannot combine with the character
        // after it; all other characters pass through unchanged.
        for (char c : theValue.toCharArray()) {
            switch (c) {
                case '\\': aBuilder.append("\\\\"); break;
                case '"': aBuilder.append("\\\""); break;
                case '\'': aBuilder.append("\\'"); break;
                case '\n': aBuilder.append("\\n"); break;
                case '\r': aBuilder.append("\\r"); break;
                default: aBuilder.append(c);
            }
        }
        return aBuilder.toString();
    }
}
