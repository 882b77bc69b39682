/*
 * Turns an admin connection into a ClusterAdminConnection when it is an AdminConnectionImpl whose
 * inner client is a SNARL admin client. as checks this with canView and then wraps the connection
 * in a SNARLClusterAdminConnection.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;

/**
 * <p>View that allows one to transform an AdminConnection into a {@link com.selrobex.drasator.api.admin.pack.ClusterAdminConnection}.</p>
 */
public final class SNARLClusterAdminConnectionView implements AdminConnectionView<AdminConnection, ClusterAdminConnection> {

	@Override
	public ClusterAdminConnection as(final AdminConnection theV) throws View.ViewException {
		// as refuses anything canView rejects, so the AdminConnectionImpl cast below cannot fail.
		if (!canView(theV, ClusterAdminConnection.class)) {
			throw new View.ViewException("Cannot view as a cluster admin connection");
		}

		return new SNARLClusterAdminConnection((AdminConnectionImpl) theV);
	}

	@Override
	public boolean canView(final AdminConnection theAdminConnection, final Class<ClusterAdminConnection> theView) {
		// isInstance is false for null, so a null connection returns false before getClient is
		// called. getClient().getClient() reaches the raw client held by the connection's stateful
		// client.
		return AdminConnection.class.isInstance(theAdminConnection) && AdminConnectionImpl.class.isInstance(theAdminConnection) && //
		       AdminConnectionImpl.class.cast(theAdminConnection).getClient().getClient() instanceof SNARLAdminClient && //
		       ClusterAdminConnection.class.isAssignableFrom(theView);
	}
}
