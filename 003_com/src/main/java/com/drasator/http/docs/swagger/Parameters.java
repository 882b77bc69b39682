/*
 * Defines a fixed catalogue of OpenAPI parameter descriptions, built once when the class loads and
 * looked up by string key in PARAMETER_MAP. Most keys equal the parameter's own wire name. The
 * NAME_* constants give distinct keys to several path parameters that share one wire name, so each
 * can keep its own description. Responses.PARAMETER_404S uses some of the same keys ("db", "txid",
 * "user", "role", "schema") to pair a parameter with its not-found response.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.PathParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.Map;

/**
 * Holds only static constants; nothing here is computed per request and there is no instance
 * state.
 */
public class Parameters {

    /**
     * Each NAME_* value is only a map key, not the name sent on the wire. Ten of these entries are
     * path parameters all named "name", and NAME_SCHEMA is the exception. Distinct keys let
     * parameters that share the wire name "name" sit in one map with different descriptions.
     */
    public static final String NAME_FUNCTION = "name_function";
    public static final String NAME_QUERY = "name_query";
    public static final String NAME_STORED_QUERY = "name_stored_query";
    public static final String NAME_PROCESS = "name_process";
    public static final String NAME_DOC = "name_doc";
    public static final String NAME_DS = "name_ds";
    public static final String NAME_VG = "name_vg";
    /**
     * The NAME_SCHEMA entry is a path parameter with wire name "schema", while the plain key
     * "schema" holds a query parameter with that same wire name. Choose the key by where the value
     * travels, path or query string.
     */
    public static final String NAME_SCHEMA = "name_schema";
    public static final String NAME_CACHE = "name_cache";
    public static final String NAME_CACHE_TARGET = "name_cache_target";
    public static final String NAME_CACHE_DATASET = "name_cache_dataset";


    /**
     * ImmutableMap.Builder rejects duplicate keys when build() runs, so adding an entry under an
     * existing key makes class initialization throw rather than overwrite. Iteration follows
     * insertion order. The map cannot change, but the Parameter objects in it are ordinary mutable
     * swagger models, so setting a field on one changes it for every later lookup. Only "query"
     * and "update" set required(true), and only "graph-uri" sets it false; the other query
     * parameters leave it unset.
     */
    public static final Map<String, Parameter> PARAMETER_MAP = ImmutableMap.<String, Parameter>builder()
        .put("db", new PathParameter()
            .name("db")
            .description("Database name")
            .schema(Schemas.STRING)
            .example("myDb"))
        .put("txid", new PathParameter()
            .name("txid")
            .description("Transaction ID")
            .schema(Schemas.UUID))
        .put("graph-uri", new QueryParameter()
            .name("graph-uri")
            .description("Named Graph / Context")
            .schema(Schemas.URI)
            .required(false)
            .example("https://data.example/graphs/myGraph"))
        .put("reasoning", new QueryParameter()
            .name("reasoning")
            .description("Enable Reasoning")
            .schema(Schemas.BOOLEAN))
        .put("query", new QueryParameter()
            .name("query")
            .description("Query to run")
            .required(true)
            .schema(Schemas.STRING))
        .put("profile", new QueryParameter()
            .name("profile")
            .description("Run query profiler")
            .schema(Schemas.BOOLEAN))
        .put("verbose", new QueryParameter()
            .name("verbose")
            .description("Verbose output")
            .schema(Schemas.BOOLEAN))
        .put("update", new QueryParameter()
            .name("update")
            .description("Update query to run (required only if 'query' is not present)")
            .required(true)
            .schema(Schemas.STRING))
        .put("baseURI", new QueryParameter()
            .name("baseURI")
            .description("Base URI against which to resolve relative URIs")
            .schema(Schemas.STRING)
            .example("tag:drasator:api:"))
        .put("timeout", new QueryParameter()
            .name("timeout")
            .description("The number of ms after which the query should timeout")
            .schema(Schemas.INTEGER))
        .put("limit", new QueryParameter()
            .name("limit")
            .description("The maximum number of results to return")
            .schema(Schemas.INTEGER))
        .put("offset", new QueryParameter()
            .name("offset")
            .description("How far into the result set to offset")
            .schema(Schemas.INTEGER))
        .put("user", new PathParameter()
            .name("user")
            .description("Username")
            .schema(Schemas.STRING))
        .put("role", new PathParameter()
            .name("role")
            .description("Role name")
            .schema(Schemas.STRING))
        .put(NAME_FUNCTION, new PathParameter()
            .name("name")
            .description("The name of the stored function")
            .schema(Schemas.STRING))
        .put(NAME_QUERY, new PathParameter()
            .name("name")
            .description("The name of the query")
            .schema(Schemas.STRING))
        .put(NAME_STORED_QUERY, new PathParameter()
            .name("name")
            .description("The name of the stored query")
            .schema(Schemas.STRING))
        .put(NAME_PROCESS, new PathParameter()
            .name("name")
            .description("The name of the process")
            .schema(Schemas.STRING))
        .put(NAME_DOC, new PathParameter()
            .name("name")
            .description("The name of the document")
            .schema(Schemas.STRING))
        .put(NAME_DS, new PathParameter()
            .name("name")
            .description("The name of the data source")
            .schema(Schemas.STRING))
        .put(NAME_VG, new PathParameter()
            .name("name")
            .description("The name of the virtual graph")
            .schema(Schemas.STRING))
        .put(NAME_SCHEMA, new PathParameter()
            .name("schema")
            .description("The name of the schema")
            .schema(Schemas.STRING))
        .put(NAME_CACHE, new PathParameter()
            .name("name")
            .description("The name of the cache")
            .schema(Schemas.STRING))
        .put(NAME_CACHE_TARGET, new PathParameter()
            .name("name")
            .description("The name of the cache target")
            .schema(Schemas.STRING))
        .put(NAME_CACHE_DATASET, new PathParameter()
            .name("name")
            .description("The name of the cache dataset")
            .schema(Schemas.STRING))
        .put("schema", new QueryParameter()
            .name("schema")
            .description("The name of the schema")
            .schema(Schemas.STRING))
        .put("useNamespaces", new QueryParameter()
            .name("useNamespaces")
            .description("Request query results with namespace substitution/prefix lines")
            .schema(Schemas.BOOLEAN))
        .put("default-graph-uri", new QueryParameter()
            .name("default-graph-uri")
            .description("URI(s) to be used as the default graph (equivalent to FROM)")
            .schema(Schemas.URI))
        .put("named-graph-uri", new QueryParameter()
            .name("named-graph-uri")
            .description("URI(s) to be used as named graphs (equivalent to FROM NAMED)")
            .schema(Schemas.URI))
        .put("using-graph-uri", new QueryParameter()
            .name("using-graph-uri")
            .description("URI(s) to be used as the default graph (equivalent to USING)")
            .schema(Schemas.URI))
        .put("using-named-graph-uri", new QueryParameter()
            .name("using-named-graph-uri")
            .description("URI(s) to be used as named graphs (equivalent to USING NAMED)")
            .schema(Schemas.URI))
        .put("insert-graph-uri", new QueryParameter()
            .name("insert-graph-uri")
            .description("URI of the graph to be inserted into")
            .schema(Schemas.URI))
        .put("remove-graph-uri", new QueryParameter()
            .name("remove-graph-uri")
            .description("URI of the graph to be removed from")
            .schema(Schemas.URI))
        .put("standbyid", new PathParameter()
            .name("standbyid")
            .description("The UUID of the standby node")
            .schema(Schemas.UUID))
        .build();

}
