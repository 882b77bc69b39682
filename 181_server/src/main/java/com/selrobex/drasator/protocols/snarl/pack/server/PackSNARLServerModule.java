/*
 * Guice module that adds PackServerFunction to the shared set of ServerFunction bindings and
 * installs PackSNARLProtocolModule. The OverrideModule annotation names SPECAdminServerModule.
 */
package com.selrobex.drasator.protocols.snarl.pack.server;

import com.selrobex.common.inject.OverrideModule;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.selrobex.drasator.protocols.server.admin.SPECAdminServerModule;
import com.selrobex.drasator.protocols.snarl.pack.PackSNARLProtocolModule;
import com.google.inject.multibindings.Multibinder;

/**
 * The Pack SNARL server plugin
 */

@OverrideModule(SPECAdminServerModule.class)
public final class PackSNARLServerModule extends PackModule implements DrasatorModule {
    @Override
    protected void configure() {
        // Multibinder adds to a set that other modules also contribute to, so this adds one more
        // handler without replacing the ServerFunctions bound elsewhere.
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(PackServerFunction.class);

        install(new PackSNARLProtocolModule());
    }
}
