package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Properties;

/**
 * Provides methods for interacting with virtual graphs in the database.
 */
public interface VirtualGraphAdminConnection extends AdminConnection {

	/**
	 * Returns the mappings and options for all the virtual graphs added previously to the database.
	 *
	 */
	Collection<VirtualGraph> getGraphs();

	/**
	 * Returns information about all the virtual graphs added previously to the database.
	 *
	 */
	Collection<VirtualGraphInfo> getVirtualGraphInfos();

	/**
	 * Returns the mappings and options for a virtual graph added previously to the database.
	 *
	 */
	VirtualGraph getGraph(final String theName);

	/**
	 * Returns information about a virtual graph added previously to the database.
	 *
	 */
	VirtualGraphInfo getVirtualGraphInfo(final String theName) ;

	/**
	 * Get the options of the given virtual graph
	 *
	 */
	Properties getOptions(final String theName);

	/**
	 * Get the mappings of the given virtual graph in the <b>default</b> format, which is R2RML
	 *
	 */
	default String getMappings(final String vgName) {
		// The default format name is fixed to "R2RML" here, so implementations of
		// getMappingsString must accept exactly this string, and changing the default means
		// changing only this literal.
		return getMappingsString(vgName, "R2RML");
	}

	/**
	 * Get the mappings of the given virtual graph in the supported format indicated by
	 * parameter mapFormat
	 *
	 */
	String getMappingsString(final String vgName, final String mapFormat);

	/**
	 * Removes the virtual graph.
	 *
	 */
	boolean removeGraph(final String theName);

	/**
	 * Add a virtual graph using the database wildcard {@code *}.
	 * @param theName Virtual Graph name
	 * @param theProps Virtual Graph configuration
	 * @param theMappings Virtual Graph mappings in the default mappings syntax
	 */
	default void addGraph(final String theName, final Properties theProps, final Iterable<Statement> theMappings) {
		// Passes "*" as the database, so the graph is not tied to one database. Implementers only
		// write the four-argument overloads; these defaults just supply the wildcard.
		addGraph(theName, "*", theProps, theMappings);
	}

	/**
	 * Add a virtual graph associated with a specified database
	 * @param theName Virtual Graph name
	 * @param theDatabase Database that will be assigned the virtual graph
	 * @param theProps Virtual Graph configuration
	 * @param theMappings Virtual Graph mappings in the default mappings syntax
	 */
	void addGraph(final String theName, final String theDatabase, final Properties theProps, final Iterable<Statement> theMappings);

	/**
	 * Add a virtual graph using the database wildcard {@code *}.
	 * @param theName Virtual Graph name
	 * @param theProps Virtual Graph configuration
	 * @param theMappings Virtual Graph mappings in the default mappings syntax
	 */
	default void addGraph(final String theName, final Properties theProps, final String theMappings) {
		// Text mappings go to the String overload, not the Statement one, so both four-argument
		// addGraph forms need real implementations or one input type silently loses support.
		addGraph(theName, "*", theProps, theMappings);
	}

	/**
	 * Add a virtual graph associated with a specified database
	 * @param theName Virtual Graph name
	 * @param theDatabase Database that will be assigned the virtual graph
	 * @param theProps Virtual Graph configuration
	 * @param theMappings Virtual Graph mappings in the default mappings syntax
	 */
	void addGraph(String theName, String theDatabase, Properties theProps, String theMappings);

	/**
	 * Update an existing virtual graph using the database wildcard {@code *}.
	 * @param theName Virtual Graph name
	 * @param theProps Virtual Graph configuration
	 * @param theMappings Virtual Graph mappings in a default mappings syntax
	 */
	default void updateGraph(final String theName, final Properties theProps, final Iterable<Statement> theMappings){
		// Uses the same "*" wildcard as the three-argument addGraph, so a graph added without
		// naming a database can be updated the same way.
		updateGraph(theName, "*", theProps, theMappings);
	}

	/**
	 * Update an existing virtual graph associated with a specified database.
	 * @param theName Virtual Graph name
	 * @param theDatabase Database that has the specified virtual graph
	 * @param theProps Virtual Graph configuration with options to override
	 * @param theMappings Virtual Graph mappings in a default mappings syntax
	 */
	void updateGraph(final String theName, final String theDatabase, final Properties theProps, final Iterable<Statement> theMappings);

	/**
	 * Update an existing virtual graph using the database wildcard {@code *}.
	 * @param theName Virtual Graph name
	 * @param theProps Virtual Graph configuration
	 * @param theMappings Virtual Graph mappings in a default mappings syntax
	 */
	default void updateGraph(final String theName, final Properties theProps, final String theMappings) {
		// Routes to the String updateGraph overload, kept separate from the Statement path just as
		// addGraph is; renaming or merging one overload leaves the other default pointing at the
		// old signature.
		updateGraph(theName, "*", theProps, theMappings);
	}

	/**
	 * Update an existing virtual graph associated with a specified database.
	 * @param theName Virtual Graph name
	 * @param theDatabase Database that has the specified virtual graph
	 * @param theProps Virtual Graph configuration with options to override
	 * @param theMappings Virtual Graph mappings in a default mappings syntax
	 */
	void updateGraph(final String theName, final String theDatabase, final Properties theProps, final String theMappings);
}
