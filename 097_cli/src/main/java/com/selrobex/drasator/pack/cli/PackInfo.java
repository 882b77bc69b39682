/*
 * Admin command that fetches the Pack cluster's node list over an authenticated admin connection
 * and prints it to standard output. The coordinator prints first, then the other nodes. The secure
 * base command handles credentials and uses ADMIN_CREDS as the default.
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

@Command(name = "info",
         description = "Prints info about the nodes in the Drasator Pack cluster.")
public final class PackInfo extends SecureDrasatorAdminCommand<Void> {

    /**
     * Guice injects the PasswordReader that is handed to the secure base command.
     */
    @Inject
    public PackInfo(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    protected PasswordAuthentication getDefaultCredentials() {
        return ADMIN_CREDS;
    }

    /**
     * Element 0 of the node list is the coordinator and the rest are ordinary nodes. An empty list
     * and a coordinator-only list each print their own message. A DrasatorException is rethrown as
     * a CliException.
     */
    @Override
    public void performSecure() throws DrasatorSecurityException, CliException {
		AdminConnection aConn = getAdminConnection();

		try {

            // Views the generic admin connection as its Pack-specific type to reach getNodes.
            PackAdminConnection aPackAdminConnection = aConn.as(PackAdminConnection.class);

            List<String> aList = aPackAdminConnection.getNodes();

            if (aList.isEmpty()) {
                System.out.println("No nodes in the cluster");
            }
            else {
                System.out.println("Coordinator:");
                System.out.println("   " + aList.get(0));

                // Example: for [c, n1, n2] the count is 2, so c prints under Coordinator and n1,
                // n2 under Nodes; for [c] the count is 0.
                int aNodeCount = aList.size()-1;

                if (aNodeCount == 0) {
                    System.out.println("No other nodes in the cluster");
                }
                else {
                    System.out.println("Nodes:");
                    // subList(1, size) skips element 0, which has already been printed as the
                    // coordinator.
                    for(String aNode : aList.subList(1, aList.size())){
                        System.out.println("   " + aNode);
                    }
                }
            }
        } catch (DrasatorException e) {
			throw new CliException(e);
		}
    }
}
