/*
 * Builds a fixed table of OpenAPI request bodies, keyed by string in REQUEST_BODY_MAP. Most
 * entries are JSON bodies whose schema SwaggerUtils looks up under the same string as the map key.
 * The RDF entries share prebuilt multi-format Content objects.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.parameters.RequestBody;

import java.util.Map;

public class RequestBodies {

    /**
     * Each constant is the map key and, for the JSON and GraphQL entries, also the schema or
     * example name handed to SwaggerUtils, so changing a value changes both lookups.
     */
    public static final String ROLENAME = "ROLENAME";
    public static final String DB_OFFLINE_ONLINE = "DB_OFFLINE_ONLINE";
    public static final String PERMISSION = "PERMISSION";
    public static final String DATA_SOURCE_CREATE = "DATA_SOURCE_CREATE";
    public static final String DATA_SOURCE_UPDATE = "DATA_SOURCE_UPDATE";
    public static final String DATA_SOURCE_QUERY = "DATA_SOURCE_QUERY";
    public static final String DATA_SOURCE_OPTIONS = "DATA_SOURCE_OPTIONS";
    public static final String VIRTUAL_GRAPH_CREATE = "VIRTUAL_GRAPH_CREATE";
    public static final String VIRTUAL_GRAPH_UPDATE = "VIRTUAL_GRAPH_UPDATE";
    public static final String DATA_SOURCE_REFRESH_TABLE = "DATA_SOURCE_REFRESH_TABLE";

    public static final String GRAPHQL_SCHEMA = "GRAPHQL_SCHEMA";

    public static final String ICV_CONSTRAINT = "ICV_CONSTRAINT";

    public static final String RDF_REQUIRED = "RDF_REQUIRED";

    public static final String NAMED_GRAPH = "NAMED_GRAPH";

    public static final String STORED_QUERY = "STORED_QUERY";

    /**
     * These Content fields must stay declared above REQUEST_BODY_MAP because static initializers
     * run in source order; if the map were built first, it would read them while still null.
     * GENERIC_RDF_CONTENT is one object used by both RDF_REQUIRED and NAMED_GRAPH.
     */
    private static final Content GENERIC_RDF_CONTENT
        = SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE", "GENERIC_TRIG", "GENERIC_RDFXML", "GENERIC_NTRIPLES",
        "GENERIC_NQUADS", "GENERIC_JSONLD");
    /**
     * The name ICV_CONSTRAINT_TTL fills four of the six positions; only the third and sixth
     * arguments differ.
     */
    private static final Content ICV_CONSTRAINT_CONTENT
        = SwaggerUtils.rdfExampleWithJsonExample("ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_RDFXML",
        "ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_JSONLD");

    /**
     * Takes five names, one fewer than the other two builders, and repeats the same name in its
     * last two positions.
     */
    private static final Content STORED_QUERY_CONTENT
        = SwaggerUtils.rdfExampleWithNoJsonExample("STORED_QUERY_TURTLE", "STORED_QUERY_TRIG", "STORED_QUERY_RDFXML",
        "STORED_QUERY_NTRIPLESQUADS", "STORED_QUERY_NTRIPLESQUADS");

    /**
     * Only the last four entries mark the body required(true). The helper-built JSON and GraphQL
     * bodies leave required unset, and RDF_REQUIRED has no description.
     */
    public static final Map<String, RequestBody> REQUEST_BODY_MAP = ImmutableMap.<String, RequestBody>builder()
        .put(ROLENAME, requestBodyWithJsonSchema(ROLENAME))
        .put(DB_OFFLINE_ONLINE, requestBodyWithJsonSchema(DB_OFFLINE_ONLINE))
        .put(PERMISSION, requestBodyWithJsonSchema(PERMISSION))
        .put(DATA_SOURCE_OPTIONS, requestBodyWithJsonSchema(DATA_SOURCE_OPTIONS))
        .put(DATA_SOURCE_CREATE, requestBodyWithJsonSchema(DATA_SOURCE_CREATE))
        .put(DATA_SOURCE_UPDATE, requestBodyWithJsonSchema(DATA_SOURCE_UPDATE))
        .put(DATA_SOURCE_QUERY, requestBodyWithJsonSchema(DATA_SOURCE_QUERY))
        .put(DATA_SOURCE_REFRESH_TABLE, requestBodyWithJsonSchema(DATA_SOURCE_REFRESH_TABLE))
        .put(VIRTUAL_GRAPH_CREATE, requestBodyWithJsonSchema(VIRTUAL_GRAPH_CREATE))
        .put(VIRTUAL_GRAPH_UPDATE, requestBodyWithJsonSchema(VIRTUAL_GRAPH_UPDATE))
        .put(GRAPHQL_SCHEMA, requestBodyWithExample("application/graphql", GRAPHQL_SCHEMA))
        .put(ICV_CONSTRAINT, new RequestBody().required(true)
            .description("The ICV constraint(s)").content(ICV_CONSTRAINT_CONTENT))
        .put(RDF_REQUIRED, new RequestBody().required(true)
            .content(GENERIC_RDF_CONTENT))
        .put(NAMED_GRAPH, new RequestBody().required(true)
            .description("RDF serialization of the named graph").content(GENERIC_RDF_CONTENT))
        .put(STORED_QUERY, new RequestBody().required(true)
            .description("RDF serialization of the stored query")
            .content(STORED_QUERY_CONTENT))
        .build();

    /**
     * Puts SwaggerUtils' schema for theSchema under the single media type application/json, with
     * no description and required unset.
     */
    private static RequestBody requestBodyWithJsonSchema(String theSchema) {
        return new RequestBody().content(new Content()
            .addMediaType("application/json", SwaggerUtils.mediaTypeWithSchema(theSchema)));
    }

    /**
     * Same shape as the JSON helper, but for any media type and with a named example instead of a
     * schema; the application/graphql body uses it.
     */
    private static RequestBody requestBodyWithExample(String theMediaType, String theExample) {
        return new RequestBody().content(new Content()
            .addMediaType(theMediaType, SwaggerUtils.mediaTypeWithExample(theExample)));
    }
}
