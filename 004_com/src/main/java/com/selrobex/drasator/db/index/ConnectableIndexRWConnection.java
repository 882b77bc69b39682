package com.selrobex.drasator.db.index;

import com.selrobex.drasator.db.TransactionalConnectableConnection;

/**
 * Mixin interface denoting a {@link com.selrobex.drasator.db.Connectable} connection is transactional, etc.
 *
 * A default implementation is {@link com.selrobex.drasator.db.index.ConnectableIndex#txnFor}.
 */
public interface ConnectableIndexRWConnection extends ConnectableIndexConnection, TransactionalConnectableConnection {
	
}
