/*
 * Implements Kernel as a pure pass-through: each method calls delegate() and hands its arguments,
 * its return value and any exception through without change. The target is the kernel given to the
 * constructor, held in a final field, unless a subclass overrides delegate(). Because delegate()
 * is called afresh on every forwarded call, such an override can switch the target between calls.
 * The class and its methods are not final, so a subclass can also replace single methods and leave
 * the rest forwarded.
 */
package com.selrobex.drasator;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.util.backup.Backup;
import com.drasator.stark.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * <p>An implementation of {@link Kernel} that forwards all method calls to the
 * delegate kernel returned from {@link #delegate()}.</p>
 *
 */
public class ForwardingKernel implements Kernel {

	/**
	 * The delegate
	 */
	private final Kernel mKernel;

	/**
	 * <p>Create a new {@link ForwardingKernel} with the provided {@link Kernel}</p>
	 *
	 * @param theKernel  the {@link Kernel} to forward method calls to
	 */
	public ForwardingKernel(final Kernel theKernel) {
		// The kernel is stored once and never reassigned, and it is not checked here. Unless
		// delegate() is overridden, a null kernel makes the first forwarded call throw
		// NullPointerException.
		mKernel = theKernel;
	}

    /**
     * This method and getId through getConfiguration also call delegate(), so overriding
     * delegate() redirects them.
     */
    @Override
	public MetricRegistry metrics() {
		return delegate().metrics();
	}

	/**
	 * <p>Return the {@link Kernel} to use as the target of all method calls</p>
	 *
	 * @return the {@link Kernel}
	 */
	protected Kernel delegate() {
		// This is the default target. Every forwarding method reads it on each call, so an
		// override that returns another Kernel redirects every method, including those a subclass
		// does not override.
		return mKernel;
	}

	public String getId() {
		// From here on, each method is a single delegate() call that passes its parameters in the
		// same order and adds no checks, caching or exception handling of its own.
		return delegate().getId();
	}

	public UUID getLastAdminTx() {
		return delegate().getLastAdminTx();
	}

	public void updateLastAdminTx(final UUID theUUID) {
		delegate().updateLastAdminTx(theUUID);
	}

	public void initialize() throws DrasatorException {
		// No initialised flag is kept here, so whether initialize may be called twice depends only
		// on the delegate.
		delegate().initialize();
	}

	public File getHome() {
		return delegate().getHome();
	}

	public DrasatorConfiguration getConfiguration() {
		return delegate().getConfiguration();
	}

	public QueryManager getQueryManager() {
		return delegate().getQueryManager();
	}

	public StoredQueries getStoredQueries() {
		return delegate().getStoredQueries();
	}

	public StoredFunctions getStoredFunctions() {
		return delegate().getStoredFunctions();
	}

	public ServerUserManager getUserManager() {
		return delegate().getUserManager();
	}

	public RoleManager getRoleManager() {
		return delegate().getRoleManager();
	}

	public PermissionManager getPermissionManager() {
		return delegate().getPermissionManager();
	}

	@Override
	public org.apache.shiro.mgt.SecurityManager getSecurityManager() {
		return delegate().getSecurityManager();
	}

	public String createDatabase(final Metadata theDbOptions) throws DrasatorException {
		return delegate().createDatabase(theDbOptions);
	}

	public String createDatabase(final Metadata theDbOptions, final boolean theFilesCopied, final Function<Path, Resource> theContexts, final Path... toFilesToBulkLoad) throws DrasatorException {
		// The varargs path array, the copied flag and the context function are handed over as the
		// same objects, so the delegate sees exactly what the caller built.
		return delegate().createDatabase(theDbOptions, theFilesCopied, theContexts, toFilesToBulkLoad);
	}

    @Override
    public void registerDatabaseEventListener(final String theDb, final Object theListener) {
        // The listener is registered with whatever kernel delegate() returns at this moment. If an
        // override later returns another kernel, the listener stays with the earlier one.
        delegate().registerDatabaseEventListener(theDb, theListener);
    }

	public Collection<String> list() throws DrasatorException {
		return delegate().list();
	}

	public void shutdown() throws DrasatorException {
		// This wrapper holds no resources of its own, so shutdown has nothing to release here.
		// After shutdown, the wrapper works only as far as its delegate still does.
		delegate().shutdown();
	}

	public String restore(final File theBackupDir, final boolean theOverwrite, final String theName) throws DrasatorException {
		// The three restore overloads each forward to the delegate's matching overload. Only the
		// Backup variant carries the flag for keeping the original creator.
		return delegate().restore(theBackupDir, theOverwrite, theName);
	}

	@Override
	public String restore(final String theBackupLocation, final boolean theOverwrite, final String theName) throws DrasatorException {
		return delegate().restore(theBackupLocation, theOverwrite, theName);
	}

	@Override
	public String restore(final Backup theBackup, final boolean theOverwrite, final String theName, final boolean theKeepOriginalCreator) throws DrasatorException {
		return delegate().restore(theBackup, theOverwrite, theName, theKeepOriginalCreator);
	}

	public String restoreAll(final File theBackupDir) throws DrasatorException {
		return delegate().restoreAll(theBackupDir);
	}

	public String backup(final String theDb) throws DrasatorException {
		// Each backup overload maps one to one onto the delegate's overload with the same
		// parameter types. The choice between a default location, a File, a URL string or a sink
		// is resolved entirely there.
		return delegate().backup(theDb);
	}

	public String backup(final String theDb, final File theLocation) throws DrasatorException {
		return delegate().backup(theDb, theLocation);
	}

	public String backup(final String theDb, final String theUrl) throws DrasatorException {
		return delegate().backup(theDb, theUrl);
	}

	@Override
	public Backup backup(final String theDb, final Backup.BackupSink theBackupSink) throws DrasatorException {
		return delegate().backup(theDb, theBackupSink);
	}

	public String backupAll(final File theLocation) throws DrasatorException {
		return delegate().backupAll(theLocation);
	}

	@Override
	public Backup backupAll(final Backup.BackupSink theBackupSink) throws DrasatorException {
		return delegate().backupAll(theBackupSink);
	}

	public void migrate(final File theSourceDir) throws DrasatorException {
		delegate().migrate(theSourceDir);
	}

	public void drop(final String theDb) throws DrasatorException {
		delegate().drop(theDb);
	}

	public String repair(final String theDb) throws DrasatorException {
		return delegate().repair(theDb);
	}

	public String online(final String theDbName) throws DrasatorException {
		return delegate().online(theDbName);
	}

	public String offline(final String theDbName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
		return delegate().offline(theDbName, theTime, theTimeUnit);
	}

	public void hardOffline(final String theDbName) throws DrasatorException {
		delegate().hardOffline(theDbName);
	}

	public void optimize(final String theDbName, final Metadata theOptions) throws DrasatorException {
		delegate().optimize(theDbName, theOptions);
	}

	public Metadata getOptions(final String theDb, final Set<MetaProperty<?>> theOptions) throws DrasatorException {
		return delegate().getOptions(theDb, theOptions);
	}

	public Metadata getAllOptions(final String theDb) throws DrasatorException {
		return delegate().getAllOptions(theDb);
	}

	public <T> void setOption(final String theDb, final MetaProperty<T> theProperty, final T theValue) throws DrasatorException {
		// The type parameter T ties the value's type to the property at compile time. The pair is
		// forwarded exactly as given.
		delegate().setOption(theDb, theProperty, theValue);
	}

	public DatabaseConnection getConnection(final String theDb, final Options theOptions) throws DrasatorException {
		// read-permission checking is left to the delegate.
		return delegate().getConnection(theDb, theOptions);
	}

	public Database getDatabase(final String dbName) {
		return delegate().getDatabase(dbName);
	}

	public Options authenticate(final String theName, final boolean theReasoningType) throws DrasatorException {
		return delegate().authenticate(theName, theReasoningType);
	}

	public void login(final String theIP, final String theUser, final char[] thePassword) throws DrasatorAuthenticationException {
		// The password array is passed on as is, neither copied nor cleared here. Any clearing is
		// left to the delegate or the caller.
		delegate().login(theIP, theUser, thePassword);
	}

	public org.apache.shiro.subject.Subject login(final String theIP, final org.apache.shiro.authc.AuthenticationToken theToken) throws DrasatorAuthenticationException {
		// Unlike the char[] overload, this one returns the Subject that the delegate's login
		// produces.
		return delegate().login(theIP, theToken);
	}

	public DrasatorLicense getLicense() {
		return delegate().getLicense();
	}

	public void logout() {
		delegate().logout();
	}

	public Map<String, Object> currentStatus(final boolean theIncludeDbStatus) {
		// The returned map is the delegate's own object; this wrapper does not copy or filter it.
		return delegate().currentStatus(theIncludeDbStatus);
	}

	public void setServerOptions(final Options theOptions) throws DrasatorException {
		delegate().setServerOptions(theOptions);
	}

	public Options getServerOptions() {
		return delegate().getServerOptions();
	}

	public MemoryContext getMemoryContext() {
		return delegate().getMemoryContext();
	}

	public ServiceRegistry getServiceRegistry() {
		return delegate().getServiceRegistry();
	}

	public Collection<TxInfo> getTransactions(final String theDb) {
		return delegate().getTransactions(theDb);
	}

	public boolean isHealthy() {
		return delegate().isHealthy();
	}

	@Override
	public com.selrobex.drasator.process.KernelProcessManager getProcessManager() {
		return delegate().getProcessManager();
	}

	@Override
	public com.selrobex.drasator.security.token.ApiTokenManager getApiTokenManager() {
		return delegate().getApiTokenManager();
	}

	@Override
	public com.selrobex.drasator.security.PasswordPolicyEnforcer getPasswordPolicyEnforcer() {
		return delegate().getPasswordPolicyEnforcer();
	}

	@Override
	public String backup(final String theDbName, final java.util.Optional<String> theLocation, final Options theOptions) throws DrasatorException {
		// The Optional is forwarded unchanged. How an empty location is handled is decided by the
		// delegate.
		return delegate().backup(theDbName, theLocation, theOptions);
	}

	@Override
	public String backupAll() throws DrasatorException {
		return delegate().backupAll();
	}

	@Override
	public String backupAll(final String theLocation) throws DrasatorException {
		return delegate().backupAll(theLocation);
	}

	@Override
	public java.util.Collection<String> checkpoint(final String theDbName, final Options theOptions) throws DrasatorException {
		return delegate().checkpoint(theDbName, theOptions);
	}

	@Override
	public String verify(final String theDbName) throws DrasatorException {
		return delegate().verify(theDbName);
	}

	@Override
	public void copy(final String theSourceName, final String theTargetName) throws DrasatorException {
		delegate().copy(theSourceName, theTargetName);
	}

	@Override
	public void setConfigurationProperty(final String thePropertyName, final String theValue) throws DrasatorException {
		delegate().setConfigurationProperty(thePropertyName, theValue);
	}

	@Override
	public java.io.File generateDiagnosticsReport(final com.selrobex.drasator.util.report.DiagnosticsReport theReport) throws DrasatorException {
		return delegate().generateDiagnosticsReport(theReport);
	}

	@Override
	public java.nio.file.Path getTransactionLogFile(final String theDbName) throws DrasatorException {
		return delegate().getTransactionLogFile(theDbName);
	}

	@Override
	public void setEncryptionPassword(final String thePassword) throws DrasatorException {
		// Passwords and passphrases in the encryption methods from here on pass through as plain
		// strings, with no handling in this class.
		delegate().setEncryptionPassword(thePassword);
	}

	@Override
	public void changeEncryptionPassword(final String theOldPassword, final String theNewPassword) throws DrasatorException {
		delegate().changeEncryptionPassword(theOldPassword, theNewPassword);
	}

	@Override
	public void removeEncryptionPassword(final String thePassword) throws DrasatorException {
		delegate().removeEncryptionPassword(thePassword);
	}

	@Override
	public void createNewEncryptionKey(final String thePassPhrase, final String theKeyName) throws DrasatorException {
		delegate().createNewEncryptionKey(thePassPhrase, theKeyName);
	}

	@Override
	public void disableEncryption(final String thePassPhrase) throws DrasatorException {
		delegate().disableEncryption(thePassPhrase);
	}

	@Override
	public java.util.Collection<String> fileKeyList(final String thePassPhrase) throws DrasatorException {
		return delegate().fileKeyList(thePassPhrase);
	}

	@Override
	public void registerListener(final KernelEventListener theListener) {
		// As with database event listeners, the listener is attached to the delegate current at
		// the call, not to this wrapper.
		delegate().registerListener(theListener);
	}
}
