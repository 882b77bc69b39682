/*
 * A Guice module that adds EmbeddedCacheAdminConnectionView to the multibound set of
 * AdminConnectionView implementations, alongside any other contributed views. isEnabled returns
 * true for every configuration, so the module is always active.
 */
package com.selrobex.drasator.cache.embedded;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class EmbeddedCacheModule extends AbstractModule implements DrasatorModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(EmbeddedCacheAdminConnectionView.class);
    }

    @Override
    public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
        return true;
    }

}
