package com.selrobex.drasator.db.index;

import com.selrobex.drasator.db.TransactionalConnectableRWConnection;

/**
 * A representation of an active connection to an RDF index with additional support for transactions.
 */
public interface ConnectableIndexRWConnection extends ConnectableIndexConnection, TransactionalConnectableRWConnection {
}
