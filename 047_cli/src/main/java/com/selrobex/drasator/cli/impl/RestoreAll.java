/*
 * Restores a home directory from a backup. call checks that a backup location was given and
 * creates the home directory if it is absent. It then passes the backup path, data directory and
 * home path to RocksBackUp, which restores either the default backup or the numbered one chosen
 * with -b. Both target paths are read from Environment.getHome() when the object is built, so the
 * home must be set before construction.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.Environment;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminCommand;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.RocksBackUp;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Restore the Drasator Home from a backup. The Drasator server should not be running on the
 * target home while this command runs. Calling this method will restore the Drasator home directory.
 * </p>
 */
@Command(name = "restore",
         description = "Restore a Drasator home from a full backup created using the \"server backup\" command",
         discussion = "Restores all backed up databases into the current home. Note:" +
                      " Drasator server should not be running on that home." +
                      "The command should be executed on the server side" +
                      "Note that DRASATOR_HOME target directory should be empty, " +
                      "if this doesn't exist it will be created automatically",
         examples = {"Restore the server and all the databases from the latest backup:",
                     "$drasator-admin server restore /path/to/backup/dir/on/server",
                     "",
                     "Restore the server and all the databases from a specific backup:",
                     "$drasator-admin server restore -b 3 /path/to/backup/dir/on/server",
                     ""})
public final class RestoreAll extends DrasatorAdminCommand<Void> {

	private final String mTargetHomeDirectory = Environment.getHome();
	// The data directory is the home plus "/data"; for example, a home of /srv/dr gives
	// /srv/dr/data.
	private final String mTargetDataDirectory = mTargetHomeDirectory + "/data";

	@Arguments(description = "The full path on the server to the backup created using the \"server backup\" command",
	           required = true, title = "backup location")
	private File mBackup;

	@Option(name = {"-b", "--backupId"},
	        title = "backup id",
	        required = false,
	        description = "The backupId whould be used for restore")
	public String mBackupId;

	@Inject
	public RestoreAll(final PasswordReader theReader) {
		super(theReader);
		// Native logging is set up in the constructor, so it is ready before call starts any
		// restore.
		NativeStorageKernel.initializeLogging("");
	}

	@Override
	public Void call() throws IOException {
		if (mBackup == null) {
			// This stops early with a message when no backup location argument reached the field.
			throw new CliException(get("restore.missing.backup.location"));
		}

		// Create the target directory
		if (!Files.exists(Paths.get(mTargetHomeDirectory))) {
			// createDirectory makes only the last path element and throws an IOException if the
			// parent directory does not exist.
			Files.createDirectory(Paths.get(mTargetHomeDirectory));
		}

		// A null or empty -b value selects RocksBackUp.restore, which takes no backup id.
		if (StringUtils.isEmpty(mBackupId)) {
			RocksBackUp.restore(mBackup.getAbsolutePath(), mTargetDataDirectory, mTargetHomeDirectory);
		} else {
			// isNumeric accepts only digits, so "-3" and "2.5" fail here. A long digit string can
			// still overflow int, and Integer.valueOf then throws NumberFormatException.
			Preconditions.checkArgument(StringUtils.isNumeric(mBackupId), "Backup id should be numerical");
			int aBackupId = Integer.valueOf(mBackupId);
			// "0" passes the digit check but is rejected here; only ids of 1 or more reach
			// restoreFromBackup.
			Preconditions.checkArgument(aBackupId > 0, "Backup id should be numerical");
			RocksBackUp.restoreFromBackup(aBackupId, mBackup.getAbsolutePath(), mTargetDataDirectory, mTargetHomeDirectory);
		}

		// The success line prints only if the restore call returned without throwing.
		System.out.println("System has been successfully restored");

		// Void commands have no value to return, so null is returned.
		return null;
	}
}
