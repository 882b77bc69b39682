package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.common.annotations.Beta;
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

public interface VirtualGraphAdminConnection extends AdminConnection {

    /**
     * Both wildcards are the same "*" string, so a value check against one also matches the other.
     */
    public static final String ALL_NAMED_GRAPHS = "*";
    public static final String ALL_DBS = "*";

    /**
     * Tells importFile how to parse the file or stream it receives.
     */
    enum InputFileType {
        JSON,
        DELIMITED
    }

    /**
     * Gets metadata about all virtual graphs
     * @return the virtual graph metadata
     */
    public Collection<VirtualGraphInfo> getVirtualGraphInfos();

    public VirtualGraph getGraph(String name);

    public VirtualGraphInfo getVirtualGraphInfo(String name);

    /**
     * Get metadata about a virtual graph, possibly null.  In other words, doesn't inspect for whether the virtual graph
     * is valid to be queried, only whether it meets the criteria to be a virtual graph (i.e. name has the prefix).
     *
     * @param name the name of the virtual graph, including the drasator:tig: prefix
     * @return null if name isn't a vg
     */
    public VirtualGraphInfo getVirtualGraphInfoOrNull(String name);

    /**
     * Return virtual graph options as runtime serialized values.
     */
    public Properties getOptions(String name);

    /**
     * Always asks for the "R2RML" format. Use getMappingsString to choose another format.
     */
    public default String getMappings(String vgName) {
        return getMappingsString(vgName, "R2RML");
    }

    /**
     * Returns the mappings as a string for a virtual graph.
     *
     * @param name virtual graph name
     * @param format the format for the returned mappings
     * @return the mappings, can be empty
     */
    public String getMappingsString(String name, String format);

    public boolean removeGraph(String name);

    public void onlineGraph(String virtualGraphName);

    /**
     * Passes ALL_DBS ("*") as the dataSource argument of the four-argument overload.
     */
    default void addGraph(final String theName, final Properties theOptions, final Iterable<Statement> theMappings) {
        addGraph(theName, ALL_DBS, theOptions, theMappings);
    }

    void addGraph(String virtualGraphName, String dataSource, Properties options, Iterable<Statement> mappings);

    void addGraph(String virtualGraphName, String dataSource, String database, Properties options, Iterable<Statement> mappings);

    /**
     * Same delegation as the Iterable overload: ALL_DBS ("*") goes into the dataSource position.
     */
    default void addGraph(final String theName, final Properties theOptions, final String theMappings) {
        addGraph(theName, ALL_DBS, theOptions, theMappings);
    }

    void addGraph(String virtualGraphName, String dataSource, Properties options, String mappings);

    default void addGraph(final String theName, final String theDataSource, final String theDatabase, final Properties theOptions, final String theMappings) {
        addGraph(theName, theDataSource, null, theDatabase, theOptions, theMappings);
    }

    void addGraph(String virtualGraphName, @Nullable String dataSource, @Nullable Set<Statement> statements, String database, Properties options, String mappings);

    /**
     *  Overwrite a virtual graph's definition
     */
    default void updateGraph(String theName, Properties theOptions, Iterable<Statement> theMappings) {
        // Passes ALL_DBS ("*") as the dataSource argument, mirroring addGraph.
        updateGraph(theName, ALL_DBS, theOptions, theMappings);
    }

    void updateGraph(String virtualGraphName, String dataSource, Properties options, Iterable<Statement> mappings);

    /**
     *  Overwrite a virtual graph's definition
     */
    default void updateGraph(String theName, Properties theOptions, String theMappings) {
        // Passes ALL_DBS ("*") as the dataSource argument, mirroring addGraph.
        updateGraph(theName, ALL_DBS, theOptions, theMappings);
    }

    void updateGraph(String virtualGraphName, String dataSource, Properties options, String mappings);

    /**
     * Delegates with statements = null, as the matching addGraph overload does.
     */
    default void updateGraph(final String theName, final String theDataSource, final String theDatabase, final Properties theOptions, final String theMappings) {
        updateGraph(theName, theDataSource, null, theDatabase, theOptions, theMappings);
    }

    void updateGraph(String virtualGraphName, @Nullable String dataSource, @Nullable Set<Statement> statements, String database, Properties options, String mappings);

    /**
     * Import the named graph to a virtual graph, overwriting (by default) an existing named graph copy.
     */
    default void importGraph(String theDatabase,
                     Properties theOptions,
                     String theVg,
                     String theNamedGraph,
                     boolean theRemoveAll) {
        // Delegates with dataSource = null, which the full overload accepts as @Nullable.
        importGraph(theDatabase, null, theOptions, theVg, theNamedGraph, theRemoveAll);
    }

    /**
     * Import the named graph to a virtual graph, overwriting (by default) an existing named graph copy.
     */
    void importGraph(String database,
                     @Nullable String dataSource,
                     Properties options,
                     String vg,
                     String namedGraph,
                     boolean removeAll);

