/*
 * Registers the three reasoning server functions with Guice and installs the matching protocol
 * module.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.server;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.snarl.reasoning.SNARLReasoningProtocolModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>The SNARL Reasoning server module.</p>
 */
public final class SNARLReasoningServerModule extends AbstractDrasatorModule implements DrasatorModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // Each newSetBinder call for the same binder and ServerFunction type adds to one shared
        // set, so these bindings accumulate with those contributed by other modules rather than
        // replacing them.
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(ExplainInferenceServerFunction.class);
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(IsConsistentServerFunction.class);
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(ExplainInconsistencyServerFunction.class);

        install(new SNARLReasoningProtocolModule());
    }
}
