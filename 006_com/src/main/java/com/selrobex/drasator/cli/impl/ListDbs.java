/*
 * Prints the names of all databases known to the admin connection as a one-column text table in
 * sorted order, or a localized message when there are none. Authorization, other security and
 * other library failures are each turned into a CliException here rather than propagated.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.AbstractTabularOutput;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@Command(name = "list", description = "Lists all databases.")
public final class ListDbs extends SecureDrasatorAdminCommand<Void> {

	@Inject
	public ListDbs(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		try {
			// Copied into a mutable list because the collection is sorted in place on the next
			// line.
			final List<String> aDatabases = new LinkedList<String>(getAdminConnection().list());
			Collections.sort(aDatabases);

			if (aDatabases.isEmpty()) {
				System.out.println(get("list.no.databases"));
			}
            else {
				final AbstractTabularOutput aTable = new TextTabularOutput(System.out, new String[]{ "Databases" });

				for (final String aDatabase : aDatabases) {
					aTable.addRow(aDatabase);
				}

				aTable.output();
			}
		}
        catch (DrasatorAuthorizationException e) {
			// The authorization case is caught before the general security case so it gets the
			// permission-denied message rather than the generic failure message.
			throw new CliException(get("auth.permission.denied"));
		}
        catch (DrasatorSecurityException e) {
			throw new CliException(get("auth.generic.failure"));
		}
		catch (DrasatorException e) {
			throw new CliException(e);
		}
	}
}
