/*
 * Per-database connectable that does no setup or teardown of its own. It exists to open one
 * ReplicationConnectableConnection per database connection, handing it the shared Pack, the
 * database metadata and that connection's transaction log.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectableOrder;
import com.selrobex.drasator.db.ConnectionContext;

/**
 * Connectable used to trigger replication during writing transactions
 */
final class ReplicationConnectable implements Connectable {

    /**
     * The communication
     */
    private final Pack mPack;

    private final ConnectableMetadata mMetadata;

    ReplicationConnectable(Pack thePack, ConnectableMetadata theMetadata) {
        mPack = thePack;
        mMetadata = theMetadata;
    }

    @Override
    public void initialize() throws Exception {
        // no-op
    }

    @Override
    public void close() throws Exception {
        // no-op
    }

    @Override
    public ConnectableOrder dependsOn() {
        // Declared LAST in the connectable ordering, so the other connectables come before it.
        return ConnectableOrder.LAST;
    }

    @Override
    public ConnectableConnection openConnection(ConnectionContext theContext) throws Exception {
        // If the context holds no transaction log, the null passed here makes the connection
        // constructor throw.
        return new ReplicationConnectableConnection(mPack, mMetadata, theContext.get(ConnectionContext.TX_LOG));
    }
}
