/*
 * Bridges a generic admin connection to the catalog API: canView accepts only an
 * AdminConnectionImpl requested as CatalogAdminConnection or a subtype, and as runs that check
 * first, throwing ViewException otherwise.
 */
package com.selrobex.drasator.catalog.protocols.http.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;

public class HttpCatalogAdminConnectionView implements AdminConnectionView<AdminConnection, CatalogAdminConnection> {
    @Override
    public CatalogAdminConnection as(AdminConnection theV) throws View.ViewException {
        if (!canView(theV, CatalogAdminConnection.class)) {
            throw new View.ViewException("Cannot view as an catalog admin connection");
        }

        // Each call builds a new wrapper around theV, so catalog connections from separate calls
        // are distinct objects over one underlying connection.
        return new HttpCatalogAdminConnectionImpl((AdminConnectionImpl) theV);
    }

    @Override
    public boolean canView(AdminConnection theAdminConnection, Class<CatalogAdminConnection> theView) {
        return AdminConnectionImpl.class.isInstance(theAdminConnection) && CatalogAdminConnection.class.isAssignableFrom(theView);
    }
}
