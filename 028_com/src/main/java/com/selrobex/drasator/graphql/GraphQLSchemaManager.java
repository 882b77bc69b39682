package com.selrobex.drasator.graphql;

import com.selrobex.drasator.DrasatorException;

import graphql.schema.GraphQLSchema;

/**
 * Stores GraphQL schemas
 *
 */
public interface GraphQLSchemaManager {

    /**
     * The name for a default schema
     */
    String DEFAULT_SCHEMA = "default";

    /**
     * Get a schema with the given id
     */
    GraphQLSchema getSchema(String id) throws DrasatorException;

    /**
     * @return the names of all available schemas
     */
    Iterable<String> getSchemas() throws DrasatorException;

    /**
     * Add a new schema with the given id
     */
    void addSchema(String id, GraphQLSchema schema) throws DrasatorException;

    /**
     * Modify/update a schema with the given id
     */
    void updateSchema(String id, GraphQLSchema schema) throws DrasatorException;

    /**
     * Remove a schema with the given id
     */
    void removeSchema(String id) throws DrasatorException;

    /**
     * Remove all stored schemas
     */
    void clearSchemas() throws DrasatorException;
}
