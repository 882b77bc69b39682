package com.selrobex.drasator.protocols.http.shared.virtual;

import com.google.gson.annotations.SerializedName;

import java.util.Properties;

/**
 * Options for adding a virtual graph: the update fields plus the graph name, serialized with GSON
 * under the key "name".
 */
public final class AddOptions extends UpdateOptions {
    @SerializedName("name")
    private String mName;

    /**
     * Constructor for GSON to use.
     */
    public AddOptions() {
        super();

        // Starts empty rather than null, so a GSON-built object whose JSON has no "name" key still
        // returns a non-null name.
        mName = "";
    }

    /**
     * Construct an `add` object, intended to be passed to the GSON serializer.
     *
     * @param theName The name of the virtual graph to add.
     * @param theDb The name of the database to associate this graph with.
     * @param theProperties The properties for the connection.
     * @param theMappings The Drasator mappings that describe this virtual graph.
     */
    public AddOptions(final String theName, final String theDb, final Properties theProperties, final String theMappings) {
        // The parent stores the database, properties and mappings; only the name is kept here.
        super(theDb, theProperties, theMappings);

        mName = theName;
    }

    /**
     * Get the name of the virtual graph.
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the virtual graph name.
     */
    public void setName(final String theName) {
        mName = theName;
    }
}
