/*
 * Copies a home directory into a new one by building a Drasator instance with migrateFrom set to
 * the old home and home set to the new one. Security is turned off on that instance. Once it is
 * created, the command opens an embedded admin connection and reports how many databases it lists.
 * The connection is closed, and then the instance is always shut down whether or not the report
 * succeeds.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.Drasator;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.google.common.collect.Lists;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.io.File;
import java.util.List;

@Command(name = "migrate",
        description = "Migrates the contents of a Drasator home directory from an old version to the current version.",
        discussion = "Migrates the contents of a Drasator home directory from an old version to the current version." +
                     " The new home directory should exist and contain nothing but the license file." +
                     "Migration is not needed for most version upgrades but sometimes there are backward-incompatible" +
                     " changes between two versions (e.g. from version 6 to version 7) that requires manual migration." +
                     " This command migrates the contents of the each database along with the system database that" +
                     " contains users, roles, permissions and other metadata." +
                     " The drasator.properties file will NOT be copied automatically." +
                     " Please consult the migration guide in Drasator documentation for any possible changes in the configuration options." ,
        examples = {
                "* Migrate the home directory from version 6 to version 7",
                "    $ drasator-admin migrate /data/drasator/home6 /data/drasator/home7"
        }
)
public final class ServerMigrate extends AbstractDrasatorCommand<Void> {
	// Takes both paths in one list, old home first and new home second. The count is checked in
	// call, not here.
	@Arguments(required = true,
	        description = "Location of the old Drasator home directory followed by the location of new Drasator home directory.",
	        title = {"old-drasator-home", "new-drasator-home"})
	public final List<String> mArgs = Lists.newArrayList();

	@Override
	public Void call() throws Exception {
		// The argument list takes any number of values, so one path or three paths are rejected
		// here before anything is built.
		if (mArgs.size() != 2) {
			throw new CliException("Two home directories required for this command");
		}
		final File aOldHome = new File(mArgs.get(0));
		final File aNewHome = new File(mArgs.get(1));
		// If create() throws, the try block below is never entered and shutdown is not called.
		Drasator aDrasator = Drasator.builder().migrateFrom(aOldHome).home(aNewHome).set(ServerOptions.SECURITY_DISABLED, true).create();
		try {
			// Try-with-resources closes the connection before the finally block shuts the instance
			// down.
			try (AdminConnection aAdminConnection = AdminConnectionConfiguration.toEmbeddedServer().credentials("admin", "admin").connect()) {
				// The count is the size of the connection's database list. %,d groups digits by
				// locale, so 1234 prints as "1,234" under an English locale.
				System.out.printf("Migration complete, %,d databases have been migrated%n", aAdminConnection.list().size());
			}
		}
		finally {
			// Runs even when connecting or listing throws, so the embedded instance is stopped on
			// every path after create().
			aDrasator.shutdown();
		}
		return null;
	}
}
