/*
 * Guice module for the client side of the reasoning protocol. It installs the shared protocol
 * module and adds SNARLReasoningConnectionView to the ConnectionView set binding, next to any
 * views other modules contribute.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.selrobex.drasator.protocols.snarl.reasoning.SNARLReasoningProtocolModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLReasoningClientModule extends AbstractModule implements SNARLClientModule {

    @Override
    protected void configure() {
        install(new SNARLReasoningProtocolModule());

        Multibinder.newSetBinder(binder(), ConnectionView.class)
                   .addBinding()
                   .to(SNARLReasoningConnectionView.class);
    }
}
