/*
 * Implements Kernel by passing every call, with its arguments unchanged, to a Kernel given at
 * construction and returning that kernel's result. It forms a base for wrappers that override only
 * some methods. The wrapped kernel is reached in two ways: nine methods (metrics through
 * getConfiguration) use the field directly, and all the rest go through the overridable
 * delegate(). A subclass that overrides delegate() therefore redirects only that second group. The
 * class adds no state or checks of its own.
 */
package com.selrobex.drasator;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.drasator.stark.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;

public class ForwardingKernel implements Kernel {

	/**
	 * Fixed at construction. The target of every forwarded call, either directly or through
	 * delegate().
	 */
	private final Kernel mKernel;


	/**
	 * Stores the reference as given, with no null check. A null kernel fails with a
	 * NullPointerException on the first forwarded call.
	 */
	public ForwardingKernel(Kernel theKernel) {
		mKernel = theKernel;
	}

	/**
	 * Reads the field, not delegate(), so metrics always come from the constructor's kernel even
	 * when a subclass overrides delegate().
	 */
	@Override
	public MetricRegistry metrics() {
		return mKernel.metrics();
	}


	/**
	 * Returns the constructor's kernel. Methods from getQueryManager on call this, so overriding
	 * it changes where they go without touching the field-based methods.
	 */
	protected Kernel delegate() {
		return mKernel;
	}

	@Override
	public String getId() {
		return mKernel.getId();
	}

	/**
	 * Getter and setter both reach the wrapped kernel, so the last admin transaction id read here
	 * is whatever that kernel holds.
	 */
	@Override
	public UUID getLastAdminTx(){
		return mKernel.getLastAdminTx();
	}

	@Override
	public void updateLastAdminTx(UUID theUUID){
		mKernel.updateLastAdminTx(theUUID);
	}

	/**
	 * Initialization goes straight to the field, so it reaches the constructor's kernel even if
	 * delegate() is overridden.
	 */
	@Override
	public void initialize(Options options) throws DrasatorException {
		mKernel.initialize(options);
	}

	/**
	 * Registration and unregistration both go to the field, so a listener is always added to and
	 * removed from the same kernel.
	 */
	@Override
	public void registerListener(KernelEventListener theListener) {
		mKernel.registerListener(theListener);
	}

	@Override
	public void unregisterListener(KernelEventListener theListener) {
		mKernel.unregisterListener(theListener);
	}

	@Override
	public File getHome() {
		return mKernel.getHome();
	}

	@Override
	public DrasatorConfiguration getConfiguration() {
		return mKernel.getConfiguration();
	}

	/**
	 * The first method routed through delegate(). Each method below it follows the same pattern.
	 */
	@Override
	public KernelQueryManager getQueryManager() {
		return delegate().getQueryManager();
	}

	@Override
	public KernelProcessManager getProcessManager() {
		return delegate().getProcessManager();
	}

	@Override
	public StoredQueries getStoredQueries() {
		return delegate().getStoredQueries();
	}

	@Override
	public StoredFunctions getStoredFunctions() {
		return delegate().getStoredFunctions();
	}

	@Override
	public ServerUserManager getUserManager() {
		return delegate().getUserManager();
	}

	@Override
	public ApiTokenManager getApiTokenManager() {
		return delegate().getApiTokenManager();
	}

	@Override
	public RoleManager getRoleManager() {
		return delegate().getRoleManager();
	}

	@Override
	public PermissionManager getPermissionManager() {
		return delegate().getPermissionManager();
	}

	@Override
	public org.apache.shiro.mgt.SecurityManager getSecurityManager() {
		return delegate().getSecurityManager();
	}

	@Override
	public String createDatabase(Metadata theDbOptions) throws DrasatorException {
		return delegate().createDatabase(theDbOptions);
	}

	/**
	 * The varargs array is passed on as one array. A call with no paths passes an empty array, not
	 * null.
	 */
	@Override
	public String createDatabase(Metadata theDbOptions,boolean theFilesCopied, final Function<Path, Resource> theContexts,final Path... toFilesToBulkLoad) throws DrasatorException{
		return delegate().createDatabase(theDbOptions, theFilesCopied, theContexts, toFilesToBulkLoad);
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		return delegate().list();
	}

