/*
 * Declares the pack admin operations on top of AdminConnection: listing nodes, fetching a database
 * whole or from a transaction id, reading its options, forcing it offline, and recording an admin
 * transaction id.
 */
package com.selrobex.drasator.api.admin.pack;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

public interface PackAdminConnection extends AdminConnection {
    public List<String> getNodes();

    public Backup syncFull(String db);

    public InputStream sync(String db, String txId);

    public Metadata syncDbOptions(String db);

    public void hardOffline(String db);

    public void updateAdminTx(UUID uuid);
}
