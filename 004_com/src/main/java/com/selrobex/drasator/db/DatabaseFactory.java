package com.selrobex.drasator.db;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;

import java.io.File;

/**
 * A factory responsible for generating databases
 * 
 */
public interface DatabaseFactory {

	/**
	 * Return a new database backed by the given index
	 * 
	 * @param theDbOptions the properties of the database to create
	 * @param theSharedIndex the index backing the database
	 * @return a new database
	 * @throws DatabaseException
	 */
	Database create(ConnectableMetadata theDbOptions, Index theSharedIndex) throws DatabaseException;

	/**
	 * Create a new database from the database stored in the given home directory
	 * 
	 * @param theDbOptions the properties of the database
	 * @param home the home directory of the stored database
	 * @return the database
	 * @throws DatabaseException
	 */
	Database read(ConnectableMetadata theDbOptions, File home) throws DatabaseException,
			DatabaseConsistencyException;

	/**
	 * <p>Restore the provided backup into the specified home directory.</p>
	 *
	 * @param theMetadata the properties of the database
	 * @param theHome the home directory to restore into.
	 * @param theBackup the backup to restore.
	 * @return the restored database.
	 * @throws DatabaseException
	 */
	Database restore(final ConnectableMetadata theMetadata, final File theHome, final Backup theBackup) throws DatabaseException, DatabaseConsistencyException;

}
