/*
 * Registers ConnectableIndexFactory as a singleton member of the Guice set of ConnectableFactory
 * bindings, alongside any other factories contributed to that set.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.drasator.db.ConnectableFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class ConnectableIndexModule extends AbstractModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(ConnectableIndexFactory.class).in(Singleton.class);
    }
}
