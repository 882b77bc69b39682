/*
 * Guice setup for versioning: registers the VersioningOptions properties, binds
 * VersioningDbProvider to VersioningDbProviderImpl, and adds ConnectableVersioningFactory as a
 * singleton to the set of ConnectableFactory bindings.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class VersioningModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {
        MetaProperties.register(VersioningOptions.class);

        bind(VersioningDbProvider.class).to(VersioningDbProviderImpl.class);

        // A set binding lets other modules add their own ConnectableFactory entries next to this
        // one.
        Multibinder.newSetBinder(binder(), ConnectableFactory.class)
            .addBinding().to(ConnectableVersioningFactory.class)
												 .in(Singleton.class);
    }
}
