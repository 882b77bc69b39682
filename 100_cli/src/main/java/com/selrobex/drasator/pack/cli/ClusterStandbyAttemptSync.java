/*
 * Asks the node behind the admin connection to attempt a standby sync and prints the reply text.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "standby-attempt-sync", description = "Attempt to trigger a sync operation for a standby or read replica node. This command can only be run against these node types.")
public class ClusterStandbyAttemptSync extends SecureDrasatorAdminCommand<Void> {

    @Inject
    public ClusterStandbyAttemptSync(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
        // The restriction to standby or read replica nodes is not tested in this class; the call
        // goes to whichever node the connection reaches, and its returned text is printed
        // unchanged.
        String message = aPackAdminConnection.attemptSync();
        System.out.println(message);
    }
}
