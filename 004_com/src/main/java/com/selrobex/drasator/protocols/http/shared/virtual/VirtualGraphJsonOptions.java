package com.selrobex.drasator.protocols.http.shared.virtual;

import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;

import java.util.Collection;
import java.util.Properties;

/**
 * A set of factory functions for the options objects that are serialized to JSON for the virtual graph endpoints.
 */
public final class VirtualGraphJsonOptions {
    /**
     * Object to send the `update` message for an existing virtual graph.
     *
     * @param theDb The database the graph is attached to.
     * @param theProps The properties to correctly create the connection.
     * @param theMappings The mappings to use when connecting to the virtual graph.
     */
    public static JsonOptionsObject update(final String theDb, Properties theProps, final String theMappings) {
        // Arguments are passed through without checks, so null properties or mappings reach the
        // serialized object as given.
        return new UpdateOptions(theDb, theProps, theMappings);
    }

    /**
     * Serialize options for a new `add` request for the virtual graph.
     *
     * @param theName The name of the virtual graph to create.
     * @param theDb The name of the database the graph will be attached to.
     * @param theProps The properties used to make the connection.
     * @param theMappings The Drasator mappings used for the virtual graph.
     */
    public static JsonOptionsObject add(final String theName,
                                        final String theDb,
                                        final Properties theProps,
                                        final String theMappings) {
        // Same fields as an update, plus the graph name, so the server can create the graph under
        // that name.
        return new AddOptions(theName, theDb, theProps, theMappings);
    }

    /**
     * Serializable object for the `list` command.
     * @param theGraphs The names of graphs to list
     */
    public static JsonOptionsObject list(final Collection<String> theGraphs) {
        return new ListingOptions(theGraphs);
    }

    /**
     * A set of options that is just a list of properties that can be converted to JSON.
     */
    public static JsonOptionsObject options(final Properties theOptions) {
        // Carries only properties, with no database, mappings or name.
        return new PropertiesOptions(theOptions);
    }
}
