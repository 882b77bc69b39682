/*
 * Registers the virtual graph admin HTTP routes and adds the admin response encoder to the shared
 * set of message response body encoders.
 */
package com.selrobex.drasator.protocols.http.server.virtual.admin;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.google.inject.multibindings.Multibinder;

public class HTTPVirtualGraphServerModule extends AbstractDrasatorModule implements DrasatorModule {

    protected void configure() {
        install(new VirtualGraphAdminRoutes());
        // A multibinder lets other modules add their own encoders to the same set.
        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class)
        	.addBinding().to(VirtualGraphAdminMessageResponseEncoder.class);
    }
}
