/*
 * Guice module for the client side of reasoning: it installs the reasoning protocol bindings and
 * adds the SNARL reasoning view to the set of ConnectionView bindings, alongside any others the
 * set holds.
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

        Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(SNARLReasoningConnectionView.class);
    }
}
