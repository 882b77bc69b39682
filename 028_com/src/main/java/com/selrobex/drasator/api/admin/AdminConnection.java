package com.selrobex.drasator.api.admin;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricOptions;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.TokenManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.util.backup.BackupOptions;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * <p>To actually use a Drasator server a real connection needs to be performed.  This is represented by the {@link AdminConnection}.  </p>
 */
public interface AdminConnection extends AutoCloseable {

	/**
	 * A timeout with no practical limit. TimeUnit conversions of Long.MAX_VALUE saturate at
	 * Long.MAX_VALUE, so it stays the largest value in any unit. Adding it to a current time in
	 * milliseconds overflows to a negative number, so it must not be used as a deadline that way.
	 */
	long NO_TIMEOUT = Long.MAX_VALUE;

	/**
	 * Return a new interface which represents {@code @this} as if it were an object of type {@code theView}.
	 *
	 * @param theView the view type. Must be a registered view type and at least one view implementation of
	 *                the passed in type must be registered (otherwise an exception will be thrown).
	 * @return an instance implementing {@code theView}, if either the interface or implementation is not registered,
	 * then an exception is thrown.
	 *
	 * @throws DrasatorException if there is a problem with either the registration, or there were no available implementing classes
	 */
	<T extends AdminConnection> T as(final Class<T> theView) throws DrasatorException;

	/**
	 * Close the connection, releasing all client-side resources that have been allocated for it. The connection will be unusable for any other operation.
	 * 
	 * @throws DrasatorException if there is a problem while closing and freeing up the client side resources of this connection
	 */
	@Override
	void close() throws DrasatorException;

	

	/**
	 * Check whether the connection is still open
	 * 
	 * @return {@code true} if the connection is open, {@code false} otherwise
	 * @throws DrasatorException If there is a problem checking if the connection is open
	 */
	boolean isOpen() throws DrasatorException;

	/**
	 * Create a new builder for a database
	 * 
	 * @param theName the name of the database
	 * @return a builder for creating the database
	 */
	DatabaseBuilder newDatabase(String theName) throws DrasatorException;

