/*
 * Admin connection for virtual graphs and the data sources behind them: list, look up, add,
 * update, import, bring online, share and remove. Most operations come in overload chains, where
 * default methods fill in omitted arguments and pass them down to a fuller abstract overload. The
 * filled-in values are ALL_DBS for a missing data source, null for missing metadata or data
 * source, force false, persist true, and the mapping format "R2RML". Implementers therefore only
 * need to provide the longest overloads and the non-default queries.
 */
package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.common.annotations.Beta;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;

public interface VirtualGraphAdminConnection extends AdminConnection {
    /**
     * Wildcard passed as the data source argument by the addGraph and updateGraph overloads that
     * take no data source.
     */
    String ALL_DBS = "*";
    String ALL_NAMED_GRAPHS = "*";

    /**
     * Declares the format of the stream handed to importFile.
     */
    public enum InputFileType {
        JSON, DELIMITED
    }

    public Collection<VirtualGraphInfo> getVirtualGraphInfos();

    public VirtualGraph getGraph(String viewName);

    public VirtualGraphInfo getVirtualGraphInfo(String theViewGraphName);

    public VirtualGraphInfo getVirtualGraphInfoOrNull(String theViewGraphName);

    public Properties getOptions(String theViewGraphName);

    /**
     * Reads mappings in the "R2RML" format; callers wanting another format use getMappingsString
     * directly.
     */
    public default String getMappings(String vgName) {
        return getMappingsString(vgName, "R2RML");
    }
    public String getMappingsString(String vgName, String format);

    public boolean removeGraph(String theViewGraphName);

    public void onlineGraph(String theViewGraphName);

    /**
     * Uses ALL_DBS as the data source and passes the Statement mappings to the four-argument
     * overload.
     */
    public default void addGraph(String theName, Properties theProps, Iterable<Statement> theMappings) {
        addGraph(theName, ALL_DBS, theProps, theMappings);
    }

    public void addGraph(String theName, String theDataSource, Properties theProps, Iterable<Statement> theMappings);

    /**
     * This Statement-based overload with a database has no default, so implementers must supply it
     * separately from the String-based chain.
     */
    public void addGraph(final String theName, final String theDataSource, final String theDatabase, Properties theProps, Iterable<Statement> theMappings);

    /**
     * Same as the Statement variant, but the mappings are given as a String and routed to the
     * String overload.
     */
    public default void addGraph(String theName, Properties theProps, String theMappings) {
        addGraph(theName, ALL_DBS, theProps, theMappings);
    }

    public void addGraph(String theName, String theDataSource, Properties theProps, String theMappings);

    /**
     * Inserts a null metadata set between data source and database, so the database argument
     * shifts one position to the right in the call.
     */
    public default void addGraph(String theName, String theDataSource, String theDatabase, Properties theProps, String theMappings) {
        addGraph(theName, theDataSource, null, theDatabase, theProps, theMappings);
    }

    /**
     * All String-based addGraph calls that name a database end here, and a null data source or
     * metadata set is allowed.
     */
    public void addGraph(final String theName, @Nullable String theDataSource, @Nullable Set<Statement> theMetadataToUpdate, String theDatabase, Properties theProps, String theMappings);

    /**
     * Mirrors addGraph: ALL_DBS becomes the data source before delegating.
     */
    public default void updateGraph(String theName, Properties theProps, Iterable<Statement> theMappings) {
        updateGraph(theName, ALL_DBS, theProps, theMappings);
    }

    public void updateGraph(String theName, String theDataSource, Properties theProps, Iterable<Statement> theMappings);

    public default void updateGraph(String theName, Properties theProps, String theMappings) {
        updateGraph(theName, ALL_DBS, theProps, theMappings);
    }

    public void updateGraph(String theName, String theDataSource, Properties theProps, String theMappings);

    /**
     * Like the addGraph counterpart, this passes null metadata and moves the database after it.
     */
    public default void updateGraph(String theName, String theDataSource, String theDatabase, Properties theProps, String theMappings) {
        updateGraph(theName, theDataSource, null, theDatabase, theProps, theMappings);
    }

    public void updateGraph(final String theName, @Nullable String theDataSource, @Nullable Set<Statement> theMetadataToUpdate, String theDatabase, Properties theProps, String theMappings);

    /**
     * Passes a null data source so the implementation receives no explicit source.
     */
    public default void importGraph(String theDatabase, Properties theProps, String theMappings, String theNamedGraph, boolean theRemoveAll) {
        importGraph(theDatabase, null, theProps, theMappings, theNamedGraph, theRemoveAll);
    }

    public void importGraph(String theDatabase, String theDataSource, Properties theProps, String theMappings, String theNamedGraph, boolean theRemoveAll);


    public void importFile(String theDataSourceName, Properties theDataSourceOptions, String theDBName, IRI theViewGraphName, InputStream theFileStream, InputFileType theFileType);


    public void addDataSource(String theName, Properties theOptions);

    /**
     * Chains through two defaults, so updateDataSource("ds", opts) becomes updateDataSource("ds",
     * null, opts, false, true): no metadata, no force, persisted.
     */
    public default void updateDataSource(String theName, Properties theOptions) {
        updateDataSource(theName, theOptions, false);
    }

    public default void updateDataSource(String theName, Properties theOptions, boolean theForce) {
        updateDataSource(theName, null, theOptions, theForce, true);
    }

    /**
     * This is the only updateDataSource overload without a default body, so every data source
     * update ends here.
     */
    public void updateDataSource(String theName, @Nullable Set<Statement> theMetadataToUpdate, Properties theOptions, boolean theForce, boolean thePersist);

    public boolean removeDataSource(String theName, boolean theForce);

    public void shareDataSource(String theName);

    public Collection<DataSourceInfo> getDataSourceInfos();

    public void onlineDataSource(String theDataSourceName);

    public DataSourceInfo getDataSourceInfo(String theName);

    /**
     * Only IllegalArgumentException from getDataSourceInfo is turned into null; any other
     * exception still propagates to the caller.
     */
    default DataSourceInfo getDataSourceInfoOrNull(String theName) {
        try {
            return getDataSourceInfo(theName);
        } catch (final IllegalArgumentException ignore) {
            return null;
        }
    }

    public Properties getDataSourceOptions(String theName);

    /**
     * Returns the associated metadata for the given virtual source.
     *
     * @param theName Name of the virtual source to get the metadata for
     * @return The set of metadata statements associated with the data source
     */
    @Beta
    public Set<Statement> getDataSourceMetadata(String theName);

    /**
     * Updates the published metadata information about the given virtual source.
     *
     * @param theName Name of the virtual source to set the metadata for
     * @param theMetadata The metadata statements to set
     */
    @Beta
    public void replaceDataSourceMetadata(String theName, Collection<Statement> theMetadata);
}
