/*
 * Adds SNARLSearchConnectionView to the multibound set of ConnectionView, so it is offered
 * together with any other views that other modules bind into that set.
 */
package com.selrobex.drasator.protocols.snarl.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLSearchModule extends AbstractModule implements SNARLClientModule {

	@Override
	protected void configure() {
		final Multibinder<ConnectionView> aSet = Multibinder.newSetBinder(binder(), ConnectionView.class);

		aSet.addBinding().to(SNARLSearchConnectionView.class);
	}
}
