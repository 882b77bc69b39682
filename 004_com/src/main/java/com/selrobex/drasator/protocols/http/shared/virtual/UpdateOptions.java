package com.selrobex.drasator.protocols.http.shared.virtual;

import com.google.gson.annotations.SerializedName;

import java.util.Properties;

/**
 * Options for updating a virtual graph, serialized with GSON.
 */
public class UpdateOptions extends PropertiesOptions {
    /**
     * These JSON keys must match the ones the server reads for the virtual graph endpoints.
     */
    @SerializedName("db")
    protected String mDb;

    @SerializedName("mappings")
    protected String mMappings;

    /**
     * Constructor for GSON to use.
     */
    public UpdateOptions() {
        // The default constructor starts from an empty Properties object; GSON then fills fields
        // from the JSON.
        super(new Properties());

        // The database is left null, unlike the mappings, so a default object has no database set
        // until JSON or setDb supplies one.
        mDb = null;
        mMappings = "";
    }

    /**
     * Constructor of an update object, intended to be passed into the GSON serializer.
     */
    public UpdateOptions(final String theDb, final Properties theProperties, final String theMappings) {
        super(theProperties);

        mDb = theDb;
        mMappings = theMappings;
    }

    /**
     * Get the name of the database
     */
    public String getDb() {
        return mDb;
    }

    /**
     * Set the name of the database.
     */
    public void setDb(final String theDb) {
        mDb = theDb;
    }

    /**
     * Get the mappings for the virtual graph.
     */
    public String getMappings() {
        return mMappings;
    }

    /**
     * Update the mappings for the virtual graph.
     */
    public void setMappings(final String theMappings) {
        mMappings = theMappings;
    }
}
