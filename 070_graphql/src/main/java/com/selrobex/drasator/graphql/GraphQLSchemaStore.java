package com.selrobex.drasator.graphql;

/**
 * Stores GraphQL schemas.
 * The term "Schema Manager" is used to indicate that this store does more than simply store schemas, but can apply them to databases, which may be changing over time.
 */
public interface GraphQLSchemaStore {
    /**
     * Fetch, or more likely, create and apply a schema manager for the given database
     */
    GraphQLSchemaManager getSchemaManager(String database);
    void dropSchemaManager(String database);
    void clearSchemaManager(String database);
    /**
     * Takes no database name, so it applies to the whole store rather than to one database.
     */
    void clearCaches();
}
