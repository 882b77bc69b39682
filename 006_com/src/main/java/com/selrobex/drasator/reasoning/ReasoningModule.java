/*
 * Guice setup for reasoning. It registers the ReasoningOptions properties, installs the assisted
 * ReasonerGroupFactory and binds ReasoningLimit to the license-based limit. It also adds
 * ConnectableReasonerFactory as a singleton to the set of ConnectableFactory bindings.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

public final class ReasoningModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {
        MetaProperties.register(ReasoningOptions.class);

        install(new FactoryModuleBuilder().build(ReasonerGroupFactory.class));

        bind(ReasoningLimit.class).to(ReasoningLicenseLimit.class);

        Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(ConnectableReasonerFactory.class).in(Singleton.class);
    }
}
