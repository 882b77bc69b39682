/*
 * Lets a plain admin connection be viewed as a virtual graph admin connection when it is backed by
 * a SNARL client. canView checks the connection's class, its inner client and the requested view
 * type, and as builds the SNARL connection only after that check passes.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;

final class SNARLVirtualGraphAdminConnectionView implements AdminConnectionView<AdminConnection, VirtualGraphAdminConnection> {

	@Override
	public VirtualGraphAdminConnection as(final AdminConnection theV) throws View.ViewException {
		// Refusing here keeps the casts in the connection constructor and its client factory from
		// failing later.
		if (!canView(theV, VirtualGraphAdminConnection.class)) { 
			throw new View.ViewException("Cannot view as an R2RML admin connection");
		}
		
		return new SNARLVirtualGraphAdminConnectionImpl((AdminConnectionImpl)theV);
	}

	@Override
	public boolean canView(final AdminConnection theAdminConnection, final Class<VirtualGraphAdminConnection> theView) {
		return AdminConnection.class.isInstance(theAdminConnection) 
		      && AdminConnectionImpl.class.isInstance(theAdminConnection)
		      && ((AdminConnectionImpl)theAdminConnection).getClient().getClient() instanceof SNARLAdminClient
		      && VirtualGraphAdminConnection.class.equals(theView);
	}
}
