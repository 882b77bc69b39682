package com.selrobex.drasator.graphql;

/**
 * The public facing interface for managing {@link GraphQLSchemaManager}s
 *
 */
public interface GraphQLSchemaStore {

    /**
     * Get the {@link GraphQLSchemaManager} for the given database
     * @param theDatabaseName the database name of the database
     * @return the {@link GraphQLSchemaManager} for the given database
     */
    public GraphQLSchemaManager getSchemaManager(String theDatabaseName);

    /**
     * Remove the {@link GraphQLSchemaManager} for the given database.
     *
     * @param theDatabaseName the database name of the database
     */
    public void dropSchemaManager(String theDatabaseName);

}
