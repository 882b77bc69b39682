/*
 * Installs the two built-in SNARL client modules and every SNARLClientModule found by
 * ServiceLoader, then adds SNARLDriver to the Guice multibound set of Driver.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.DriverModule;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClientModule;
import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;

import java.util.Collection;
import java.util.ServiceLoader;

public class SNARLDriverModule extends AbstractModule implements DriverModule {

    @Override
    protected void configure() {
        // The HashSet drops only entries that its equals treats as equal, and its iteration order
        // is unspecified.
        final Collection<SNARLClientModule> aModules = Sets.newHashSet(ServiceLoader.load(SNARLClientModule.class)
                                                                                    .iterator());

        // The built-in modules come first, followed by the discovered ones in set order.
        final Module[] aSnarlModules = ObjectArrays.concat(new Module[]{new DefaultSNARLClientModule(), new SNARLAdminClientModule()},
                                                           aModules.toArray(new Module[aModules.size()]),
                                                           Module.class);
        for (Module aModule : aSnarlModules) {
            install(aModule);
        }

        // A set binding lets other modules add their own Driver bindings alongside this one.
        Multibinder.newSetBinder(binder(), Driver.class).addBinding().to(SNARLDriver.class);
    }
}
