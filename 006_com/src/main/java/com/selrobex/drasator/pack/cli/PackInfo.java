/*
 * Admin command that, inside performSecure, views the admin connection as a pack connection,
 * fetches the node list and prints it, treating the first entry as the coordinator and any later
 * entries as ordinary nodes. An empty list prints a single message instead, and Drasator errors
 * from the connection are rethrown as CliException.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.PackAdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.net.PasswordAuthentication;
import java.util.List;

/**
 * <p>Provides information about the nodes in a Drasator Pack cluster</p>
 * 
 */
@Command(name="info", description="Prints info about the nodes in the Drasator Pack cluster.")
public final class PackInfo extends SecureDrasatorAdminCommand<Void> {

    @Inject
    public PackInfo(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
	protected PasswordAuthentication getDefaultCredentials() {
		// Supplies the inherited ADMIN_CREDS constant as this command's default credentials.
		return ADMIN_CREDS;
	}
	
    @Override
    public void performSecure() throws DrasatorSecurityException, CliException {

        AdminConnection aConn = getAdminConnection();

        try {
            // as(...) turns the generic admin connection into the pack-specific interface that
            // offers getNodes.
            PackAdminConnection aPackAdminConnection = aConn.as(PackAdminConnection.class);
            List<String> aList = aPackAdminConnection.getNodes();

            if (aList.isEmpty()) {
                System.out.println("No nodes in the cluster");
            }
            else {
                System.out.println("Coordinator:");
                System.out.println("   " + aList.get(0));
                // Entry 0 is printed as coordinator, so the count excludes it; for example a list
                // of three entries gives 2 and prints subList(1, 3).
                int aNodeCount = aList.size() - 1;
                if (aNodeCount == 0) {
                    System.out.println("No other nodes in the cluster");
                }
                else {
                    System.out.println("Nodes:");
                    for (String aNode : aList.subList(1, aList.size())) {
                        System.out.println("   " + aNode);
                    }
                }
            }
        } catch (DrasatorException e) {
            // Wrapping keeps the method within the CliException it declares.
            throw new CliException(e);
        }
    }
}
