package com.selrobex.drasator.db;

/**
 * Callback to notify when a connection has been closed.
 *
 */
@FunctionalInterface
public interface ConnectionClosedCallback {

    /**
     * Called when a connection has been closed
     *
     * @param theConn the closbale connection
     */
    void connectionClosed(ConnectableConnection theConn);
}
