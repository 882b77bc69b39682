/*
 * Admin command that fetches the cluster's node list over an admin connection and prints it. The
 * first entry is shown as the coordinator and the rest as ordinary nodes. Credentials come from
 * the secure base class, with ADMIN_CREDS as the default returned here.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.net.PasswordAuthentication;
import java.util.List;

@Command(name="info", description="Prints info about the nodes in the Drasator Pack cluster.")
public final class PackInfo extends SecureDrasatorAdminCommand<Void> {

	@Inject
	public PackInfo(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	protected PasswordAuthentication getDefaultCredentials() {
		return ADMIN_CREDS;
	}

	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		AdminConnection conn = getAdminConnection();
		try {
			ClusterAdminConnection packAdminConnection = conn.as(ClusterAdminConnection.class);
			List<String> list = packAdminConnection.getNodes();
			if (list.isEmpty()) {
				System.out.println("No nodes in the cluster");
			}
			else {
				System.out.println("Coordinator:");
				System.out.println("   " + list.get(0));

				// Counts the nodes besides the coordinator: a list of three gives 2, while a list
				// of one gives 0 and prints the "No other nodes" line.
				int nodeCount = list.size() - 1;
				if (nodeCount == 0) {
					System.out.println("No other nodes in the cluster");
				}
				else {
					System.out.println("Nodes:");
					for (String node : list.subList(1, list.size())) {
						System.out.println("   " + node);
					}
				}
			}

		} catch (DrasatorException e) {
			// Failures from the connection or the node lookup surface to the CLI as CliException.
			throw new CliException(e);
		}
    }
}
