/*
 * Implements the admin 'db migrate' command: it takes the database name kept by the
 * secure-database base class, asks the admin connection to migrate it and prints the text that
 * call returns. Failures become CliExceptions, with an unknown database reported through a
 * looked-up message naming it.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Command;

/**
 * Migrate db command
 *
 *
 */
@Command(
        name = "migrate",
        description = "Migrates a database to the latest index format.",
        discussion = "Migrates a database using a deprecated on-disk index format to the current format. " +
                     "If the database already uses the latest format, contents will not be migrated. " +
                     "Always backup databases before migrating.",
        examples = {
                "* Migrate the database 'foo':",
                "    $ drasator-admin db migrate foo"
        }
)
public final class Migrate extends DrasatorAdminSecureDatabase<Void> {

    @Inject
    public Migrate(final PasswordReader theReader) {
        super(theReader);
    }
    
    @Override
    public void performSecure() throws DrasatorSecurityException, CliException {
        String aName = mDatabase;
        try {
            String output = getAdminConnection().migrate(aName);
            System.out.println(output);
        } catch (ResourceNotFoundException e) {
            throw new CliException(get("migrate.error.unknown", aName));
        } catch (Exception e) {
            // Any other failure keeps only its message, so the cause and stack trace are not
            // carried into the CliException.
            throw new CliException(e.getMessage());
        }        
    }
}