	@Override
	public void shutdown() throws DrasatorException {
		delegate().shutdown();
	}

	/**
	 * Each restore overload forwards to the matching overload of the wrapped kernel, with the
	 * overwrite flag and name unchanged.
	 */
	@Override
	public String restore(File theBackupDir, boolean theOverwrite, String theName) throws DrasatorException {
		return delegate().restore(theBackupDir, theOverwrite, theName);
	}

	@Override
	public String restore(String theBackupLocation, boolean theOverwrite, String theName) throws DrasatorException {
		return delegate().restore(theBackupLocation, theOverwrite, theName);
	}
	@Override
	public String restore(Backup theBackup, boolean theOverwrite, String theName, boolean theKeepOriginalCreator)  throws DrasatorException {
		return delegate().restore(theBackup, theOverwrite, theName, theKeepOriginalCreator);
	}

	@Override
	public String restoreAll(File theBackupDir) throws DrasatorException {
		return delegate().restoreAll(theBackupDir);
	}

	/**
	 * The Optional is forwarded as is, so an empty Optional reaches the wrapped kernel unchanged.
	 */
	@Override
	public String backup(String theDb, Optional<String> theBackupUrl, Options theOptions) throws DrasatorException {
		return delegate().backup(theDb, theBackupUrl, theOptions);
	}

	@Override
	public String backup(String theDb, Backup.BackupSink theBackupSink, Options theOptions) throws DrasatorException {
		return delegate().backup(theDb, theBackupSink, theOptions);
	}

	/**
	 * The four backupAll overloads map one to one onto the wrapped kernel's overloads. Only the
	 * sink form returns a Backup; the others return a String.
	 */
	@Override
	public String backupAll() throws DrasatorException {
		return delegate().backupAll();
	}

	@Override
	public String backupAll(String theLocation) throws DrasatorException {
		return delegate().backupAll(theLocation);
	}

	@Override
	public String backupAll(File theLocation) throws DrasatorException {
		return delegate().backupAll(theLocation);
	}

	@Override
	public Backup backupAll(Backup.BackupSink theBackupSink) throws DrasatorException {
		return delegate().backupAll(theBackupSink);
	}

	@Override
	public Collection<String> checkpoint(String theDb, Options theOptions) throws DrasatorException {
		return delegate().checkpoint(theDb, theOptions);
	}

	@Override
	public void migrate(File theSourceDir) throws DrasatorException {
		delegate().migrate(theSourceDir);
	}

	@Override
	public void drop(String theDb)throws DrasatorException{
		delegate().drop(theDb);
	}

	/**
	 * Passwords and passphrases in these encryption methods are only passed through. This class
	 * keeps no field for them.
	 */
	@Override
	public void setEncryptionPassword(String thePassword) throws DrasatorException {
		delegate().setEncryptionPassword(thePassword);
	}

	@Override
	public void changeEncryptionPassword(final String theOldPassword, final String theNewPassword) throws DrasatorException {
		delegate().changeEncryptionPassword(theOldPassword, theNewPassword);
	}

	@Override
	public void removeEncryptionPassword(String thePassword) throws DrasatorException {
		delegate().removeEncryptionPassword(thePassword);
	}

	@Override
	public void createNewEncryptionKey(String thePassPhrase, final String keyName) throws DrasatorException {
		delegate().createNewEncryptionKey(thePassPhrase, keyName);
	}

	@Override
	public void disableEncryption(String thePassPhrase)throws DrasatorException {
		delegate().disableEncryption(thePassPhrase);
	}

	@Override
	public Collection<String> fileKeyList(String thePassPhrase)throws DrasatorException {
		return delegate().fileKeyList(thePassPhrase);
	}

	@Override
	public String repair(String theDb) throws DrasatorException{
		return delegate().repair(theDb);
	}

	@Override
	public String verify(String theDb) throws DrasatorException{
		return delegate().verify(theDb);
	}

	@Override
	public String online(String theDbName) throws DrasatorException {
		return delegate().online(theDbName);
	}

	/**
	 * The time and its unit travel together, so the wrapped kernel reads the amount in the given
	 * unit.
	 */
	@Override
	public String offline(String theDbName, long theTime, TimeUnit theTimeUnit) throws DrasatorException {
		return delegate().offline(theDbName, theTime, theTimeUnit);
	}

