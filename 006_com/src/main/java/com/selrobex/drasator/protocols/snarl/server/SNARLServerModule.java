/*
 * Binds the server side of SNARL by installing the BARC, admin and protocol modules. Both
 * SNARLProtocol and SNARLLegacyProtocol join the Protocol set.
 */
package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.barc.BarcModule;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolModule;
import com.selrobex.drasator.protocols.snarl.admin.SNARLAdminModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Provides the server-side configuration for SNARL.
 *
 */
public final class SNARLServerModule extends AbstractDrasatorModule implements DrasatorModule {
    @Override
    protected void configure() {
        install(new BarcModule());
        install(new SNARLAdminModule());
        install(new SNARLProtocolModule());

        Multibinder.newSetBinder(binder(), Protocol.class).addBinding().to(SNARLProtocol.class);

        // The legacy protocol takes SNARLCoreProtocol, so this binding makes it delegate to
        // SNARLProtocol.
        bind(SNARLCoreProtocol.class).to(SNARLProtocol.class);
        Multibinder.newSetBinder(binder(), Protocol.class).addBinding().to(SNARLLegacyProtocol.class);
    }
}
