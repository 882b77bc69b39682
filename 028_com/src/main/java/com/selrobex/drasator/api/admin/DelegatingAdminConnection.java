/*
 * Wraps another AdminConnection and forwards every call to it unchanged, so a subclass can
 * override just the operations it wants to alter. The wrapped connection is fixed at construction
 * and is also what delegate() returns, which Guava's ForwardingObject uses, for example, in
 * toString. Exceptions from the wrapped connection propagate as they are. The four deprecated
 * creation methods work differently: they go through this object's own newDatabase rather than the
 * delegate's method of the same name, so an override of newDatabase reaches them too.
 */
package com.selrobex.drasator.api.admin;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.TokenManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.google.common.collect.ForwardingObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class DelegatingAdminConnection extends ForwardingObject implements AdminConnection {

	/**
	 * The target of every forwarded call; it is never reassigned after construction.
	 */
	private final AdminConnection mConnection;

	/**
	 * Protected, so instances come only from subclasses. The argument is stored without a null
	 * check, so a null shows up as a NullPointerException on the first forwarded call.
	 */
	protected DelegatingAdminConnection(final AdminConnection theConnection) {
		mConnection = theConnection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public DatabaseBuilder builder(Metadata theOptions) throws DrasatorException {
		// The database name comes from the option set, and setAll then applies every option from
		// that same set, NAME included, to the builder that newDatabase returned.
		return newDatabase(theOptions.get(DatabaseOptions.NAME)).setAll(theOptions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public ConnectionConfiguration createMemory(String theName) throws DrasatorException {
		// INDEX_TYPE is set to Memory after newDatabase has configured the builder, and create()
		// is called with no files, so no data is loaded.
		return newDatabase(theName).set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory).create();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public DatabaseBuilder disk(String theName) throws DrasatorException {
		// Returns exactly what newDatabase returns; no index type is set here.
		return newDatabase(theName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public DatabaseBuilder memory(String theName) throws DrasatorException {
		// Unlike createMemory, this returns the builder without calling create, so the caller can
		// still add options before creating.
		return newDatabase(theName).set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory);
	}

	@Override
	protected AdminConnection delegate() {
		// ForwardingObject reads the wrapped object here, so its toString returns the wrapped
		// connection's string.
		return mConnection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends AdminConnection> T as(final Class<T> theView) throws DrasatorException {
		// The view lookup runs on the wrapped connection, not on this wrapper.
		return mConnection.as(theView);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws DrasatorException {
		// This class keeps no open state, so every call reaches the delegate; whether a repeated
		// close is harmless depends on the delegate.
		mConnection.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() throws DrasatorException {
		// Reports the delegate's state, because this class keeps none of its own.
		return mConnection.isOpen();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DatabaseBuilder newDatabase(String theName) throws DrasatorException {
		// A subclass that overrides this also changes builder, createMemory, disk and memory,
		// because they call it.
		return mConnection.newDatabase(theName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Metadata get(String theName, Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		// Checks on the options, such as rejecting null entries, are left to the delegate.
		return mConnection.get(theName, theOptions);
	}

	@Override
	public <T> T get(final String theName, final MetaProperty<T> theOption) throws DrasatorException {
		return mConnection.get(theName, theOption);
	}

	@Override
	public <T> String set(final String theName, final MetaProperty<T> theOption, final T theValue) throws DrasatorException {
		return mConnection.set(theName, theOption, theValue);
	}

	@Override
	public String offline(final String theName, final long theTime, final TimeUnit theUnit) throws DrasatorException {
		return mConnection.offline(theName, theTime, theUnit);
	}

	@Override
	public String offline(final String theName) throws DrasatorException {
		// Forwards the one-argument form, so the delegate chooses the default timeout;
		// offline(String, long, TimeUnit) on this object is not called.
		return mConnection.offline(theName);
	}

	@Override
	public String online(final String theName) throws DrasatorException {
		return mConnection.online(theName);
	}

	@Override
	public String optimize(String theName) throws DrasatorException {
		// Forwarded directly instead of using the interface default, so a subclass override of
		// optimize(String, Metadata) is not applied to this call.
		return mConnection.optimize(theName);
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		return mConnection.list();
	}

	@Override
	public String copy(final String theSourceName, final String theNewName) throws DrasatorException {
		return mConnection.copy(theSourceName, theNewName);
	}

	@Override
	public String repair(final String theName) throws DrasatorException {
		return mConnection.repair(theName);
	}

	@Override
	public void shutdown() throws DrasatorSecurityException {
		// Only DrasatorSecurityException is declared, so any other checked failure cannot pass
		// through here, and only unchecked exceptions can.
		mConnection.shutdown();
	}

	@Override
	public String drop(final String theName) throws DrasatorException {
		return mConnection.drop(theName);
	}

	@Override
	public String backup(final String theDatabase) throws DrasatorException {
		// Bypasses the interface default, which would call backup(String, Optional, Options) on
		// this object, so that overload's overrides do not apply here.
		return mConnection.backup(theDatabase);
	}

	@Override
	public String backup(String theDatabase, File theDirectory) throws DrasatorException {
		// A null directory is passed to the delegate as given; the interface default would have
		// turned it into an empty Optional.
		return mConnection.backup(theDatabase, theDirectory);		
	}

	@Override
	public String restore(final File theBackup, final boolean isForceReplace, final String theDefaultDbName) throws DrasatorException {
		// isForceReplace and theDefaultDbName match shouldOverwrite and theDbName in the
		// interface.
		return mConnection.restore(theBackup, isForceReplace, theDefaultDbName);
	}

	@Override
	public UserManager getUserManager() {
		// The delegate may throw UnsupportedOperationException here when security features are
		// off, and the exception passes through.
		return mConnection.getUserManager();
	}

	@Override
	public RoleManager getRoleManager() {
		return mConnection.getRoleManager();
	}

	@Override
	public PermissionManager getPermissionManager() {
		return mConnection.getPermissionManager();
	}

	@Override
	public QueryManager getQueryManager() {
		return mConnection.getQueryManager();
	}

	@Override
	public Map<String, Object> currentStatus(final boolean theIncludeDbStatus) throws DrasatorException {
		// Forwarded as a boolean instead of being turned into MetricOptions here, so an override
		// of currentStatus(Options) does not see this call.
		return mConnection.currentStatus(theIncludeDbStatus);
	}

	@Override
	public StoredQueries getStoredQueries() {
		return mConnection.getStoredQueries();
	}

	@Override
	public StoredFunctions getStoredFunctions() {
		return mConnection.getStoredFunctions();
	}

	@Override
	public String optimize(final String theName, final Metadata theOptions) throws DrasatorException {
		// This is the overload that the delegate's own single-argument optimize may reach; this
		// wrapper forwards both forms separately.
		return mConnection.optimize(theName, theOptions);
	}

	@Override
	public String verify(final String theName) throws DrasatorException {
		return mConnection.verify(theName);
	}

	@Override
	public void renameDatabase(final String theName, final String theNewName) throws DrasatorException {
		mConnection.renameDatabase(theName, theNewName);
	}

	@Override
	public Collection<String> checkpoint(final String theDatabase, final Options theOptions) throws DrasatorException {
		return mConnection.checkpoint(theDatabase, theOptions);
	}

	@Override
	public Metadata getProperty(final Collection<String> thePropertyNames) throws DrasatorException {
		return mConnection.getProperty(thePropertyNames);
	}

	@Override
	public String setProperty(final String thePropertyName, final String theNewValue) throws DrasatorException {
		return mConnection.setProperty(thePropertyName, theNewValue);
	}

	@Override
	public void setEncryptionPassword(final String thePassword) throws DrasatorException {
		// Passwords and pass phrases go to the delegate as given; this class neither checks nor
		// stores them.
		mConnection.setEncryptionPassword(thePassword);
	}

	@Override
	public void changeEncryptionPassword(final String theOldPassword, final String theNewPassword) throws DrasatorException {
		mConnection.changeEncryptionPassword(theOldPassword, theNewPassword);
	}

	@Override
	public void removeEncryptionPassword(final String thePassword) throws DrasatorException {
		mConnection.removeEncryptionPassword(thePassword);
	}

	@Override
	public void createNewEncryptionKey(final String thePassPhrase, final String theKeyName) throws DrasatorException {
		mConnection.createNewEncryptionKey(thePassPhrase, theKeyName);
	}

	@Override
	public void disableEncryption(final String thePassPhrase) throws DrasatorException {
		mConnection.disableEncryption(thePassPhrase);
	}

	@Override
	public Collection<String> fileKeyList(final String thePassPhrase) throws DrasatorException {
		return mConnection.fileKeyList(thePassPhrase);
	}

	@Override
	public String backup(final String theDatabase, final Optional<String> theBackupUrl, final Options theOptions) throws DrasatorException {
		// An empty Optional is forwarded unchanged; choosing the server's backup location is up to
		// the delegate.
		return mConnection.backup(theDatabase, theBackupUrl, theOptions);
	}

	@Override
	public String backupAll() throws DrasatorException {
		return mConnection.backupAll();
	}

	@Override
	public String backupAll(final String theLocation) throws DrasatorException {
		return mConnection.backupAll(theLocation);
	}

	@Override
	public String backupAll(final File theLocation) throws DrasatorException {
		return mConnection.backupAll(theLocation);
	}

	@Override
	public String backupAll(final Options theOptions) throws DrasatorException {
		// The delegate decides where an unset or empty BACKUP_URL leads; the interface default's
		// branching on it does not run in this wrapper.
		return mConnection.backupAll(theOptions);
	}

	@Override
	public String restore(final String theBackup, final boolean isForceReplace, final String theDefaultDbName) throws DrasatorException {
		return mConnection.restore(theBackup, isForceReplace, theDefaultDbName);
	}

	@Override
	public void transactionLog(final String theDatabase, final TxLogRange theRange, final TxLogConsumer theConsumer) throws DrasatorException, IOException {
		// The IOException that the consumer or the export throws reaches the caller unchanged.
		mConnection.transactionLog(theDatabase, theRange, theConsumer);
	}

	@Override
	public String replayTransactionLog(final String theDatabase, final Path theLogFile, final boolean theValidate) throws DrasatorException {
		// The theValidate flag is passed through; any check against the database's last committed
		// transaction happens in the delegate.
		return mConnection.replayTransactionLog(theDatabase, theLogFile, theValidate);
	}

	@Override
	public Map<String, Object> currentStatus(final Options theOptions) throws DrasatorException {
		// The options select which metrics are returned, and the map comes back from the delegate
		// as it is.
		return mConnection.currentStatus(theOptions);
	}

	@Override
	public ProcessManager getProcessManager() {
		return mConnection.getProcessManager();
	}

	@Override
	public TokenManager getTokenManager() {
		return mConnection.getTokenManager();
	}

	@Override
	public String whoami() throws DrasatorException {
		return mConnection.whoami();
	}

	@Override
	public File generateDiagnosticReport(final DiagnosticsReport theDiagnosticsReport) throws DrasatorException {
		return mConnection.generateDiagnosticReport(theDiagnosticsReport);
	}

	@Override
	public Path getLogs(final Options theOptions) throws DrasatorException {
		// The path returned is wherever the delegate saved the logs.
		return mConnection.getLogs(theOptions);
	}
}