	/**
	 * Retrieve the given database metadata. Only the properties of the specified databases for which the invoking user is authorized will
	 * be returned
	 * 
	 * @param theName the name of the database to retrieve the metadata for
	 * @param theOptions the options to retrieve
	 * @return an instance of Metadata that contains each of the specified options
	 * @throws DrasatorException if there is a problem while retrieving the database instance
	 */
	Metadata get(String theName, Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException;

	/**
	 * Fetch the value of a single database metadata property
	 * 
	 * @param theName the name of the database to query
	 * @param theOption the option to retrieve
	 * @return the retrieved option value or null if the database has no such option and there is no default defined
	 * @throws DrasatorException if there is a problem while retrieving the database instance
	 */
	<T> T get(final String theName, MetaProperty<T> theOption) throws DrasatorException;

	/**
	 * Set a database option
	 * 
	 * @param theDatabase the name of the database
	 * @param theOption the option to set
	 * @param theValue the value to set the option to
	 * @return a message that results from changing the given option
	 * @throws DrasatorException if there is a problem while retrieving or setting the database instance
	 */
	<T> String set(String theDatabase, MetaProperty<T> theOption, T theValue) throws DrasatorException;

	/**
	 * Change the database from online to offline in a given amount of time.
	 *
	 * @param theName the name of the database to change state
	 * @param theTime the amount of time to wait for the state transition
	 * @param theUnit the units of the passed in time
	 * @return a message indicating the result of transition the database offline
	 * @throws DrasatorException if there is a problem while retrieving the database instance or transferring the state of the database
	 */
	String offline(String theName, long theTime, TimeUnit theUnit) throws DrasatorException;

	/**
	 * Same as {@link #offline(String, long, TimeUnit)} with a default timeout
	 *
	 * @param theName the name of the database to change state
	 * @return result of transition the database offline
	 * @throws DrasatorException if there is a problem while retrieving the database instance or transferring the state of the database
	 */
	String offline(String theName) throws DrasatorException;

	/**
	 * Change the database from offline to online
	 *
	 * @param theName the name of the database to change state
	 * @return a message indicating the result of transition the database online
	 * @throws DrasatorException if there is a problem while retrieving the database instance or transferring the state of the database
	 */
	String online(String theName) throws DrasatorException;

	/**
	 * Force an immediate optimization of the indices for a database.
	 *
	 * @param theName the name of the database to optimize
	 * @return the result of the optimization
	 * @throws DrasatorException if there is a problem while retrieving the database instance or running the optimization
	 */
	default String optimize(String theName) throws DrasatorException {
		return optimize(theName, Metadata.create());
	}

	/**
	 * Optimize the given database with the given optimization options.
	 */
	String optimize(String theName, Metadata theOptions) throws DrasatorException;

	/**
	 * Verify the given database; returns the result of the check.
	 */
	String verify(String theName) throws DrasatorException;

	/**
	 * Rename the given database.
	 */
	void renameDatabase(String theName, String theNewName) throws DrasatorException;

	/**
	 * Run a checkpoint operation (the {@code CheckpointOptions} in the options select it) on the given
	 * database; returns the names of the checkpoints concerned.
	 */
	Collection<String> checkpoint(String theDatabase, Options theOptions) throws DrasatorException;

	/**
	 * The values of the given server properties.
	 */
	Metadata getProperty(Collection<String> thePropertyNames) throws DrasatorException;

	/**
	 * Set a server property; returns the server's message.
	 */
	String setProperty(String thePropertyName, String theNewValue) throws DrasatorException;

	void setEncryptionPassword(String thePassword) throws DrasatorException;

	void changeEncryptionPassword(String theOldPassword, String theNewPassword) throws DrasatorException;

	void removeEncryptionPassword(String thePassword) throws DrasatorException;

	void createNewEncryptionKey(String thePassPhrase, String theKeyName) throws DrasatorException;

	void disableEncryption(String thePassPhrase) throws DrasatorException;

	Collection<String> fileKeyList(String thePassPhrase) throws DrasatorException;

	/**
	 * Get the list of the databases in the system.
	 *
	 * @return the names of the databases
	 * @throws DrasatorException if there is a problem while retrieving the list of databases
	 */
	Collection<String> list() throws DrasatorException;

	/**
	 * Copy the source database to a new database with the given name.
	 *
	 * @param theSourceName the source name of the database
	 * @param theNewName the name of the new database
	 * @return the result of the copy operation
	 */
	String copy(String theSourceName, String theNewName) throws DrasatorException;

	/**
	 * Repair & reindex the given database
	 *
	 * @param theName the name of the database
	 * @return the results of the repair operation
	 */
	String repair(String theName) throws DrasatorException;

	/**
	 * Shutdown the server that we are currently connected to.
	 *
	 * @throws DrasatorSecurityException if the user isn't authorized to shutdown the server
	 */
	void shutdown() throws DrasatorSecurityException;

	/**
	 * Drops the database
	 * @param theName The database name.
	 * @return The result of the drop operation.
	 * @throws DrasatorException if there is a problem while retrieving the database instance or dropping it
	 */
	String drop(String theName) throws DrasatorException;

	/**
	 * Create a backup of the given database. The backup will be placed in the server-specific backup location.
	 *
	 * @param theDatabase the name of the database
	 * @return the name of the backup
	 */
	default String backup(String theDatabase) throws DrasatorException {
		return backup(theDatabase, Optional.empty(), Options.create());
	}
	
	/**
	 * Create a backup of the given database. The backup will be placed in the server-specific backup location.
	 *
	 * @param theDatabase the name of the database
	 * @param theDirectory optional directory where to put the backup
	 * @return the full path of the backup
	 */
	default String backup(String theDatabase, File theDirectory) throws DrasatorException {
		return backup(theDatabase, Optional.ofNullable(theDirectory).map(File::getPath), Options.create());
	}

	/**
	 * Create a backup of the given database at the given location (the server's backup location if empty).
	 */
	String backup(String theDatabase, Optional<String> theBackupUrl, Options theOptions) throws DrasatorException;

	/**
	 * Back up every database to the server's backup location.
	 */
	String backupAll() throws DrasatorException;

	String backupAll(String theLocation) throws DrasatorException;

	String backupAll(File theLocation) throws DrasatorException;

	/**
	 * Back up every database to the {@link BackupOptions#BACKUP_URL} of the options, or to the server's backup
	 * location where it is not set.
	 */
	default String backupAll(Options theOptions) throws DrasatorException {
		final String aLocation = theOptions.get(BackupOptions.BACKUP_URL);
		return aLocation == null || aLocation.isEmpty() ? backupAll() : backupAll(aLocation);
	}
	
	/**
	 * Restore a previously created backup.
	 *
	 * @param theBackup a reference to the backup file
	 * @param shouldOverwrite if the database to be restored already exists, overwrite it
	 * @param theDbName the name to assign to the database; defaults to the database name stored in the backup
	 * @return the name of the restored database
	 */
	String restore(File theBackup, boolean shouldOverwrite, String theDbName) throws DrasatorException;

	String restore(String theBackup, boolean shouldOverwrite, String theDbName) throws DrasatorException;

	/**
	 * Export the transaction log of the given database over the given range: the consumer reads it in the
	 * disk transaction log format.
	 */
	void transactionLog(String theDatabase, TxLogRange theRange, TxLogConsumer theConsumer) throws DrasatorException, IOException;

	/**
	 * Replay the transaction log in the given file into the given database (if {@code theValidate}, once it is checked
	 * to hold the database's last committed transaction); returns the server's message.
	 */
	String replayTransactionLog(String theDatabase, Path theLogFile, boolean theValidate) throws DrasatorException;

	/**
	 * The manager to use to gain access to the SNARL user operations
	 *
	 * @return the user manager to use
	 * @throws UnsupportedOperationException
	 * 		if the security features are not enabled
	 */
	UserManager getUserManager();

	/**
	 * The manager to use to gain access to the SNARL role operations
	 *
	 * @return the role manager to use
	 * @throws UnsupportedOperationException
	 * 		if the security features are not enabled
	 */
	RoleManager getRoleManager();

	/**
	 * The manager to use to gain access to the SNARL permission operations
	 *
	 * @return the permission manager to use
	 * @throws UnsupportedOperationException
	 * 		if the security features are not enabled
	 */
	PermissionManager getPermissionManager();

	/**
	 * The manager to use to gain access to the query manager for making queries against a server
	 *
	 * @return the query manager instance to use
	 */
	QueryManager getQueryManager();

	/**
	 * Retrieves the current status of the server
	 *
	 * @param includeDatabaseDetails
	 *            If {@code true}, include a detailed status of the databases and connections
	 * @return the list of database details. The return object contains a top-level key {@code dbs}, along with nested keys but:
	 *         <ul>
	 *         <li>{@code user} is the request user</li>
	 *         <li>{@code versionNumber} is the Drasator build number</li>
	 *         <li>{@code up} is a boolean true/false about the server's state</li>
	 *         <li>{@code dbs} is a List of Maps of string keys, values depend on requesting user</li>
	 *         </ul>
	 * @throws DrasatorException
	 */
	default Map<String, Object> currentStatus(boolean includeDatabaseDetails) throws DrasatorException {
		return currentStatus(Options.create().set(MetricOptions.DATABASES, includeDatabaseDetails));
	}

	/**
	 * The server's metrics; {@link MetricOptions} select which.
	 */
	Map<String, Object> currentStatus(Options theOptions) throws DrasatorException;

	ProcessManager getProcessManager();

	TokenManager getTokenManager();

	/**
	 * The name of the user of this connection.
	 */
	String whoami() throws DrasatorException;

	/**
	 * Have the server write the given diagnostics report; returns the local file it was saved to.
	 */
	File generateDiagnosticReport(DiagnosticsReport theDiagnosticsReport) throws DrasatorException;

	/**
	 * Fetch the server's logs ({@code LogRetriever.Options} select which); returns the file they were saved to.
	 */
	Path getLogs(Options theOptions) throws DrasatorException;

	/**
	 * Access to the stored queries of the connected server. DelegatingAdminConnection forwards
	 * this call unchanged.
	 */
	StoredQueries getStoredQueries();

	/**
	 * Access to the stored functions of the connected server. DelegatingAdminConnection forwards
	 * this call unchanged.
	 */
	StoredFunctions getStoredFunctions();

	/**
	 * Creates builder for creating a new database
	 * @param theOptions the metadata with options to create the database from
	 * @return a builder for creating a new database
	 * @throws DrasatorException
	 */
	@Deprecated /* Use {@link #newDatabase(String)} */
	DatabaseBuilder builder(Metadata theOptions) throws DrasatorException;

	/**
	 * Create an in-memory database with the given name and return a configuration object
	 * which can be used to create a connection to that database.
	 *
	 * @param theName the name of the database to create
	 * @return a configuration object which can be used to create a connection to the corresponding database
	 * @throws DrasatorException if there is a problem while creating the database instance
	 */
	@Deprecated /* Use {@link #newDatabase(String)} with {@link IndexOptions#INDEX_TYPE} set to Memory */
	ConnectionConfiguration createMemory(final String theName) throws DrasatorException;

	/**
	 * Create an empty or restore an on-disk database with the given name and return a configuration object
	 * which can be used to create a connection to that database.
	 *
	 * @param theName the name of the database to create
	 * @return a configuration object which can be used to create a connection to the corresponding database
	 * @throws DrasatorException if there is a problem while creating the database instance
	 */
	@Deprecated /* Use {@link #newDatabase(String)} */
	DatabaseBuilder disk(String theName) throws DrasatorException;

	/**
	 * Create an empty or restore an in-memory database with the given name and return a configuration object
	 * which can be used to create a connection to that database.
	 *
	 * @param theName the name of the database to create
	 * @return a configuration object which can be used to create a connection to the corresponding database
	 * @throws DrasatorException if there is a problem while creating the database instance
	 */
	@Deprecated /* Use {@link #newDatabase(String)} with {@link IndexOptions#INDEX_TYPE} set to Memory */
	DatabaseBuilder memory(String theName) throws DrasatorException;

	/**
	 * The part of a database's transaction log to read: from a start transaction (its id or a time) to an end
	 * transaction (its id or a time). An unset bound leaves that end of the log open.
	 */
	/**
	 * Reads a transaction log exported by {@link #transactionLog}.
	 */
	@FunctionalInterface
	interface TxLogConsumer {
		void accept(InputStream theLog) throws IOException;
	}

	final class TxLogRange {
		public final UUID startTxId;

		public final UUID endTxId;

		public final Instant startDate;

		public final Instant endDate;

		private TxLogRange(final UUID theStartTxId, final UUID theEndTxId, final Instant theStartDate, final Instant theEndDate) {
			startTxId = theStartTxId;
			endTxId = theEndTxId;
			startDate = theStartDate;
			endDate = theEndDate;
		}

		public static Builder builder() {
			return new Builder();
		}

		@Override
		public String toString() {
			return "TxLogRange[" + (startTxId != null ? startTxId : startDate) + ", " + (endTxId != null ? endTxId : endDate) + "]";
		}

		public static final class Builder {
			private UUID mStartTxId;

			private UUID mEndTxId;

			private Instant mStartDate;

			private Instant mEndDate;

			private Builder() {
			}

			public Builder start(final UUID theTxId) {
				mStartTxId = theTxId;
				return this;
			}

			public Builder end(final UUID theTxId) {
				mEndTxId = theTxId;
				return this;
			}

			public Builder startDate(final Instant theDate) {
				mStartDate = theDate;
				return this;
			}

			public Builder endDate(final Instant theDate) {
				mEndDate = theDate;
				return this;
			}

			public TxLogRange build() {
				if (mStartDate != null && mEndDate != null && mStartDate.isAfter(mEndDate)) {
					throw new IllegalArgumentException("The start of a transaction log range is after its end: " + mStartDate + " > " + mEndDate);
				}
				return new TxLogRange(mStartTxId, mEndTxId, mStartDate, mEndDate);
			}
		}
	}
}
