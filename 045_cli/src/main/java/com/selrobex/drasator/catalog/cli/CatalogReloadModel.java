/*
 * Triggers a reload of the catalog's built-in model on the server, printing a line before and
 * after the call.
 */
package com.selrobex.drasator.catalog.cli;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "reload-model",
		description = "Reload the built-in catalog model",
		examples = {
			"* Reload the model",
			"    $ drasator-admin catalog reload-model",
		})
public class CatalogReloadModel extends SecureDrasatorAdminCommand<Void> {

	@Inject
	public CatalogReloadModel(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) {
		final CatalogAdminConnection catConn = theConn.as(CatalogAdminConnection.class);
		System.out.println("Reloading catalog model...");
		catConn.reloadModel();
		// Printed only if reloadModel returns without throwing. A failure leaves just the first
		// message.
		System.out.println("Model reload completed");
	}

}
