/*
 * Guice module for the server side of the reasoning protocol. It adds three ServerFunction
 * bindings to the set and installs the shared protocol module. Each bound function claims exactly
 * one message type through getMessageRange and canHandle: ExplainInference, IsConsistent or
 * ExplainInconsistency.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.server;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.snarl.reasoning.SNARLReasoningProtocolModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLReasoningServerModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {
        // Each newSetBinder call adds to the same ServerFunction set, and to entries other modules
        // contribute, instead of replacing them.
        Multibinder.newSetBinder(binder(), ServerFunction.class)
                   .addBinding()
                   .to(ExplainInferenceServerFunction.class);

        Multibinder.newSetBinder(binder(), ServerFunction.class)
                   .addBinding()
                   .to(IsConsistentServerFunction.class);

        Multibinder.newSetBinder(binder(), ServerFunction.class)
                .addBinding()
                .to(ExplainInconsistencyServerFunction.class);

        install(new SNARLReasoningProtocolModule());
    }
}
