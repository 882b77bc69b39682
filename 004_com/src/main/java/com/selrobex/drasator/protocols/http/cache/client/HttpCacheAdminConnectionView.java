/*
 * Adapts an AdminConnection into a CacheAdminConnection when the connection is the HTTP
 * AdminConnectionImpl: canView tests the connection type and the requested class, and as throws
 * ViewException if that test fails.
 */
package com.selrobex.drasator.protocols.http.cache.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;

public class HttpCacheAdminConnectionView implements AdminConnectionView<AdminConnection, CacheAdminConnection> {

	/** {@inheritDoc} */
	@Override
	public CacheAdminConnection as(final AdminConnection theV) throws View.ViewException {
		if (!canView(theV, CacheAdminConnection.class)) {
			throw new View.ViewException("Cannot view as cache admin connection");
		}

		// The cast is covered by the canView check above; each call builds a new
		// HttpCacheAdminConnectionImpl wrapping the same connection.
		return new HttpCacheAdminConnectionImpl((AdminConnectionImpl) theV);
	}

	/** {@inheritDoc} */
	@Override
	public boolean canView(AdminConnection theAdminConnection, Class<CacheAdminConnection> theView) {
		return AdminConnectionImpl.class.isInstance(theAdminConnection) && CacheAdminConnection.class.isAssignableFrom(theView);
	}
}
