/*
 * Guice configuration that binds the watchdog as a singleton, adds it to both the kernel event
 * listener set and the kernel extension set, and adds a singleton status provider that reads its
 * data.
 */
package com.selrobex.drasator.watchdog;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.SystemStatusProvider;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Encapsulate the Guice configuration for the Watchdog classes
 *
 */
public final class WatchdogModule extends AbstractDrasatorModule implements DrasatorModule {
    /**
     * @see com.google.inject.AbstractModule#configure()
     */
    @Override
    protected void configure() {
        binder().bind(Watchdog.class).in(Singleton.class);

        // Both set bindings target the same singleton binding, so kernel events and extension
        // calls such as dispose reach one shared instance and its state.
        Multibinder.newSetBinder(binder(), KernelEventListener.class).addBinding().to(Watchdog.class);

        Multibinder.newSetBinder(binder(), KernelExtension.class).addBinding().to(Watchdog.class);

        Multibinder.newSetBinder(binder(), SystemStatusProvider.class).addBinding().to(WatchdogSystemStatusProvider.class).in(Singleton.class);
    }
}
