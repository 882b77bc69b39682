package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.common.annotations.Beta;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Admin operations for virtual graphs and their data sources.
 */
public interface VirtualGraphAdminConnection extends AdminConnection {

    /**
     * Both wildcard constants share the string "*" but are kept as separate names.
     */
    String ALL_NAMED_GRAPHS = "*";
    String ALL_DBS = "*";

    /**
     * Format of the input given to importFile.
     */
    enum InputFileType {
        JSON,
        DELIMITED
    }

    Collection<VirtualGraphInfo> getVirtualGraphInfos();

    /**
     * Return the {@link VirtualGraph} with the given name.
     */
    @Deprecated
    VirtualGraph getGraph(String theName);

    /**
     * Return the virtual graph info with the given name.
     */
    VirtualGraphInfo getVirtualGraphInfo(String theName);

    /**
     * Return the virtual graph info with the given name.  If no virtual graph exists with the
     * given name, returns null.
     */
    VirtualGraphInfo getVirtualGraphInfoOrNull(String theName);

    /**
     * Return the virtual graph options.
     */
    Properties getOptions(String theName);

    /**
     * Return the virtual graph r2rml mappings.
     */
    default String getMappings(final String theVGName) {
        // Same as getMappingsString with the media type "R2RML".
        return getMappingsString(theVGName, "R2RML");
    }

    /**
     * Return the virtual graph mappings in the given syntax.
     */
    String getMappingsString(String theVGName, String theMediaType);

    /**
     * Remove the virtual graph.
     */
    boolean removeGraph(String theName);

    /**
     * Change the vg (already existing) to be online
     */
    void onlineGraph(final String theName);

    /**
     * Add a virtual graph to Drasator using the native mappings syntax
     */
    default void addGraph(String theName, Properties theOptions, Iterable<Statement> theMappings) {
        // The short form passes "*" as the data source, the same literal used by ALL_DBS.
        addGraph(theName, "*", theOptions, theMappings);
    }

    /**
     * Overloads are chosen by the type of the mappings argument; a bare null literal there does
     * not compile because the Iterable and String forms are ambiguous.
     */
    void addGraph(String theName, String theDataSource, Properties theOptions, Iterable<Statement> theMappings);

    void addGraph(String theName, String theDataSource, String theDatabase, Properties theOptions, Iterable<Statement> theMappings);

    /**
     * Add a virtual graph to Drasator using the R2RML mappings syntax
     */
    default void addGraph(String theName, Properties theOptions, String theMappings) {
        // Forwards to the deprecated four-argument R2RML overload, so implementations must keep
        // that overload working.
        addGraph(theName, "*", theOptions, theMappings);
    }

    /**
     * Add a virtual graph to Drasator using the R2RML mappings syntax
     */
    @Deprecated
    void addGraph(String theName, String theDataSource, Properties theOptions, String theMappings);

    default void addGraph(String theName, String theDataSource, String theDatabase, Properties theOptions, String theMappings){
        // Adds no required entities: passes null to the deprecated six-argument overload, which
        // accepts it as @Nullable.
        addGraph(theName, theDataSource, null, theDatabase, theOptions, theMappings);
    }

    /**
     * Add a virtual graph to Drasator using the R2RML mappings syntax.  Can specify
     * required entities that must exist in order to add the virtual graph.
     */
    @Deprecated
    void addGraph(String theName, @Nullable String theDataSource, @Nullable Set<Statement> theRequiredEntities, String theDatabase,
                  Properties theOptions, String theMappings);

    /**
     * Update the virtual graph mappings and options using the native mappings syntax.
     */
    default void updateGraph(String theName, Properties theOptions, Iterable<Statement> theMappings) {
        // Uses "*" as the data source, as addGraph does.
        updateGraph(theName, "*", theOptions, theMappings);
    }

    void updateGraph(String theName, String theDataSource, Properties theOptions, Iterable<Statement> theMappings);

    /**
     * Update the virtual graph mappings and options using the R2RML mappings syntax.
     */
    default void updateGraph(String theName, Properties theOptions, String theMappings) {
        // Forwards to the deprecated four-argument R2RML overload.
        updateGraph(theName, "*", theOptions, theMappings);
    }

