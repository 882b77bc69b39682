/*
 * Registers SNARL server bindings with Guice by installing the BARC, SNARL admin and SNARL
 * protocol modules. Both SNARL protocols are added to the shared set of Protocol implementations.
 */
package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.barc.BarcModule;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolModule;
import com.selrobex.drasator.protocols.snarl.admin.SNARLAdminModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLServerModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {
        install(new BarcModule());
        install(new SNARLAdminModule());
        install(new SNARLProtocolModule());

        Multibinder.newSetBinder(binder(), Protocol.class)
                .addBinding().to(SNARLProtocol.class);

        // The legacy protocol's injected delegate resolves to SNARLProtocol through this binding.
        bind(SNARLCoreProtocol.class).to(SNARLProtocol.class);

        // Calling newSetBinder again returns the same Protocol set, so this adds a second entry
        // alongside SNARLProtocol.
        Multibinder.newSetBinder(binder(), Protocol.class)
                .addBinding().to(SNARLLegacyProtocol.class);
    }
}
