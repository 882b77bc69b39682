/*
 * Wires Guice so that requests for ExternalCompute receive ExternalComputeImpl.
 */
package com.selrobex.drasator.externalcompute.core;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.externalcompute.api.ExternalCompute;
import com.google.inject.Singleton;

public class ExternalComputeModule extends AbstractDrasatorModule {

    @Override
    protected void configure() {
        // Singleton scope means every injection point shares one instance.
        bind(ExternalCompute.class).to(ExternalComputeImpl.class).in(Singleton.class);
    }
}
