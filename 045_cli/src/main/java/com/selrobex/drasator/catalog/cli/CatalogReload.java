/*
 * Asks the server to reload catalog data for one metadata provider, or for every provider when the
 * argument is "*". For "*", the provider names come from the current catalog status. Each provider
 * is then reloaded in turn through reloadCatalog, which prints one progress line per provider.
 */
package com.selrobex.drasator.catalog.cli;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.catalog.CatalogProviderStatus;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;
import com.drasator.stark.Values;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

@Command(name = "reload",
		description = "Reload the catalog",
		examples = {
			"* Reload only the Purview provider",
			"    $ drasator-admin catalog reload urn:purview",
			"",
			"* Reload all providers (including quotes to prevent shell from expanding wildcard)",
			"    $ drasator-admin catalog reload '*'"
		})
public class CatalogReload extends SecureDrasatorAdminCommand<Void> {

	@Arguments(description = "The IRI for the provider to be reloaded or asterisk to reload all providers.",
	           required = true,
	           title = "provider")
	public String mProvider;

	@Inject
	public CatalogReload(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) {
		final CatalogAdminConnection catConn = theConn.as(CatalogAdminConnection.class);
		System.out.println("Reloading catalog data...");
		// The asterisk is matched literally, which is why the examples quote it to stop shell
		// expansion. Any other text is treated as a provider IRI.
		if (mProvider.equals("*")) {
			final com.selrobex.drasator.catalog.CatalogStatus status = catConn.getStatus();
			for (CatalogProviderStatus provider : status.getProviders()) {
				reloadCatalog(catConn, provider.getName());
			}
		}
		else {
			reloadCatalog(catConn, mProvider);
		}
		System.out.println("Reload completed");
	}

	private void reloadCatalog(final CatalogAdminConnection catConn, final String name) {
		// print, not println, so that " - done" lands on the same line as the provider name.
		System.out.print("> " + name);
		try {
			catConn.reloadCatalog(Values.iri(name));
			System.out.println(" - done");
		}
		catch (RuntimeException | Error e) {
			System.out.println();
			throw e;
		}
	}

}
