/*
 * Prints the cluster's node list, labelling the first entry as coordinator and the rest as
 * ordinary nodes, or prints a notice when the list is empty.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.List;

@Command(name = "info", description = "Prints info about the nodes in the Drasator Pack cluster.")
public final class ClusterInfo extends SecureDrasatorAdminCommand<Void> {

	@Inject
	public ClusterInfo(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
		List<String> aList = aPackAdminConnection.getNodes();

		if (aList.isEmpty()) {
			System.out.println("No nodes in the cluster");
		}
		else {
			System.out.println("Coordinator:");
			System.out.println("   " + aList.get(0));

			// Counts the nodes other than the coordinator. A list of three entries gives 2,
			// printed under "Nodes:"; a one-entry list gives 0 and prints the "No other nodes"
			// message.
			int aNodeCount = aList.size() - 1;
			if (aNodeCount == 0) {
				System.out.println("No other nodes in the cluster");
			}
			else {
				System.out.println("Nodes:");
				// subList(1, size) is a view that skips index 0, so the coordinator is not printed
				// a second time.
				for (String aNode : aList.subList(1, aList.size())) {
					System.out.println("   " + aNode);
				}
			}
		}
	}
}
