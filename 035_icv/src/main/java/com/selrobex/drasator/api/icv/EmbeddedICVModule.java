/*
 * Adds EmbeddedICVConnection.View to the injector's set of connection views, so kernel connections
 * can be viewed as ICV connections.
 */
package com.selrobex.drasator.api.icv;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.api.ConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class EmbeddedICVModule extends AbstractModule implements DrasatorModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding()
				.to(EmbeddedICVConnection.View.class);
	}

	/**
	 * The configuration is ignored, so the view is registered in every setup that installs this
	 * module.
	 */
	public boolean isEnabled(DrasatorConfiguration theConfiguration) {
		return true;
	}
}
