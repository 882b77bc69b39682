/*
 * Prints a two-column table of the catalog's stored credentials under a heading line, built from
 * the pairs that listCredentials returns.
 */
package com.selrobex.drasator.catalog.cli;

import com.selrobex.common.base.Pair;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.List;
import java.util.UUID;

/**
 * List credentials in the catalog
 *
 */
@Command(name = "credentials-list",
	description = "List stored credentials for external metadata sources")
public class CatalogCredentialsList extends SecureDrasatorAdminCommand<Void> {
	@Inject
	public CatalogCredentialsList(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws Exception {
		final CatalogAdminConnection catConn = theConn.as(CatalogAdminConnection.class);
		System.out.println();
		System.out.println("Catalog Stored Credentials");
		// The first column holds each entry's UUID access key, which is the value
		// credentials-remove takes as its argument.
		TextTabularOutput aOutput = new TextTabularOutput(System.out, "Access Key", "Description");
		List<Pair<UUID,String>> creds = catConn.listCredentials();
		for (Pair<UUID,String> cred : creds) {
			// A null description becomes an empty cell, so every row fills both columns.
			aOutput.addRow(cred.first, cred.second == null ? "" : cred.second);
		}
		aOutput.output();
	}
}
