/*
 * Turns a generic AdminConnection into a PackAdminConnection. This works only when the connection
 * is an AdminConnectionImpl whose underlying client is a SNARLAdminClient. The as method checks
 * this through canView first, and only then wraps the connection in a new PackAdminConnectionImpl.
 */
package com.selrobex.drasator.api.admin.pack;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;

final class PackAdminConnectionView implements AdminConnectionView<AdminConnection, PackAdminConnection> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PackAdminConnection as(AdminConnection theV) throws View.ViewException {
		if (!canView(theV, PackAdminConnection.class)) {
			throw new View.ViewException("Cannot view as a pack admin connection");
		}

		return new PackAdminConnectionImpl((AdminConnectionImpl) theV);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canView(AdminConnection theAdminConnection, Class<PackAdminConnection> theView) {
		// The && operator stops at the first false test, so the cast to AdminConnectionImpl runs
		// only once the instance check has passed. A null connection fails isInstance and yields
		// false.
		return AdminConnection.class.isInstance(theAdminConnection) &&
		       AdminConnectionImpl.class.isInstance(theAdminConnection) &&
		       (((AdminConnectionImpl) theAdminConnection).getClient().getClient() instanceof SNARLAdminClient) &&
		       PackAdminConnection.class.isAssignableFrom(theView);
	}
}
