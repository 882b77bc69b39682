/*
 * A singleton factory that turns a generic admin connection into a cache admin connection. It
 * wraps the connection in a new EmbeddedCacheAdminConnection on each call, reusing the one
 * injected kernel and registry.
 */
package com.selrobex.drasator.cache.embedded;

import com.selrobex.common.view.View;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.api.CacheAdminConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EmbeddedCacheAdminConnectionView implements AdminConnectionView<AdminConnection, CacheAdminConnection> {

    private final Kernel mKernel;

    private final CachedDatasetRegistry mRegistry;


    @Inject
    public EmbeddedCacheAdminConnectionView(Kernel kernel, CachedDatasetRegistry registry) {
        mKernel = kernel;
        mRegistry = registry;
    }

    @Override
    public CacheAdminConnection as(AdminConnection theV) throws View.ViewException {
        // canView looks only at the requested view type, so this guard never inspects the
        // connection itself.
        if (!canView(theV, CacheAdminConnection.class)) {
            throw new View.ViewException("Inappropriate view for connection");
        }

        // Precondition: the connection must be a KernelAdminConnection; otherwise this cast throws
        // ClassCastException.
        return new EmbeddedCacheAdminConnection((KernelAdminConnection)theV, mKernel, mRegistry);
    }

    @Override
    public boolean canView(AdminConnection theAdminConnection, Class<CacheAdminConnection> theView) {
        // The connection argument is ignored.
        return theView == CacheAdminConnection.class;
    }
}
