/*
 * Registers VersioningServerFunction with Guice as one member of the set of ServerFunction
 * bindings.
 */
package com.selrobex.drasator.protocols.spec.server.versioning;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Module registering the versioning {@link ServerFunction}
 */
public final class VersioningServerModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    @SuppressWarnings("unchecked")
    protected void configure() {
        // newSetBinder lets several modules each add their own ServerFunction to the same injected
        // set.
        Multibinder<ServerFunction> aMapBinder = Multibinder.newSetBinder(binder(), ServerFunction.class);

        aMapBinder.addBinding().to(VersioningServerFunction.class);
    }
}
