package com.selrobex.drasator.db;

/**
 * Provides an uncloseable wrapper around a {@link ConnectableConnection} that will not be closeable.  This is useful when a connection is
 * being handed to external code to be used so it can't close the underlying connection.
 *
 */
public final class UncloseableConnectableConnection extends DelegatingConnectableConnection {
    public UncloseableConnectableConnection(ConnectableConnection theConn) {
        super(theConn);
    }

    /**
     * Does nothing, so the wrapped connection stays open and its owner remains responsible for
     * closing it. This override also drops the checked Exception from the signature.
     */
    @Override
    public void close() {
        // nothing
    }
}
