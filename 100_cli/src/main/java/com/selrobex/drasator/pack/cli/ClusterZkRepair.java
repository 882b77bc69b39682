/*
 * Runs the zk-repair command by viewing the admin connection as a ClusterAdminConnection, calling
 * repairZk on it and printing the message it returns.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "zk-repair",
         description = "Repair ZooKeeper so it matches the transaction IDs of Drasator nodes.",
         discussion = "Repair ZooKeeper so it matches the transaction IDs of Drasator nodes. This command will only update ZK if all " +
                 "Drasator nodes agree on a transaction ID and it does not match the value in ZooKeeper.")
public final class ClusterZkRepair extends SecureDrasatorAdminCommand<Void> {

    @Inject
    public ClusterZkRepair(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        final ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
        // This command makes no decision of its own about whether ZooKeeper is changed. It only
        // relays the text repairZk returns.
        final String message = aPackAdminConnection.repairZk();

        System.out.println(message);
    }

}
