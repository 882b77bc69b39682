/*
 * Plugs the SNARL client into the generic virtual graph admin connection by wrapping the stateful
 * client's inner client in the SNARL virtual graph client.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.protocols.virtual.AbstractVirtualGraphAdminConnection;
import com.selrobex.drasator.protocols.virtual.VirtualGraphAdminClient;

public final class SNARLVirtualGraphAdminConnectionImpl extends AbstractVirtualGraphAdminConnection {

	protected SNARLVirtualGraphAdminConnectionImpl(final AdminConnectionImpl theConnection) {
		super(theConnection);
	}

	@Override
	public VirtualGraphAdminClient createVirtualGraphAdminClient(final StatefulAdminClient theClient) {
		// The cast fails for a client that is not SNARL; the view checks for a SNARL client before
		// building this connection.
		return new SNARLVirtualGraphAdminClientImpl((SNARLAdminClient) theClient.getClient());
	}
}
