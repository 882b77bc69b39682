/*
 * Shows one database's status. It reads the creation time, the online flag and the size in a
 * single metadata call for the database named on the command line. It then prints the name, the
 * online state, the size in triples and the IDs of the queries running on that database.
 * Authorization failures, other security failures and general DBMS failures each become a
 * CliException.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Arrays;
import java.util.List;

@Command(name = "status", description = "Shows status information regarding the given database.",
         examples = { "* Show the status of the database 'myDb':", "    $ drasator-admin db status myDb" })
public final class Status extends DrasatorAdminSecureDatabase<Void> {

	@Inject
	protected Status(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		try {
			// Creation time is requested along with the other options but is not printed below.
			final Iterable<MetaProperty<?>> aOptions = Arrays.asList(new MetaProperty<?>[] { DatabaseOptions.CREATION_TIME, DatabaseOptions.ONLINE, IndexOptions.SIZE });

			final Metadata aOptionValues = getAdminConnection().get(mDatabase, aOptions);

			System.out.append("Database: ").println(mDatabase);
			// Any value other than online prints "Offline".
			System.out.append("Status  : ").println(aOptionValues.is(DatabaseOptions.ONLINE) ? "Online" : "Offline");
			System.out.append("Size    : ").println(aOptionValues.get(IndexOptions.SIZE) + " triples");
			System.out.append("Queries : ").println(getRunningQueryList(mDatabase));
		}
		catch (DrasatorAuthorizationException e) {
			throw new CliException(get("auth.permission.denied"));
		}
		catch (DrasatorSecurityException e) {
			throw new CliException(get("auth.generic.failure"));
		}
		catch (DrasatorException e) {
			throw new CliException(e);
		}
	}

	// Scans every running query and keeps the IDs of those whose database name equals theDatabase
	// exactly. It returns "None running" when nothing matches, and otherwise the list text, such
	// as "[q1, q2]". Each call makes its own request to the query manager.
	private String getRunningQueryList(final String theDatabase) throws DrasatorException {
		final List<String> aQueries = Lists.newArrayList();

		for (final QueryInfo aInfo : getAdminConnection().getQueryManager().getAllQueries()) {
			if (aInfo.getDB().equals(theDatabase)) {
				aQueries.add(aInfo.getID());
			}
		}

		return aQueries.isEmpty() ? "None running" : aQueries.toString();
	}
}
