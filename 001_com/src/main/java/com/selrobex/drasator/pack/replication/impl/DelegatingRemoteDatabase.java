/*
 * Passes each RemoteDatabase call unchanged to one wrapped RemoteDatabase, so a subclass can
 * override only the calls it needs to change. Guava's ForwardingObject gets toString from
 * delegate(). Every method except ping goes through delegate(), and close also wraps whatever the
 * delegate throws.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionData;
import com.google.common.collect.ForwardingObject;

import java.io.InputStream;
import java.util.UUID;

public class DelegatingRemoteDatabase extends ForwardingObject implements RemoteDatabase {

    private final RemoteDatabase mDelegate;

    /**
     * Protected, so instances come only from subclasses or this package; the delegate stays fixed
     * for the object's whole life.
     */
    protected DelegatingRemoteDatabase(final RemoteDatabase theDelegate) {
        mDelegate = theDelegate;
    }

    @Override
    public void ping() throws DrasatorException {
        // Reads mDelegate directly, so a subclass that overrides delegate() does not change where
        // ping goes.
        mDelegate.ping();
    }

    @Override
    protected RemoteDatabase delegate() {
        return mDelegate;
    }

    @Override
    public String getName() {
        return delegate().getName();
    }

    @Override
    public String getNodeId() {
        return delegate().getNodeId();
    }

    @Override
    public void begin(final UUID txId) throws DrasatorException {
        delegate().begin(txId);
    }

    @Override
    public void prepare(final UUID txId) throws DrasatorException {
        delegate().prepare(txId);
    }

    @Override
    public void commit(final UUID txId) throws DrasatorException {
        delegate().commit(txId);
    }

    @Override
    public void rollback(final UUID txId) throws DrasatorException {
        delegate().rollback(txId);
    }

    @Override
    public void replicate(final UUID txId, final TransactionData data) throws DrasatorException {
        // The raw TransactionData is passed on as given, with no check or conversion.
        delegate().replicate(txId, data);
    }

    @Override
    public Backup syncFull() throws DrasatorException {
        return delegate().syncFull();
    }

    @Override
    public InputStream sync(final String transactionID) throws DrasatorException {
        return delegate().sync(transactionID);
    }

    @Override
    public Metadata syncDbOptions() throws DrasatorException {
        return delegate().syncDbOptions();
    }

    @Override
    public long size() throws DrasatorException {
        return delegate().size();
    }

    /**
     * Any Throwable, including an Error or an existing DrasatorException, comes out wrapped in a
     * new DrasatorException.
     */
    @Override
    public void close() throws DrasatorException {
        try {
            delegate().close();
        } catch (Throwable aThrowable) {
            throw new DrasatorException(aThrowable);
        }
    }

}
