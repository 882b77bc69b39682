/*
 * Installs the reasoning HTTP routes and adds the proof encoder to the multibound set of response
 * body encoders, where it joins any other encoders so proof lists can be written as JSON.
 */
package com.selrobex.drasator.protocols.http.reasoning.server;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoder;
import com.google.inject.multibindings.Multibinder;

public final class HTTPReasoningServiceModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		install(new ReasoningHttpRoutes());

		Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class)
		           .addBinding()
		           .to(ProofResponseBodyEncoder.class);
	}
}
