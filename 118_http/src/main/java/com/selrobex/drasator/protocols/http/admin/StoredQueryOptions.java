/*
 * Mutable holder for one stored query's name, query text, creator, database and shared flag. The
 * constructor fills it from a StoredQuery, and toStoredQuery turns it back into one, so the pair
 * round-trips these five fields.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.ImmutableStoredQuery;
import com.selrobex.drasator.StoredQuery;

public final class StoredQueryOptions extends JsonOptionsObject {
    private String name;
    private String query;
    private String creator;
    private String database;
    private boolean shared;

    /**
     * theQuery must be non-null, since each field is read from it through a getter.
     */
    public StoredQueryOptions(StoredQuery theQuery) {
        this.setName(theQuery.getName());
        this.setQuery(theQuery.getQuery());
        this.setDatabase(theQuery.getDatabase());
        this.setCreator(theQuery.getCreator());
        this.setShared(theQuery.isShared());
    }

    public String getName() {
        return this.name;
    }

    public void setName(String theName) {
        this.name = theName;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String theQuery) {
        this.query = theQuery;
    }

    public String getCreator() {
        return this.creator;
    }

    public void setCreator(String theCreator) {
        this.creator = theCreator;
    }

    public String getDatabase() {
        return this.database;
    }

    public void setDatabase(String theDatabase) {
        this.database = theDatabase;
    }

    public boolean isShared() {
        return this.shared;
    }

    public void setShared(boolean theShared) {
        this.shared = theShared;
    }

    public StoredQuery toStoredQuery() {
        // Each call builds a new StoredQuery from the fields' current values; setters called
        // afterwards change only this holder.
        return ImmutableStoredQuery.builder().name(this.name).query(this.query).database(this.database).creator(this.creator).shared(this.shared).build();
    }
}
