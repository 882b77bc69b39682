/*
 * Adds the embedded reasoning View to the Guice multibound set of ConnectionView entries, so
 * connections can be viewed as reasoning connections.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.api.ConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Configuration for the {@link ReasoningConnection} implementation</p>
 *
 */
public final class EmbeddedReasoningModule extends AbstractModule implements DrasatorModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class)
			       .addBinding()
			       .to(EmbeddedReasoningConnection.View.class);
	}

	@Override
	public boolean isEnabled(DrasatorConfiguration theConfiguration) {
		// The module is enabled whatever the configuration holds.
		return true;
	}
}
