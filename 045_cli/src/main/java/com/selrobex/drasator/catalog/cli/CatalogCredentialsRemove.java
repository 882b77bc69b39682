/*
 * Deletes one stored credential from the catalog by its access key, given as the single required
 * argument. Nothing is printed on success.
 */
package com.selrobex.drasator.catalog.cli;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.UUID;

/**
 * Remove credentials from the catalog
 *
 */
@Command(name = "credentials-remove",
	description = "Remove stored credentials for external metadata sources")
public class CatalogCredentialsRemove extends SecureDrasatorAdminCommand<Void> {
	@Arguments(description = "Remove a credential from the catalog",
	           required = true,
	           title = "credential")
	public String mKey;

	@Inject
	public CatalogCredentialsRemove(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws Exception {
		final CatalogAdminConnection catConn = theConn.as(CatalogAdminConnection.class);
		// The argument must be a UUID in standard text form, as shown by credentials-list.
		// Anything else makes UUID.fromString throw IllegalArgumentException before the server is
		// asked to remove anything.
		final UUID accessKey = UUID.fromString(mKey);
		catConn.removeCredential(accessKey);
	}
}
