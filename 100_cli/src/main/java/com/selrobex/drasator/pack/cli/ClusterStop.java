/*
 * Admin CLI command that receives an authenticated connection from its secure base class, views it
 * as a cluster admin connection and sends the shutdownAll request, printing a confirmation
 * afterwards.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "stop", description = "Issues a shutdown request to all the nodes in the Drasator cluster.")
public final class ClusterStop extends SecureDrasatorAdminCommand<Void> {

    @Inject
    public ClusterStop(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		theConn.as(ClusterAdminConnection.class).shutdownAll();
		// Reached only when shutdownAll returns normally; a thrown DrasatorException skips this
		// message and propagates to the caller.
		System.out.println("Cluster successfully received the shutdown request.");
	}
}
