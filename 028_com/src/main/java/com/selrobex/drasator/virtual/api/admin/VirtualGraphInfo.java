/*
 * Immutable summary of a virtual graph: its name, data source name, database and availability.
 * toVirtualGraphInfo builds one from a VirtualGraph, and getIri derives the graph's IRI from the
 * name.
 */
package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.virtual.api.VirtualGraph;

public class VirtualGraphInfo {

    private final String mName;
    private final String mDataSourceName;
    private final String mDatabase;

    private final boolean mAvailable;


    public VirtualGraphInfo(String name, String dataSourceName, String database, boolean available) {
        this.mName = name;
        this.mDataSourceName = dataSourceName;
        this.mDatabase = database;
        this.mAvailable = available;
    }

    public String getName() {
        return this.mName;
    }

    public String getIri() {
        // The IRI is rebuilt from the stored name through VirtualGraph.term on every call rather
        // than stored.
        return VirtualGraph.term(this.mName).toString();
    }

    public String getDataSourceName() {
        return this.mDataSourceName;
    }

    public String getDatabase() {
        return this.mDatabase;
    }

    public boolean isAvailable() {
        return this.mAvailable;
    }

    @Override
    public String toString() {
        // Prints only the graph name, so two graphs with the same name on different data sources
        // look identical.
        return this.mName;
    }


    public static VirtualGraphInfo toVirtualGraphInfo(VirtualGraph vg) {
        // A null graph gives null, but a graph whose data source name is null throws, because
        // toString is called on it.
        return vg == null ? null : new VirtualGraphInfo(vg.getName(), vg.getDataSourceName().toString(), vg.getDatabase(), vg.isAvailable());
    }
}
