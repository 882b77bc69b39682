/*
 * Guice module that adds ICVHttpConnectionView to the multibound set of ConnectionView
 * implementations, so HTTP connections can be viewed as ICV connections through that set.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class ICVHttpClientModule extends AbstractModule implements HttpClientModule {
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(ICVHttpConnectionView.class);
	}
}
