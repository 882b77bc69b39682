package com.selrobex.drasator.db;

import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.logging.TxLog;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * A database combines connect, optimize, backup, online/offline and repair, with failures narrowed
 * to DatabaseException.
 */
public interface Database extends Connectable, Optimizable, Backupable, Onlineable, Repairable {

	/**
	 * Narrows the failures of Connectable.initialize so callers handle only database exceptions.
	 */
	void initialize() throws DatabaseException, DatabaseConsistencyException;

	/**
	 * Return the name of this database.
	 *
	 * @return the name of this database
	 */
	String getName();

	/**
	 * @return the transaction log of this database
	 */
	TxLog getLog();

	/**
	 * Close this database and all of its open connections.
	 *
	 * @throws DatabaseException if the database could not be closed
	 */
	void close() throws DatabaseException;

	/**
	 * Open a new connection to the database.
	 *
	 * @return an open connection to the database
	 * @throws DatabaseException if the connection could not be opened
	 */
	DatabaseConnection openConnection(ConnectionContext theContext) throws DatabaseException;

	/**
	 * Return the current number of open connections.
	 *
	 * @return the current number of open connections
	 */
	int getOpenConnectionCount();

	/**
	 * Return a record for each <b>active</b> transaction.
	 *
	 * @return A record for each <b>active</b> transaction.
	 */
	Collection<TxInfo> getTransactions();

	/**
	 * Return the set of persisted options of the database.
	 *
	 * @return the options that the database was configured with
	 */
	Metadata getOptions();

	/**
	 * Update persisted database options.
	 *
	 * @throws DatabaseException if the options could not be updated
	 */
	boolean setOptions(Metadata theOptions) throws DatabaseException;

	/**
	 * Overrides here narrow the thrown type to DatabaseException, so callers need not catch plain
	 * Exception.
	 */
	@Override
	void optimize(Metadata theMetadata) throws DatabaseException;

	@Override
	void online() throws DatabaseException, DatabaseConsistencyException;

	@Override
	void offline(long theTimeout, TimeUnit theUnit, boolean theForce) throws DatabaseException;

	void register(Object theObj);

	@Override
	void backup(Backup.BackupSink theSink) throws DatabaseException;

	/**
	 * Unlike backup, this is declared here and not inherited from Backupable.
	 */
	void restore(Backup theBackup) throws DatabaseException, DatabaseConsistencyException;

	@Override
	boolean repair() throws DatabaseException;

	void drop();

	/**
	 * @return an estimate of the bytes the database's index takes on disk
	 */
	long estimateDiskSize() throws java.io.IOException;

	/**
	 * Checks the database's index: each index order against the others, the dictionary and the statistics.
	 */
	com.selrobex.drasator.index.io.IndexVerifyResult verify() throws com.selrobex.drasator.index.IndexException;
}
