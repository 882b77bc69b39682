/*
 * Plugs the ICV HTTP routes into the server by installing ICVHttpRoutes as a child module of this
 * module.
 */
package com.selrobex.drasator.protocols.http.icv.server;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;

public final class ICVHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {
    @Override
    protected void configure() {
        install(new ICVHttpRoutes());
    }
}