    /**
     * File and InputStream variants take the same arguments apart from the data source of the
     * content.
     */
    void importFile(String theVg,
                    Properties theOptions,
                    String theDataSource,
                    IRI theNamedGraph,
                    File theFile,
                    InputFileType theFileType);

    void importFile(String vg,
                    Properties options,
                    String dataSource,
                    IRI namedGraph,
                    InputStream stream,
                    InputFileType dataFormat);

    /**
     * Adds a new data source with the given {@code name} and given {@code options}.
     *
     * @param name the name of the new data source
     * @param options the options to be used when connecting and querying the data source
     */
    void addDataSource(String name, Properties options);

    /**
     * Defaults the third argument to false.
     */
    default void updateDataSource(String theName, Properties theOptions) {
        updateDataSource(theName, theOptions, false);
    }

    /**
     * Delegates with no metadata (null) and reload = true, so the associated virtual graphs are
     * reloaded after the update.
     */
    default void updateDataSource(String theName, Properties theOptions, boolean theForce) {
        updateDataSource(theName, null, theOptions, theForce, true);
    }

    /**
     * Updates a data source's options. If the data source doesn't exist this is a no-op.
     *
     * @param name the name of the data source
     * @param options the options to be used when connecting and querying the data source
     * @param allowPasswordRemoval don't allow emptyPassword
     * @param reload whether or not the associated VGs should be reloaded after updating this data source
     */
    public void updateDataSource(String name, @Nullable Set<Statement> metadata, Properties options, boolean allowPasswordRemoval, boolean reload);

    boolean removeDataSource(String name, boolean theForce);

    void shareDataSource(String name);

    /**
     * data sources metadata
     */
    Collection<DataSourceInfo> getDataSourceInfos();

    void onlineDataSource(String theName);

    void testDataSource(String theName);

    /**
     * Registers the options under a random UUID name so the probe cannot collide with an existing
     * data source, then tests it. The finally block force-removes it whether or not the test
     * throws, and the test's exception still reaches the caller. If addDataSource itself throws,
     * nothing is removed. An exception from removeDataSource replaces one thrown by the test.
     */
    default void testNewConnection(final Properties theOptions) {
        final String aDataSourceName = UUID.randomUUID().toString();

        addDataSource(aDataSourceName, theOptions);

        try {
            testDataSource(aDataSourceName);
        }
        finally {
            removeDataSource(aDataSourceName, true);
        }
    }

	/**
     * Returns data source metadata, including the list of associated virtual graphs.
     *
     * @param name the name of the data source
     * @return the data source metadata
     */
    public DataSourceInfo getDataSourceInfo(String name);

    /**
     * Returns data source metadata, or null if the data source can't be found.
     */
    public default DataSourceInfo getDataSourceInfoOrNull(String theName) {
        // Only IllegalArgumentException is read as "not found" and turned into null. Any other
        // failure from getDataSourceInfo still propagates.
        try {
            return getDataSourceInfo(theName);
        }
        catch (IllegalArgumentException ignore) {
            return null;
        }
    }

    /**
     * Return data source options as runtime serialized values.  If the data source doesn't exist this is a no-op.
     * @param name the name of the data source
     */
    public Properties getDataSourceOptions(String name);

    /**
     * Extract metadata from a data source, if it isn't already provided.
     * This method may be slow, so it should be called after client options have been initialized
     * (e.g. a client is waiting in the VG wizard), which will also send presets to prevent extraction, if needed,
     * based on URL prefixes in the options.
     *
     * @return non-null metadata
     */
    @Beta
    Set<Statement> getDataSourceMetadata(String theDataSourceName);

    /**
     * Drop/recreate metastore statements about a data source or an associated database.
     */
    void refreshMetadata(String name, @Nullable String theDatabaseName);

    /**
     * Submit differences to a data source's metadata.
     * @param refreshDetails optional parameters about whether/how to report differences back.  needed for legacy clients
     */
    void applyMetadataDiff(String name, Set<Statement> added, Set<Statement> removed, int incrementVersion, Map<String, Boolean> refreshDetails);

    /**
     * Refresh all table counts in a data source, or just those in a given database.
     * @param dataSourceName
     * @param database optional database
     */
    void refreshCounts(String dataSourceName, @Nullable String database);

    @Beta
    void replaceDataSourceMetadata(String theDataSourceName, Collection<Statement> theNewMetadata);

    public DataSourceQueryResult queryDataSource(String theDataSrc, String theQuery, String theDatabase, Properties theConnProps);

    /**
     * Get a description of option priorities and data source types.
     *
     * @return the description
     */
    String getDbTypeOptionsDescription();

    Set<Statement> getMatchingSuggestions(Set<Statement> theBgp);

}
