/*
 * Backs up every database of a server in one admin call. The run's timestamp and the optional
 * target location are packed into an Options map and passed to backupAll on the admin connection,
 * and its result is printed to standard output. No state is kept between runs.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.util.backup.BackupOptions;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.text.SimpleDateFormat;
import java.util.Date;

@Command(name = "backup",
                 description = "Creates a backup of all databases in the given Drasator instance",
                 discussion = "Creates a backup of all databases in the given Drasator instance. By default, backups are stored in the '.backup' directory in your Drasator home," +
                              " but you can use the 'backup.dir' property in your 'drasator.configuration' file to specify a different location for backups or you can override any" +
                              " default.",
                 examples = {"* Create a backup of all databases in the default backup directory:",
	                             "    $ drasator-admin server backup", "",
	                             "Create a backup of all databases and save it in the given location:",
	                             "    $ drasator-admin server backup /path/to/backup/dir/on/server", "",
                               "Create a backup of all databases, saving to an AWS S3 bucket (special license required):",
	                             "    $ drasator-admin server backup s3:///bucket-name/path-in-bucket?region=us-east-1\\&AWS_ACCESS_KEY_ID=<your key id>\\&AWS_SECRET_ACCESS_KEY=<your key secret>"

                 })
public final class BackUpAll extends SecureDrasatorAdminCommand<Void> {

	// Single optional positional argument. It stays null when omitted, and that null is still
	// placed into the options as BACKUP_URL.
	@Arguments(description = "Provide a specific location to save the backup on the server side; overrides the default location.",
	           required = false,
	           title = "Backup location")
	private String mBackupDir;

	@Inject
	public BackUpAll(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
                Options aOptions = Options.create();

                // The pattern has minute precision and no seconds, so two runs started within the
                // same minute produce identical timestamp strings; formatting uses the JVM's
                // default time zone.
                SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm");
                Date now = new Date();

                aOptions.set(BackupOptions.BACKUP_TIMESTAMP, aSimpleDateFormat.format(now));
                aOptions.set(BackupOptions.BACKUP_URL, mBackupDir);

		// The value returned by backupAll is printed through its string form.
		System.out.println(theConn.backupAll(aOptions));
	}
}