	@Override
	public void hardOffline(String theDbName) throws DrasatorException {
		delegate().hardOffline(theDbName);
	}

	@Override
	public void optimize(String theDbName, Metadata theOptions) throws DrasatorException {
		delegate().optimize(theDbName, theOptions);
	}

	@Override
	public Metadata getOptions(String theDb, Set<MetaProperty<?>> theOptions) throws DrasatorException {
		return delegate().getOptions(theDb, theOptions);
	}

	@Override
	public Metadata getAllOptions(String theDb) throws DrasatorException {
		return delegate().getAllOptions(theDb);
	}

	/**
	 * The type parameter ties the value's type to the property's, and the same pairing is passed
	 * on.
	 */
	@Override
	public <T> void setOption(String theDb, MetaProperty<T> theProperty, T theValue) throws DrasatorException {
		delegate().setOption(theDb, theProperty, theValue);
	}

	@Override
	public void setConfigurationProperty(final String thePropertyName, final String theValue) throws DrasatorException {
		delegate().setConfigurationProperty(thePropertyName, theValue);
	}

	@Override
	public DatabaseConnection getConnection(String theDb, Options theOptions) throws DrasatorException {
		return delegate().getConnection(theDb, theOptions);
	}

	@Override
	public Database getDatabase(String dbName){
		return delegate().getDatabase(dbName);
	}

	/**
	 * The name and reasoning flag are forwarded, and the Options come back from the wrapped
	 * kernel.
	 */
	@Override
	public Options authenticate(final String theName, final boolean theReasoningType)throws DrasatorException {
		return delegate().authenticate(theName, theReasoningType);
	}

	/**
	 * Any DrasatorAuthenticationException from the wrapped kernel propagates unchanged.
	 */
	@Override
	public Subject login(String theIP, AuthenticationToken theAuthToken) throws DrasatorAuthenticationException {
		return delegate().login(theIP, theAuthToken);
	}

	@Override
	public void logout() {
		delegate().logout();
	}

	/**
	 * The flag for including per-database status is passed on, and the map is returned as the
	 * wrapped kernel builds it.
	 */
	@Override
	public Map<String, Object> currentStatus(boolean theIncludeDbStatus) {
		return delegate().currentStatus(theIncludeDbStatus);
	}

	/**
	 * The given Options go to the wrapped kernel, and getServerOptions reads them back from the
	 * same kernel through delegate().
	 */
	@Override
	public void setServerOptions(Options theOptions) throws DrasatorException {
		delegate().setServerOptions(theOptions);
	}

	@Override
	public Options getServerOptions() {
		return delegate().getServerOptions();
	}

	@Override
	public MemoryContext getMemoryContext() {
		return delegate().getMemoryContext();
	}

	@Override
	public Collection<TxInfo> getTransactions(final String theDb){
		return delegate().getTransactions(theDb);
	}

	@Override
	public boolean isHealthy(){
		return delegate().isHealthy();
	}

	@Override
	public FunctionRegistry getFunctionRegistry() {
		return delegate().getFunctionRegistry();
	}

	@Override
	public ServiceRegistry getServiceRegistry() {
		return delegate().getServiceRegistry();
	}

	@Override
	public CancellationManager getCancellationManager() {
		return delegate().getCancellationManager();
	}

	@Override
	public DrasatorLicense getLicense() {
		return delegate().getLicense();
	}

    @Override
    public File generateDiagnosticsReport(final DiagnosticsReport theDiagnosticsReport) {
        return delegate().generateDiagnosticsReport(theDiagnosticsReport);
    }

    /**
     * Key and value are passed to the wrapped kernel, and getNodeSystemInfoKey reads from it, so
     * both see the same stored pairs.
     */
    @Override
    public void setNodeSystemInfoKey(final String variableName,
                                     final String variableValue) {
        delegate().setNodeSystemInfoKey(variableName, variableValue);
    }

    @Override
    public String getNodeSystemInfoKey(final String variableName) {
        return delegate().getNodeSystemInfoKey(variableName);
    }

    @Override
    public boolean isUserApiCall() {
        return delegate().isUserApiCall();
    }

    @Override
    public PasswordPolicyEnforcer getPasswordPolicyEnforcer() {
        return delegate().getPasswordPolicyEnforcer();
    }
}
