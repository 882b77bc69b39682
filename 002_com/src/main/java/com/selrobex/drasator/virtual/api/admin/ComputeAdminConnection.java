package com.selrobex.drasator.virtual.api.admin;

import java.util.Properties;

import javax.annotation.Nullable;

import com.selrobex.drasator.api.admin.AdminConnection;

/**
 * Imports of virtual graphs and files into a database that run on an external compute cluster (e.g. Databricks)
 * instead of on the server.
 */
public interface ComputeAdminConnection extends AdminConnection {

    /**
     * Materializes the virtual graph given by the data source and mappings into the database, on the given compute
     * source; rows are split among workers by the partition column.
     */
    void importGraph(String theDatabase, @Nullable String theDataSource, Properties theProps, String theMappings,
                     String theNamedGraph, String thePartitionColumn, String theComputeSource, boolean theRemoveAll);

    /**
     * Imports a delimited or JSON file into the database through the mappings, on the given compute source.
     */
    void importFile(String theDatabase, String theMappings, Properties theProps, String theNamedGraph, String theInputFile,
                    VirtualGraphAdminConnection.InputFileType theFileType, String theComputeSource);
}
