package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

/**
 *CLI command for upgrading a standby node to a full node
 */

@Command(name = "standby-join",
         description = "Instruct a standby node to upgrade itself to a full node")
public class ClusterStandbyJoin extends SecureDrasatorAdminCommand<Void> {
	
	@Inject
	public ClusterStandbyJoin(PasswordReader theReader) {
		super(theReader);
	}
	
	@Override
	public  void performSecure(AdminConnection theConn) throws DrasatorException {
		ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
		// Any failure propagates as a DrasatorException, and nothing is printed on success.
		aPackAdminConnection.standbyJoin();
	}
}
