/*
 * Declares a connection that, beyond the base connection contract, reports the index size and its
 * namespaces.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;

import org.openrdf.model.Namespace;

public interface ConnectableIndexConnection extends ConnectableConnection {

    long size() throws DrasatorException;

    /**
     * Return the namespaces for this connection.
     */
    Iterable<Namespace> getNamespaces();
}
