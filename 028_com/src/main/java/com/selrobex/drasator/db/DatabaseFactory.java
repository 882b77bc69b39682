package com.selrobex.drasator.db;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Optional;

import java.io.File;
import java.io.PrintStream;

/**
 * T fixes the Database type that both create and restore return.
 */
public interface DatabaseFactory<T extends Database> extends ConnectableFactory<T> {

	/**
	 * Create a database for the given metadata and index
	 * @param theOpts
	 * @param theIndex
	 * @return
	 */
	@Override
	public Optional<T> create(ConnectableMetadata theOpts, Index theIndex);

	/**
	 * Unlike create, restore declares checked exceptions and takes a temporary directory.
	 */
	public Optional<T> restore(ConnectableMetadata theOpts, File theTempDir, Backup theBackup, PrintStream theLog) throws DatabaseException, DatabaseConsistencyException;
}
