/*
 * Implements the "migrate" command, which moves a home directory's contents from an older layout
 * into a new home. It builds an embedded Drasator with migrateFrom set to the old home and
 * security disabled, then opens an embedded admin connection only to count and report the migrated
 * databases. Nested finally blocks close the connection first and then shut down the embedded
 * server, even when a step fails.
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

@Command(
        name = "migrate",
        description = "Migrates the contents of a Drasator home directory from an old version to the current version.",
        discussion = "Migrates the contents of a Drasator home directory from an old version to the current version. " +
                     "The new home directory should exist and contain nothing but the license file." +
                     "" +
                     "Migration is not needed for most version upgrades but sometimes there are backward-incompatible " +
                     "changes between two versions (e.g. from version 5 to version 6) that requires manual migration. " +
                     "This command migrates the contents of the each database along with the system database that contains " +
                     "users, roles, permissions and other metadata. The drasator.properties file will NOT be copied automatically. " +
                     "Please consult the migration guide in Drasator documentation for any possible changes in the " +
                     "configuration options.",
        examples = {
                "* Migrate the home directory from version 5 to version 6",
                "    $ drasator-admin migrate --from /data/drasator/home5 --to /data/drasator/home6"
        }
)
public final class ServerMigrate extends AbstractDrasatorCommand<Void> {

    // Holds exactly two positional paths, old home then new home. It starts as an empty list so
    // the size check works even when nothing is given.
    @Arguments(title = {"old-drasator-home", "new-drasator-home"},
            description =  "Location of the old Drasator home directory followed by the location of new Drasator home directory.",
            required = true)
    public final List<String> mArgs = Lists.newArrayList();

    @Override
    public Void call() throws Exception {

        // One path gives size 1 and three give size 3; either way the command stops before any
        // home directory is opened.
        if (mArgs.size() != 2) {
            throw new CliException("Two home directories required for this command");
        }

        final File aOldHome = new File(mArgs.get(0));
        final File aNewHome = new File(mArgs.get(1));

        // The old home goes in through migrateFrom and the new one through home, with security
        // turned off via ServerOptions.SECURITY_DISABLED.
        final Drasator aDrasator = Drasator.builder()
                                        .migrateFrom(aOldHome)
                                        .home(aNewHome)
                                        .set(ServerOptions.SECURITY_DISABLED, true)
                                        .create();

        // The outer finally shuts the embedded server down even when connecting or listing fails.
        try {
            final AdminConnection aAdminConnection = AdminConnectionConfiguration.toEmbeddedServer()
                    .credentials("admin", "admin")
                    .connect();

            try {
                // The count is the size of the database list the embedded server reports; %,d
                // groups digits, e.g. 1,234.
                System.out.printf("Migration complete, %,d databases have been migrated%n", aAdminConnection.list().size());
            } finally {
                if (aAdminConnection != null) {
                    aAdminConnection.close();
                }
            }
        } finally {
            aDrasator.shutdown();
        }
        return null;
    }
}
