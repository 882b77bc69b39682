package com.selrobex.drasator.protocols.http.graphql.shared;

/**
 * Collection of constants for the GraphQL HTTP Server plugin
 *
 */
public interface GraphQLHttpConstants {

    /**
     * GraphQL MIME Content-type
     */
    String MIME_GRAPHQL = "application/graphql";

    /**
     * GraphQL Path
     */
    String PATH_GRAPHQL = "graphql";

    /**
     * Schemas Path
     */
    String PATH_SCHEMAS = "schemas";

    /**
     * 'schema' query variable
     */
    String VAR_SCHEMA = "@schema";

    /**
     * 'explain' HTTP GET Query flag
     */
    String VAR_EXPLAIN = "@explain";

    /**
     * 'explainAsJson' HTTP GET Query flag
     */
    String VAR_EXPLAIN_JSON = "@explainAsJson";

    /**
     * 'reasoning' HTTP GET Query flag
     */
    String VAR_REASONING = "@reasoning";

    /**
     * Schema JSON key
     */
    String SCHEMA = "schema";

    /**
     * Schemas JSON key
     */
    String SCHEMAS = "schemas";
}
