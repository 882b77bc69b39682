package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.protocols.spec.client.pack.AbstractClusterAdminConnection;
import com.selrobex.protocols.spec.client.pack.ClusterAdminClient;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;

/**
 * Exposes a wrapped AdminConnectionImpl as a cluster admin connection.
 */
public final class SNARLClusterAdminConnection extends AbstractClusterAdminConnection {

	/**
	 * Creates an {@link SNARLClusterAdminConnection} that wraps {@code theConnection}
	 *
	 * @param theConnection The connection to wrap and expose as a {@code ClusterAdminConnection}
	 */
	protected SNARLClusterAdminConnection(final AdminConnectionImpl theConnection) {
		super(theConnection);
	}

	@Override
	public ClusterAdminClient createClusterAdminClient(final StatefulAdminClient theClient) {
		// The stateful client must wrap a SNARLAdminClient. SNARLClusterAdminConnectionView checks
		// this before it creates this connection.
		return new SNARLClusterAdminClientImpl((SNARLAdminClient) theClient.getClient());
	}
}
