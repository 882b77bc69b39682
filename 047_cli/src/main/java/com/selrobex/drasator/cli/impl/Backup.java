/*
 * Backs up a single named database through the admin connection. The command-line flags become
 * backup options: repair and partial are always set, and an index order is set only when one is
 * given. The target directory is passed separately as an Optional, so an absent --to arrives as an
 * empty Optional rather than null. The result of the backup call is printed to standard output.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.metadata.TextIO;
import com.selrobex.drasator.util.backup.BackupOptions;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Optional;

@Command(name = "backup",
         description = "Create a backup of an existing database.",
         discussion = "Create a complete backup copy of a database.  As opposed to export, which is a logical copy and only provides a " +
                      "snapshot of the contents of the database, a backup is a physical copy and preserves database metadata in addition to the " +
                      "contents so an exact copy can be made during a restore.  By default, backups are stored in the '.backup' directory in your " +
                      "Drasator home, but you can use the 'backup.dir' property in your 'drasator.configuration' file to specify a different " +
                      "location for backups or you can override any default using the -t/--to option.  Within the backup directory, backups are stored by " +
                      "database, and for each database, in date-versioned directories.\n" +
                      "\n" +
                      "Your typical backup directory would have a layout similar to this:\n" +
                      ".backup/myDb/2013-10-02\n" +
                      ".backup/myDb/2013-10-11\n" +
                      ".backup/myOtherDb/2013-06-21\n" +
                      "\n" +
                      "Within each of those directories are the actual backups themselves.  If you want to restore a database from\n" +
                      "one of those backups, you will have to use the complete path to the backup, not just the path to the top\n" +
                      "level directory as specified by this property, ie, `db restore $DRASATOR_HOME/.backup/myDb/2013-10-02`",
           examples = {"* Create a backup of the 'myDatabase' database in the default backup directory:",
                       "    $ drasator-admin db backup myDatabase", "",
                       "* Save the backup of the database 'myDatabase' to a specific directory:",
                       "    $ drasator-admin db backup --to /my/backup/dir myDatabase", "",
                       "* Create a backup using the PSOC index and repairing corruption issues:",
                       "    $ drasator-admin db backup --repair --index PSOC /my/backup/dir myDatabase"}
)
public final class Backup extends SecureDrasatorAdminCommand<Void> {

    @Option(name = {"-t", "--to"}, title = "backup location",
            description = "Provide a specific location to save the backup; overrides the default location.")
    public String mBackupDir;

    // Kept as raw text and converted to an IndexOrder only in performSecure. The accepted
    // spellings are decided by the TextIO reader, not by this field.
    @Option(name = "--index", title = "index order",
            description = "Specify an index order to be used for creating the backup. Each index order contains the same data so this " +
                          "option has no effect under normal conditions. But if an index corruption is detected via the 'db verify' " +
                          "command then this option can be used to select a specific index order. Allowed values are {SPO, PSO, POS, " +
                          "OSP, SPOC, PSOC, POSC, OSPC}")
    public String mIndexOrder;

    @Option(name = "--repair", arity = 0,
            description = "Repair the backup. If an index is corrupted then creating a backup would preserve the corruption. This option " +
                          "enables an additional processing step that will create a clean backup without the corruption. The index will stay " +
                          "corrupted so the clean backup should be restored to fix the corruption. The 'db verify' command should be used " +
                          "prior to this option to check if repair is necessary and possible.")
    public boolean isRepair = false;

    // Defaults to false and is forwarded as BackupOptions.PARTIAL whether or not --repair is set.
    @Option(name = "--partial", arity = 0,
            description = "When a repairing backup is being generated the operation will fail even if a single triple cannot be repaired. " +
                          "Enabling this option will create the backup with as many triples as possible.")
    public boolean isPartial = false;

    // Required by the annotation, yet performSecure still checks it for null before use.
    @Arguments(title = "db",
               description = "The database which should be backed up",
               required = true)
    public String mDb;

    @Inject
    public Backup(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // Fails fast with a CliException before any options are built or the server is contacted.
        if (mDb == null) {
            throw new CliException(get("backup.missing.name"));
        }

        Options aOptions = Options.create()
                                  .set(BackupOptions.REPAIR, isRepair)
                                  .set(BackupOptions.PARTIAL, isPartial);
        if (mIndexOrder != null) {
            // Parsed only when --index was given; otherwise INDEX_ORDER is left unset, and any
            // parse failure occurs before the backup call.
            IndexOrder aOrder = TextIO.forClass(IndexOrder.class).read(mIndexOrder);

            aOptions.set(BackupOptions.INDEX_ORDER, aOrder);
        }

        // ofNullable turns a missing --to into Optional.empty instead of passing a null argument.
        System.out.println(theConn.backup(mDb,
                                          Optional.ofNullable(mBackupDir),
                                          aOptions));

    }
}
