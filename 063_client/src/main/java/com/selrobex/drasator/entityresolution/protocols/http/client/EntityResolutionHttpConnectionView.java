/*
 * Turns a plain Connection into an EntityResolutionConnection by wrapping it in
 * EntityResolutionConnectionImpl, but only for HTTP connections.
 */
package com.selrobex.drasator.entityresolution.protocols.http.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.enityresolution.api.EntityResolutionConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

public class EntityResolutionHttpConnectionView implements ConnectionView<Connection, EntityResolutionConnection> {

	@Override
	public EntityResolutionConnection as(Connection theConnection) throws View.ViewException {
		return new EntityResolutionConnectionImpl(theConnection);
	}

	@Override
	public boolean canView(Connection theConnection, Class<EntityResolutionConnection> theViewType) {
		// Both conditions must hold, which keeps the HttpConnection cast inside
		// EntityResolutionConnectionImpl from failing.
		return theConnection instanceof HttpConnection && EntityResolutionConnection.class.isAssignableFrom(theViewType);
	}
}
