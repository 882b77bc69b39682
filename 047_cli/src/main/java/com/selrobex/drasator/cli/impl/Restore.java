/*
 * Implements the restore admin command. It checks the parsed backup location and the rename and
 * overwrite options, then asks the AdminConnection to restore the backup and prints whatever that
 * call returns. The airlift command parser fills the fields before performSecure runs, and
 * performSecure receives its connection from the SecureDrasatorAdminCommand base class.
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
import io.airlift.command.Option;

@Command(name = "restore",
		 description = "Restore a database from a backup.",
		 discussion = "Restores a database from its backup.  The location of the backup should be " +
		              "the full path to the backup, not the location of the backup directory as " +
		              "specified in your Drasator configuration. By default, the name of a database " +
		              "is saved in its backup, so there is no need to specify a name for the " +
		              "restored database.  However, if you wish to restore the backup to a " +
		              "different database, a new name can be provided, which must be unique.  A " +
		              "backup will not be restored over an existing database of the same name, to " +
		              "force an overwrite using the restored database, use the -o/--overwrite flag.  " +
		              "You cannot overwrite and specify a new name. If overwrite is not specified, " +
		              "and a new name is not provided, and a database with the name of the " +
		              "database to be restored already exists, the restore operation will not " +
		              "succeed. Overwriting an existing database, while concurrently reading from " +
		              "the database is possible, but" +
		              "any writes committed to the database while the restore is taking place " +
		              "will be lost.\n" +
		              "In the cluster this command can only be used for file-based backups if there " +
		              "is a single node. It cannot be used for file-based backups in clusters with " +
		              "more than 1 node.",
		 examples = {"* Restore a database from its backup:",
				        "    $ drasator-admin db restore $DRASATOR_HOME/.backup/myDb/2012-06-21",
				        "",
				        "* Restore a database to a new copy:",
				        "    $ drasator-admin db restore --name restoredMyDb $DRASATOR_HOME/.backup/myDb/2012-06-21"}
	    )
public final class Restore extends SecureDrasatorAdminCommand<Void> {

	// Stays null unless -n/--name is given, and a non-null value cannot be combined with
	// --overwrite.
	@Option(name = {"-n", "--name"},
			title = "new name",
			description = "Specify a new name for the restored database")
	public String mName;

	// Defaults to false, so a plain restore is sent to the server without permission to replace a
	// database of the same name.
	@Option(name = {"-o", "--overwrite"},
			title = "overwrite existing",
			description = "If the database being restored already exists, overwrite the existing copy with the restored version. " +
			              "Note that data written to the database, _while_ restoring takes place might be lost.")
	public boolean mOverwrite = false;

	// Passed unchanged to the server as the backup to restore; the command itself does not check
	// that the path or URL exists.
	@Arguments(description = "The full path on disk or the URL of the backup to restore",
			   required = true,
			   title = "backup location")
	public String mBackup;

	@Inject
	public Restore(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(AdminConnection theConn) throws DrasatorException {
		// The parser marks the argument as required, but this check still rejects a null location
		// with a localized message before any server call is made.
		if (mBackup == null) {
			throw new CliException(get("restore.missing.backup.location"));
		}

		// Rename and overwrite are mutually exclusive, so for example "restore -o -n copy path"
		// fails here without contacting the server.
		if (mName != null && mOverwrite) {
			throw new CliException(get("restore.no.overwrite.and.rename"));
		}

		// A null mName is passed on as is, which leaves the choice of database name to the
		// server-side restore.
		System.out.println(theConn.restore(mBackup, mOverwrite, mName));
	}
}
