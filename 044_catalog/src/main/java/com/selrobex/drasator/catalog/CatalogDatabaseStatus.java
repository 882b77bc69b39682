/*
 * Mutable holder describing a catalog's backing database: its name, the catalog identity IRI,
 * whether it exists, and a set of permission strings; fields stay null or false until set.
 */
package com.selrobex.drasator.catalog;

import com.drasator.stark.IRI;

import java.util.HashSet;
import java.util.Set;

public class CatalogDatabaseStatus {
    private String mDatabaseName;
    private IRI mCatalogIdentity;
    private boolean mDatabaseExists;
    /**
     * Final and built here, so it is never null; addPermission stores a repeated permission once,
     * and getPermissions returns this same set rather than a copy.
     */
    private final Set<String> mPermissions = new HashSet<>();

    public String getDatabaseName() {
        return mDatabaseName;
    }

    public void setDatabaseName(String theDatabaseName) {
        mDatabaseName = theDatabaseName;
    }

    public boolean isDatabaseExists() {
        return mDatabaseExists;
    }

    public void setDatabaseExists(boolean theDatabaseExists) {
        mDatabaseExists = theDatabaseExists;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public void addPermission(String thePermission) {
        mPermissions.add(thePermission);
    }

    public IRI getCatalogIdentity() {
        return mCatalogIdentity;
    }

    public void setCatalogIdentity(IRI theCatalogIdentity) {
        mCatalogIdentity = theCatalogIdentity;
    }
}
