/*
 * Implements RemoteKernel with the constructor's id as its only state. The managers,
 * createDatabase, list, restore, backup, online, offline and getOptions all return null, and
 * migrate returns false. The void operations, such as drop, copy, shutdown and setOption, do
 * nothing. No call throws, so code driven by this kernel never sees a failure, but it must not use
 * any returned object.
 */
package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.UserManager;
import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Resource;

public class MockRemoteKernel implements RemoteKernel {

    private final String mId;

    public MockRemoteKernel(String thetId) {
        mId = thetId;
    }

    /**
     * The only result that reflects input: it is exactly what was passed to the constructor, null
     * included.
     */
    @Override
    public String getId() {
        return mId;
    }

    @Override
    public QueryManager getQueryManager() {
        return null;
    }

    @Override
    public UserManager getUserManager() {
        return null;
    }

    @Override
    public RoleManager getRoleManager() {
        return null;
    }

    @Override
    public PermissionManager getPermissionManager() {
        return null;
    }

    @Override
    public String createDatabase(Metadata theDbOptions) throws DrasatorException {
        return null;
    }

    @Override
    public String createDatabase(Metadata theDbOptions, Function<File, Resource> theContexts, File... toFilesToBulkLoad) throws DrasatorException {
        return null;
    }

    /**
     * Returns null, not an empty collection, so a caller that iterates the listing gets a
     * NullPointerException.
     */
    @Override
    public Collection<String> list() throws DrasatorException {
        return null;
    }

    @Override
    public void shutdown() throws DrasatorException {

    }

    @Override
    public String restore(File theBackupDir, boolean theOverwrite, String theName) throws DrasatorException {
        return null;
    }

    @Override
    public String backup(String theDb) throws DrasatorException {
        return null;
    }

    @Override
    public String backup(String theDb, File theLocation) throws DrasatorException {
        return null;
    }

    @Override
    public void copy(String theFrom, String theTo) throws DrasatorException {

    }

    @Override
    public void drop(String theDb) throws DrasatorException {

    }

    /**
     * Returns false for every database name.
     */
    @Override
    public boolean migrate(String theDb) throws DrasatorException {
        return false;
    }

    @Override
    public String online(String theDbName) throws DrasatorException {
        return null;
    }

    /**
     * The time and unit are ignored; nothing is taken offline and null is returned.
     */
    @Override
    public String offline(String theDbName, long theTime, TimeUnit theTimeUnit) throws DrasatorException {
        return null;
    }

    @Override
    public void optimize(String theDbName) throws DrasatorException {

    }

    @Override
    public Metadata getOptions(String theDb, Set<MetaProperty<?>> theOptions) throws DrasatorException {
        return null;
    }

    /**
     * Discards the value, and getOptions still returns null afterwards, so a set option cannot be
     * read back.
     */
    @Override
    public <T> void setOption(String theDb, MetaProperty<T> theProperty, T theValue) throws DrasatorException {

    }

    @Override
    public void close() throws IOException {

    }
}
