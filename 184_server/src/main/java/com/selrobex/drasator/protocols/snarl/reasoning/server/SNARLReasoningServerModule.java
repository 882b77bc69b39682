/*
 * Registers the four reasoning server functions in Guice's multibound set of ServerFunction and
 * installs the SNARL reasoning protocol module alongside them.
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
        // Each newSetBinder call for ServerFunction contributes to the same set, so these four
        // lines add bindings rather than replacing one another, and the set ends up holding all
        // four handlers.
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(ExplainInferenceServerFunction.class);
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(IsConsistentServerFunction.class);
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(ExplainInconsistencyServerFunction.class);
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(ExportSchemaServerFunction.class);

        install(new SNARLReasoningProtocolModule());
    }
}