    /**
     * Update the virtual graph mappings and options using the R2RML mappings syntax.
     */
    @Deprecated
    void updateGraph(String theName, String theDataSource, Properties theOptions, String theMappings);

    default void updateGraph(String theName, String theDataSource, String theDatabase, Properties theOptions, String theMappings){
        // Adds no required entities: passes null to the deprecated six-argument overload.
        updateGraph(theName, theDataSource, null, theDatabase, theOptions, theMappings);
    }

    /**
     * Update the virtual graph mappings and options using the R2RML mappings syntax.  Can
     * specify required entities that must exist in order to update the virtual graph.
     */
    @Deprecated
    void updateGraph(String theName, @Nullable String theDataSource, @Nullable Set<Statement> theRequiredEntities, String theDatabase,
                     Properties theOptions, String theMappings);

    /**
     * Import a virtual graph into a database.
     *
     * @param theNamedGraph the graph to update, can also be {@link #ALL_NAMED_GRAPHS}
     * @param theRemoveAll is this a full import or a partial import
     */
    @Deprecated
    default void importGraph(String theDatabase, Properties theOptions, String theMappings, String theNamedGraph, boolean theRemoveAll) {
        // Imports with no data source given: passes null, which the full overload accepts as
        // @Nullable.
        importGraph(theDatabase, null, theOptions, theMappings, theNamedGraph, theRemoveAll);
    }

    /**
     * Import a virtual graph into a database.
     *
     * @param theNamedGraph the graph to update, can also be {@link #ALL_NAMED_GRAPHS}
     * @param theRemoveAll is this a full import or a partial import
     */
    void importGraph(String theDatabase, @Nullable String theDataSource, Properties theOptions, String theMappings, String theNamedGraph,
                     boolean theRemoveAll);

    /**
     * Load a file of data (e.g. CSV) through the configured mappings.
     */
    void importFile(final String theDatabase, Properties theOptions, String theMappings, IRI theNamedGraph, File theFile, InputFileType theType);

    /**
     * Load a file of data (e.g. CSV) through the configured mappings.
     */
    void importFile(final String theDatabase, final Properties theOptions, final String theMappings, final IRI theNamedGraph, final InputStream theStream, final String theFilename, final IRI theSubjURI, final InputFileType theType);

    /**
     * Add a new data source to Drasator with the given name and options.
     */
    void addDataSource(String theDSName, Properties theOptions);

    /**
     * Update an existing data source without forcing the update.
     */
    default void updateDataSource(String theDSName, Properties theOptions) {
        // Never forces, so a data source shared between virtual graphs is not updated through this
        // path.
        updateDataSource(theDSName, theOptions, false);
    }

    /**
     * Update an existing data source.  If {@code force} is {@code true}
     * then the data source will be updated even if it is shared between
     * virtual graphs.  In this case, though, the administrator is
     * responsible for ensuring that the new connection options are
     * compatible with all necessary virtual graphs.
     */
    default void updateDataSource(String theDSName, Properties theOptions, boolean theForce) {
        // Passes no required entities and always waits for the source to come online.
        updateDataSource(theDSName, null, theOptions, theForce, true);
    }


    /**
     * Update an existing data source.  If {@code force} is {@code true}
     * then the data source will be updated even if it is shared between
     * virtual graphs.  In this case, though, the administrator is
     * responsible for ensuring that the new connection options are
     * compatible with all necessary virtual graphs.  Passing {@code true}
     * to {@code waitForOnline} waits for the connection to come online.
     */
    @Deprecated
    void updateDataSource(String theDSName, @Nullable Set<Statement> theRequiredEntities, Properties theOptions, boolean theForce, boolean theWaitForOnline);

    /**
     * Modify an existing data source
     */
    void modifyDataSource(String theDSName, Properties theOptions);

    /**
     * Remove an existing data source.  Unless {@code force} is set to
     * {@code true} the data source will be removed only if it is not used by
     * any extant virtual graphs.  Returns {@code true} if the named data
     * source existed.
     */
    boolean removeDataSource(String theDSName, boolean theForce);

    /**
     * Shares a private data source
     */
    void shareDataSource(String dsName);

