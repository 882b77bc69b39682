/*
 * Wraps a data source so that calls reaching it first pass a Shiro permission check keyed by the
 * wrapped source's entity name as a string. The check runs before the delegate call, so a refused
 * call never touches the delegate. Availability, sharability, entity name, type and dependencies
 * are passed through without any check, and close does nothing.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

/**
 * A data source handed out by the secured registry: each call first checks the current user's
 * permission on the data source (read to use it, write to change it), then goes to the data source
 * it wraps.
 */
public final class SecuredDataSource implements DataSource {

    /**
     * Set once in the constructor; every call ends up here.
     */
    private final DataSource mDelegate;

    public SecuredDataSource(final DataSource theDelegate) {
        mDelegate = theDelegate;
    }

    /**
     * The wrapped data source, without permission checks.
     */
    public DataSource getDelegate() {
        return mDelegate;
    }

    private void assertRead() {
        // Shared by each read-side method; it runs before any connection, option or metadata is
        // handed out.
        ShiroUtils.require(ActionType.READ, CoreResourceType.DATA_SOURCE, mDelegate.getEntityName().toString());
    }

    private void assertWrite() {
        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATA_SOURCE, mDelegate.getEntityName().toString());
    }

    @Override
    public <T> T getConnection(final Class<T> connectionClass) {
        assertRead();
        // The connection comes from the delegate, and later use of it is not checked again here.
        return mDelegate.getConnection(connectionClass);
    }

    @Override
    public Properties getOptions() {
        assertRead();
        return mDelegate.getOptions();
    }

    @Override
    public boolean isAvailable() {
        // Not checked, so callers without read permission can still ask whether the source is
        // available or sharable.
        return mDelegate.isAvailable();
    }

    @Override
    public boolean isSharable() {
        return mDelegate.isSharable();
    }

    @Override
    public void setSharable(final boolean sharable) {
        assertWrite();
        mDelegate.setSharable(sharable);
    }

    /**
     * Refreshing metadata or counts changes stored state, so it needs write rather than read
     * permission.
     */
    @Override
    public boolean refreshMetadata(final String tableName) {
        assertWrite();
        return mDelegate.refreshMetadata(tableName);
    }

    @Override
    public boolean refreshCounts(final String tableName) {
        assertWrite();
        return mDelegate.refreshCounts(tableName);
    }

    @Override
    public Set<Statement> getMetadata() {
        assertRead();
        return mDelegate.getMetadata();
    }

    @Override
    public void replaceMetadata(final Collection<Statement> statements) {
        assertWrite();
        mDelegate.replaceMetadata(statements);
    }

    @Override
    public void test() {
        assertRead();
        mDelegate.test();
    }

    @Override
    public <T extends DataSource> T as(final Class<T> theClass) {
        // The result is whatever the delegate returns; this method does not wrap it.
        assertRead();
        return mDelegate.as(theClass);
    }

    @Override
    public IRI getEntityName() {
        // Not checked; assertRead itself needs the entity name.
        return mDelegate.getEntityName();
    }

    @Override
    public Set<Statement> toRdf() {
        assertRead();
        return mDelegate.toRdf();
    }

    @Override
    public IRI getType() {
        return mDelegate.getType();
    }

    @Override
    public Set<ToRdf> getDependencies() {
        return mDelegate.getDependencies();
    }

    /**
     * Closing is the registry's business: the wrapper leaves the shared data source open.
     */
    @Override
    public void close() {
    }
}
