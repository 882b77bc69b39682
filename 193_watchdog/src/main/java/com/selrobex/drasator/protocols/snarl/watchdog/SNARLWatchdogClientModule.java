/*
 * Registers the watchdog support with Guice by adding a connection view and a packet codec to
 * shared multibound sets, and registering WatchdogOptions with MetaProperties when configure()
 * runs.
 */
package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.selrobex.drasator.watchdog.WatchdogOptions;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLWatchdogClientModule extends AbstractModule implements SNARLClientModule {
    @Override
    protected void configure() {
        // newSetBinder adds to a Set<ConnectionView> that other modules may also contribute to, so
        // this view sits alongside theirs instead of replacing them.
        Multibinder.newSetBinder(binder(), ConnectionView.class)
                   .addBinding().to(SNARLWatchdogConnectionView.class);
        Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class)
                   .addBinding().to(WatchdogCodec.class);
        // This is a static call made while configure() runs, not a Guice binding.
        MetaProperties.register(WatchdogOptions.class);
    }
}
