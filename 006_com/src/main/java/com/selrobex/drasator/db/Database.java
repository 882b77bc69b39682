package com.selrobex.drasator.db;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

/**
 * The overrides below narrow or widen the checked exceptions of the inherited lifecycle methods.
 * For example, initialize also declares DatabaseConsistencyException, and close declares only
 * DatabaseException.
 */
public interface Database extends Connectable {

	/**
	 * {@inheritDoc}
	 */
	@Override
	void initialize() throws DatabaseException, DatabaseConsistencyException;

	void restore(final Backup theUtility, PrintStream theLog) throws DatabaseException, DatabaseConsistencyException;

	/**
	 * Get the database name.
	 * 
	 * @return the database name
	 */
	String getName();

	/**
	 * {@inheritDoc}
	 */
	@Override
	void close() throws DatabaseException;

	/**
	 * Return an open connection to the database.
	 * 
	 * @param theBehavior
	 *            the ConnectionContext for this connection
	 * @return open database connection
	 * @throws DatabaseException
	 */
	DatabaseConnection openConnection(final ConnectionContext theBehavior) throws DatabaseException;

	/**
	 * Return the number of currently open connections
	 * 
	 * @return the current connections count
	 */
	int getOpenConnectionCount();

	/**
	 * Get the database options
	 * 
	 * @return the database options
	 */
	Metadata getOptions();

	/**
	 * Set database options.
	 * 
	 * @param theNewOptions
	 *            the new options
	 * @throws DatabaseException
	 */
	boolean setOptions(Metadata theNewOptions) throws DatabaseException;

	@Override
	void optimize() throws DatabaseException;

	/**
	 * Bring the database online
	 * 
	 * @throws DatabaseException
	 */
	void online() throws DatabaseException, DatabaseConsistencyException;

	/**
	 * Bring the database offline.
	 * 
	 * @param theTimeout
	 *            the timeout value
	 * @param theUnit
	 *            the unit for the timeout
	 * @throws DatabaseException
	 */
	void offline(long theTimeout, TimeUnit theUnit) throws DatabaseException;

	void register(Object theObject);

	/**
	 * {@inheritDoc}
	 */
	@Override
	void backup(Backup.BackupSink theSink) throws DatabaseException;

	/**
     * The state of the Database with regard to its online status.
     *
     */
	public enum OnlineState {
        /**
         * ComingOnline and GoingOffline sit between the two settled states. Reordering the
         * constants changes their ordinal() values and their compareTo order.
         */
        Offline,
        ComingOnline,
        Online,
        GoingOffline
    }

	/**
     * A value representing the online state of the database.
     *
     * @return the online state
     */
    OnlineState getState();
}
