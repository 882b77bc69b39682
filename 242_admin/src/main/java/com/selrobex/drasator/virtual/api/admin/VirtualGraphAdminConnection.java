/*
 * Declares the admin operations for virtual graphs and the data sources behind them: listing,
 * adding, updating, removing and onlining graphs, importing into a database, and managing data
 * source options and metadata. Most default methods are convenience overloads that fill in fixed
 * values and delegate to the fullest abstract overload. Those values are ALL_DBS in the data
 * source slot, null metadata, the "R2RML" mapping format, force false and validate true.
 * Implementations supply every abstract method, so behaviour on unknown names or bad input is
 * theirs to define.
 */
package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.api.admin.AdminConnection;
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

import javax.annotation.Nullable;

/**
 * <p>
 * Admin Connection interface for managing the virtual graphs within a Drasator db.
 * </p>
 */
public interface VirtualGraphAdminConnection extends AdminConnection {

	/**
	 * The shorter addGraph and updateGraph overloads pass this "*" value in the dataSource
	 * parameter position, not the database one. It holds the same string as ALL_NAMED_GRAPHS.
	 */
	String ALL_DBS = "*";

    /** Used to indicate that the virtual graph uses mappings that reference all named graph contexts **/
    String ALL_NAMED_GRAPHS = "*";

    /**
     * Tells importFile how to read the supplied file or stream.
     */
    enum InputFileType {
        JSON, DELIMITED
    }

	Collection<VirtualGraphInfo> getVirtualGraphInfos();

	VirtualGraph getGraph(final String name);

	VirtualGraphInfo getVirtualGraphInfo(String name);

	/**
	 * Left abstract, unlike getDataSourceInfoOrNull, which gets its null-on-missing behaviour from
	 * a default method.
	 */
	VirtualGraphInfo getVirtualGraphInfoOrNull(String name);

	Properties getOptions(String name);

	/**
	 * Fixes the format to "R2RML", so callers needing another format must use getMappingsString
	 * directly.
	 */
	default String getMappings(final String vgName) {
		return getMappingsString(vgName, "R2RML");
	}

	String getMappingsString(String name, String format);

	boolean removeGraph(String name);

	void onlineGraph(String name);

	/**
	 * The four-argument target takes its second argument as dataSource, so ALL_DBS lands there.
	 */
	default void addGraph(String theName, Properties theProps, Iterable<Statement> theMappings) {
		addGraph(theName, VirtualGraphAdminConnection.ALL_DBS, theProps, theMappings);
	}

	void addGraph(String name, String dataSource, Properties options, Iterable<Statement> mappings);

	void addGraph(String name, String dataSource, String database, Properties options, Iterable<Statement> mappings);

	default void addGraph(String theName, Properties theProps, String theMappings) {
		addGraph(theName, VirtualGraphAdminConnection.ALL_DBS, theProps, theMappings);
	}

	void addGraph(String name, String dataSource, Properties options, String mappings);

	/**
	 * Inserts null metadata as the third argument. The database argument moves from third to
	 * fourth position, after metadata.
	 */
	default void addGraph(String theName, String theDataSource, String theDatabase, Properties theProps, String theMappings) {
		addGraph(theName, theDataSource, null, theDatabase, theProps, theMappings);
	}

	/**
	 * Only dataSource and metadata are marked nullable; the remaining arguments carry no such
	 * marking.
	 */
	void addGraph(String name, @Nullable String dataSource, @Nullable Set<Statement> metadata, String database, Properties options, String mappings);

	default void updateGraph(String theName, Properties theProps, Iterable<Statement> theMappings) {
		updateGraph(theName, VirtualGraphAdminConnection.ALL_DBS, theProps, theMappings);
	}

	void updateGraph(String name, String dataSource, Properties options, Iterable<Statement> mappings);

	default void updateGraph(String theName, Properties theProps, String theMappings) {
		updateGraph(theName, VirtualGraphAdminConnection.ALL_DBS, theProps, theMappings);
	}

	void updateGraph(String name, String dataSource, Properties options, String mappings);

	/**
	 * Same null-metadata delegation as the matching addGraph overload.
	 */
	default void updateGraph(String theName, String theDataSource, String theDatabase, Properties theProps, String theMappings) {
		updateGraph(theName, theDataSource, null, theDatabase, theProps, theMappings);
	}

	void updateGraph(String name, @Nullable String dataSource, @Nullable Set<Statement> metadata, String database, Properties options, String mappings);

	/**
	 * Delegates with a null dataSource, leaving the choice of source to the implementation.
	 */
	default void importGraph(String theDatabase, Properties theProps, String theMappings, String theNamedGraph, boolean theRemoveAll) {
		importGraph(theDatabase, null, theProps, theMappings, theNamedGraph, theRemoveAll);
	}

	void importGraph(String database, @Nullable String dataSource, Properties options, String mappings, String namedGraph, boolean removeAll);

	void importFile(String database, Properties options, String mappings, IRI namedGraph, File file, InputFileType fileType);

	void importFile(String database, Properties options, String mappings, IRI namedGraph, InputStream stream, InputFileType fileType);

	// ********** Data Sources

	void addDataSource(String name, Properties options);

	/**
	 * Chains through the next overload, so updateDataSource(n, p) ends as updateDataSource(n,
	 * null, p, false, true).
	 */
	default void updateDataSource(String theName, Properties theOptions) {
		updateDataSource(theName, theOptions, false);
	}

	/**
	 * Metadata is null and validation stays on. Only the force flag is exposed at this level.
	 */
	default void updateDataSource(String theName, Properties theOptions, boolean theForce) {
		updateDataSource(theName, null, theOptions, theForce, true);
	}

	void updateDataSource(String name, @Nullable Set<Statement> metadata, Properties options, boolean force, boolean validate);

	boolean removeDataSource(String name, boolean force);

	void shareDataSource(String name);

	Collection<DataSourceInfo> getDataSourceInfos();

	void onlineDataSource(String name);

	DataSourceInfo getDataSourceInfo(String name);

	/**
	 * Turns an IllegalArgumentException from getDataSourceInfo into a null result. Any other
	 * exception still propagates to the caller.
	 */
	default DataSourceInfo getDataSourceInfoOrNull(String theName) {
		try {
			return getDataSourceInfo(theName);
		}
		catch (IllegalArgumentException ignore) {
			return null;
		}
	}

	Properties getDataSourceOptions(String name);

	@Beta
	Set<Statement> getDataSourceMetadata(String name);

	/**
	 * namedGraph may be null.
	 */
	void refreshMetadata(String name, @Nullable String namedGraph);

    void applyMetadataDiff(String name, Set<Statement> toAdd, Set<Statement> toRemove, int batchSize, Map<String, Boolean> appliedNamedGraphs);

	/**
	 * namedGraph may be null here as well.
	 */
	void refreshCounts(String name, @Nullable String namedGraph);

	@Beta
	void replaceDataSourceMetadata(String name, Collection<Statement> statements);
}
