/*
 * Admin connection to a cluster node for sync work: listing nodes, taking a full backup, streaming
 * log data between two transactions, fetching database options, forcing a database offline and
 * recording the last admin transaction.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.Backup;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

public interface PackAdminConnection extends AdminConnection {

    List<String> getNodes();

    Backup syncFull(String theDb);

    InputStream sync(String theDb, String theStartTx, String theEndTx) throws UnknownTransactionException;

    Metadata syncDbOptions(String theDb);

    void hardOffline(String theDb);

    void updateAdminTx(UUID theTxId);
}
