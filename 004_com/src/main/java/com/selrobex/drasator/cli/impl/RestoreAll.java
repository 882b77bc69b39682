/*
 * Implements the admin "restore_all" command: it passes the required backup path to the admin
 * connection's restoreAll and prints the returned value to standard output.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.io.File;

/**
 * <p>Restores server from the backup.</p>
 *
 */
@Command(name = "restore_all",
		 description = "Restore a database from a backup.",
		 discussion  = "Restores a database from its backup. ",
		 examples    = {"* Restore a database from its backup:",
		                "    $ drasator-admin db restore_all $DRASATOR_HOME/.backup/myDb/2012-06-21"})
public final class RestoreAll extends SecureDrasatorAdminCommand<Void> {

    // Taken from the single positional argument. The path is not checked for existence here; only
    // a null value is rejected.
    @Arguments(description = "The full path on disk of the backup to restore",
               required = true,
               title = "backup location")
	public File mBackup;

    @Inject
	public RestoreAll(final PasswordReader thePasswordReader) {
        super(thePasswordReader);
	}

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // Covers the case where the argument parser leaves the field unset, and reports a
        // localized message instead of passing null on.
        if (mBackup == null) {
            throw new CliException(get("restore.missing.backup.location"));
        }
        System.out.println(theConn.restoreAll(mBackup));
    }
}