    /**
     * Return the named data sources.
     */
    Collection<DataSourceInfo> getDataSourceInfos();

    /**
     * Test a datasource, bringing it back online if it is offline.
     */
    void onlineDataSource(String theDSName);

    /**
     * Tests the connection to a named datasource (for debug).
     */
    void testDataSource(String theDSName);

    /**
     * Tests a prospective connection to a datasource (for debug).
     */
    default void testNewConnection(Properties theOptions) {
        // A random UUID name keeps the temporary source from clashing with an existing one.
        String name = UUID.randomUUID().toString();
        // If adding fails, the exception propagates before the try is reached, so nothing is
        // removed.
        addDataSource(name, theOptions);
        try {
            // The test runs only after the add has succeeded.
            testDataSource(name);
        }
        finally {
            // Removal runs whether or not the test throws. Force is set so the check on use by
            // virtual graphs does not block it. An exception thrown here replaces any exception
            // thrown by the test.
            removeDataSource(name, true);
        }
    }

    /**
     * Get information about a data source.
     */
    DataSourceInfo getDataSourceInfo(String theDSName);

    /**
     * Get information about a data source. If the data
     * source doesn't exist, null is returned.
     */
    default DataSourceInfo getDataSourceInfoOrNull(final String theDSName) {
        // Relies on getDataSourceInfo signalling an unknown name with IllegalArgumentException.
        try {
            return getDataSourceInfo(theDSName);
        }
        catch (IllegalArgumentException ignore) {
            // Every IllegalArgumentException ends here, not only the one for a missing name, so a
            // null result does not prove the source is absent. Other exception types still
            // propagate.
            return null;
        }
    }

    /**
     * Get the options for a data source.
     */
    Properties getDataSourceOptions(String theDSName);

    /**
     * Get the metadata for a named data source as Statements.
     */
    @Beta
    Set<Statement> getDataSourceMetadata(String theDSName);

    /**
     * Get the tables of a data source in json format.
     */
    @Beta
    JsonArray getDataSourceTables(String theDSName);

    /**
     * Get table metadata as statements.
     */
    @Beta
    Set<Statement> getTableMetadataRdf(String theDSName, @Nullable String theDB, @Nullable String theSchema, String theTableName, String theGraphURI);

    /**
     * Get table metadata in JSON format.
     */
    @Beta
    JsonObject getTableMetadataJson(String theDSName, @Nullable String theDB, @Nullable String theSchema, String theTableName, String theGraphURI);

    /**
     * Clear and reprocess all of the metadata for the named data source.
     */
    void refreshMetadata(String theDSName, @Nullable String theGraphURI);

    /**
     * Replace the metadata for a given table.
     */
    void replaceTableMetadata(String theDSName, @Nullable String theDB, @Nullable String theSchema, String theTableName, String theGraphURI,
                              Set<Statement> theMetadata, Map<String, Boolean> theFlags);

    /**
     * Replace all metadata for a source.
     */
    void replaceAllMetadata(String theDSName, Set<Statement> theMetadata, Map<String, Boolean> theFlags);

    /**
     * Apply on this node a metadata change that the cluster's orchestrating node computed for a data source: the
     * statements added and removed, the expected CRC of the result and the availability of each dependent virtual graph.
     */
    void applyMetadataDiff(String theDSName, Set<Statement> theAdded, Set<Statement> theRemoved, int theCrc, Map<String, Boolean> theVgAvailability);

    /**
     * Clear and reprocess all of the count metadata for a given data source.
     */
    void refreshCounts(String theDSName, @Nullable String theGraphURI);

    /**
     * Replace the metadata of a data source with the given statements.
     */
    @Beta
    void replaceDataSourceMetadata(String theDSName, Collection<Statement> theMetadata);

    /**
     * Execute a query on a registered datasource using its native query
     * language (e.g. SQL for relational databases.)
     */
    DataSourceQueryResult queryDataSource(String theDSName, String theQuery, String theQueryType, Properties theProperties);

    /**
     * Get a textual description of the database driver options.
     */
    String getDbTypeOptionsDescription();


    /**
     * Get a subset of a set of statements that are on the server.
     */
    Set<Statement> getMatchingSuggestions(Set<Statement> theStmts);

}
