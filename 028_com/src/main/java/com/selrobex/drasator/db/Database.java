package com.selrobex.drasator.db;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

/**
 * Represents a Drasator Database
 *
 */
public interface Database extends Connectable {

	/**
	 * States reported by getState(). ComingOnline and GoingOffline lie between the two stable
	 * states, Offline and Online.
	 */
	public enum OnlineState {
		Offline,
		ComingOnline,
		Online,
		GoingOffline;
	}

	/**
	 * Bring the database online with all known indexes
	 */
	@Override
	public void initialize() throws DatabaseException, DatabaseConsistencyException;

	/**
	 * Restore the database from the given backup.
	 * @param theBackup
	 * @param theLog
	 * @throws DatabaseConsistencyException 
	 * @throws DatabaseException 
	 */
	public void restore(Backup theBackup, PrintStream theLog) throws DatabaseException, DatabaseConsistencyException;

	/**
	 * Return the name of the database
	 * @return
	 */
	public String getName();

	/**
	 * Close the database. The database will be in an uninitialized state that can not be used for anything except re-initialization
	 * @throws DatabaseException 
	 */
	@Override
	public void close() throws DatabaseException;
	
	/**
	 * Create a new connection
	 * @return
	 * @throws DatabaseException 
	 */
	public DatabaseConnection openConnection(ConnectionContext theCtx) throws DatabaseException;

	/**
	 * Return the number of open connections
	 * @return
	 */
	public int getOpenConnectionCount();

	/**
	 * Return the current options associated with this resource.
	 * NOTE: this does not include index specific options (i.e. inlining)
	 * @return
	 */
	public Metadata getOptions();

	/**
	 * Set the options associated with this resource
	 * @param theOpts
	 * @return true if the options were updated
	 * @throws DatabaseException 
	 */
	public boolean setOptions(Metadata theOpts) throws DatabaseException;

	@Override
	public void optimize() throws DatabaseException;

	/**
	 * This declares the same exceptions as initialize(), so callers must handle
	 * DatabaseConsistencyException when bringing a database online.
	 */
	public void online() throws DatabaseException, DatabaseConsistencyException;

	/**
	 * The wait is given as a count plus a TimeUnit, for example 30 and TimeUnit.SECONDS. Unlike
	 * online(), this cannot raise DatabaseConsistencyException.
	 */
	public void offline(long theTime, TimeUnit theUnit, boolean theCloseCons) throws DatabaseException;

	public void register(Object theTarget);
	
	@Override
	public void backup(Backup.BackupSink theSink) throws DatabaseException;
	
	/**
	 * Reports one of the OnlineState values; callers can use it to see whether online() or
	 * offline() has completed.
	 */
	public OnlineState getState();
}
