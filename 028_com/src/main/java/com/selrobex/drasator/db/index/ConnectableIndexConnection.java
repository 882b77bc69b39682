package com.selrobex.drasator.db.index;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.Namespaces;

/**
 * A representation of an active connection to an RDF index.
 */
public interface ConnectableIndexConnection extends TransactionalConnectableConnection, QueryFactory {
    /**
     * Returns the number of items in the index
     *
     * @return the index size
     */
    public long size() throws DrasatorException;

    /**
     * Return the {@link Namespaces}s associated with this index
     *
     * @return the index namespaces
     */
    public Namespaces getNamespaces();
}
