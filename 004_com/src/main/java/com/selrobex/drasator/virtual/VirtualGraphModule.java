/*
 * Guice module for virtual graphs. It adds the virtual graph service and the connectable factory
 * to their multibound sets and binds the registry interface twice, under two keys; every binding
 * is a singleton.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.plan.eval.service.Service;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

public final class VirtualGraphModule extends AbstractDrasatorModule {
    protected void configure() {
        Multibinder.newSetBinder(binder(), Service.class).addBinding().to(VirtualGraphService.class).in(Singleton.class);
        // The unannotated registry key resolves to the secured registry.
        bind(VirtualGraphRegistry.class).to(SecuredVirtualGraphRegistry.class).in(Singleton.class);
        // The same interface under the key named "SecuredVirtualGraphRegistry.base" resolves to
        // the default registry. This gives two distinct singletons for one interface.
        bind(VirtualGraphRegistry.class).annotatedWith(Names.named("SecuredVirtualGraphRegistry.base")).to(DefaultVirtualGraphRegistry.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(VirtualGraphConnectableFactory.class).in(Singleton.class);
    }
}
