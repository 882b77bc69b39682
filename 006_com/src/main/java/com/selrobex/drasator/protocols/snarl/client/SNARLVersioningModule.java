/*
 * Adds SNARLVersioningConnectionView to the Guice set of ConnectionView bindings and installs the
 * versioning protocol module. As a SNARLClientModule, it belongs to the kind SNARLDriver collects
 * through ServiceLoader.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.snarl.versioning.shared.VersioningSNARLProtocolModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLVersioningModule extends AbstractModule implements SNARLClientModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class)
		           .addBinding().to(SNARLVersioningConnectionView.class);

		install(new VersioningSNARLProtocolModule());
	}
}
