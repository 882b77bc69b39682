/*
 * Registers the watchdog with Guice: one Watchdog goes into both the kernel event listener and
 * kernel extension sets, and a status provider reading from it joins the system status providers.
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
 * Drasator module for the Watchdog
 */
public final class WatchdogModule extends AbstractDrasatorModule implements DrasatorModule {

	protected void configure() {
		// Singleton scope makes both set bindings below resolve to this one Watchdog, so events
		// and dispose reach the same instance.
		binder().bind(Watchdog.class).in(Singleton.class);

		Multibinder<KernelEventListener> aEventListeners = Multibinder.newSetBinder(binder(), KernelEventListener.class);

		aEventListeners.addBinding().to(Watchdog.class);

		Multibinder<KernelExtension> aKernelExtensions = Multibinder.newSetBinder(binder(), KernelExtension.class);

		aKernelExtensions.addBinding().to(Watchdog.class);

		Multibinder<SystemStatusProvider> aSystemStatusProviders = Multibinder.newSetBinder(binder(), SystemStatusProvider.class);

		aSystemStatusProviders.addBinding().to(WatchdogSystemStatusProvider.class).in(Singleton.class);
	}
}
