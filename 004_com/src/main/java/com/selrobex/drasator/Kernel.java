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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A Drasator kernel - provides the methods for modifying a database server.
 */
public interface Kernel {
    /**The transaction UUID used to indicate no UUID*/
    UUID NO_TX = null;
    /**
     * Identifier to indicate that reasoning should be enabled
     */
    boolean REASONING_ENABLED = true;
    /**
     * Identifier to indicate that reasoning should be disabled
     */
    boolean REASONING_DISABLED = false;

    /** Constant to indicate we must have an identity with read permissions */
    boolean MUST_HAVE_READ = true;
    /** Constant to indicate we must have an identity with read or write permissions */
    boolean MUST_HAVE_READ_OR_WRITE = false;

    /** A place to keep an arbitrary data about the current authenticated identity */
    ThreadLocal<Optional<String>> ADMIN_OPTIONS = ThreadLocal.withInitial(Optional::empty);

    /**
     * Constant used to indicate that no IP address is available.
     */
    String NO_IP = null;
    
    /**
     * A local identifier for this Kernel that uniquely addresses this server/instance.
     * @return a unique identifier for this instance of Drasator.
     */
    String getId();
    
    /**
     * Set the server options on the kernel.
     * @param theOptions the new server options
     */
    void setServerOptions(final Options theOptions) throws DrasatorException;

    /**
     * Returns the current server options.
     */
    Options getServerOptions();

    /**
     * Returns the last admin tx for notifications.
     */
    UUID getLastAdminTx();

    /**
     * Sets the last admin tx.
     */
    void updateLastAdminTx(UUID theUUID);

    /**
     * Initializes the kernel for accepting function calls.
     */
    void initialize() throws DrasatorException;

    /**
     * The kernel home directory
     *
     * @return the kernel home directory
     */
    File getHome();

    /**
     * Return the configuration used to create this kernel instance
     *
     * @return the configuration
     */
    DrasatorConfiguration getConfiguration();

    /**
     * Return the query manager for the kernel.
     *
     * @return the query manager
     */
    QueryManager getQueryManager();

    /**
     * Return the stored queries registered with the kernel.
     *
     * @return the stored queries
     */
    StoredQueries getStoredQueries();

    /**
     * Return the stored functions registered with the kernel.
     *
     * @return the stored functions
     */
    StoredFunctions getStoredFunctions();

    /**
     * Return the user manager for this kernel.
     *
     * @return the user manager
     */
    ServerUserManager getUserManager();

    /**
     * Return the role manager for this kernel.
     *
     * @return the role manager
     */
    RoleManager getRoleManager();

    /**
     * Return the permission manager.
     *
     * @return the permission manager
     */
    PermissionManager getPermissionManager();

    /**
     * Return the Shiro security manager
     * 
     * @return the security mgr
     */
    org.apache.shiro.mgt.SecurityManager getSecurityManager();

    /**
     * Create a new database with the specified metadata and no files.
     *
     * @param theMetadata The metadata used to create the database
     * @return The name of the created database when the creation succeeds
     */

    String createDatabase(Metadata theMetadata) throws DrasatorException;


    /**
     * Create a new database from the given files with the provided metadata
     *
     * @param theMetadata The metadata used to create the database.
     * @param transform whether transformations of the input data should be applied during loading
     * @param theResolver the resolver used to identify the mapping of the files to graphs
     * @param theFiles The files which should be loaded when created
     * @return The name of the created database when the creation succeeds
     * @throws DrasatorException on error
     */
    String createDatabase(Metadata theMetadata, boolean transform, Function<Path, Resource> theResolver, Path... theFiles) throws DrasatorException;

    /**
     * Registers an event listener to the specified database.
     *
     * @param theDatabase the name of the database
     * @param theListener the listener to register
     */
    void registerDatabaseEventListener(String theDatabase, Object theListener);

    /**
     * Returns a collection of the databases which are present within this kernel.
     *
     * @return The {@link Collection} of database names
     * @throws DrasatorException thrown if an error occurs
     */
    Collection<String> list() throws DrasatorException;

    /**
     * Shut down this kernel node.
     */
    void shutdown() throws DrasatorException;

    /**
     * Restore the database from the path into the target database.
     *
     * @param theDbName the name of the database to restore
     * @param theSourcePath the path from which to restore the database
     * @return the name of the database which was restored
     * @throws DrasatorException on any database error
     */
    String restore(String theDbName, boolean theForce, String theSourcePath) throws DrasatorException;

    /**
     * Restore the database from the path into the target database
     *
     * @param theDbName the target database to restore to
     * @param theDirectory the source directory location
     * @return the name of the database which was restored
     */
    String restore(File theDirectory, boolean theForce, String theDbName) throws DrasatorException;

    /**
     * Restore the database from the source into the target database
     *
     * @param theSource the backup to load into the new database
     * @param theForce whether to restore even if the database exists
     * @param theTarget the name of the database to restore into
     * @param theSpatialOption the spatial option for the restored database
     * @return the name of the database which was restored
     */
    String restore(Backup theSource, boolean theForce, String theTarget, boolean theSpatialOption) throws DrasatorException;

    /**
     * Restore all of the databases in the backup from the directory
     *
     * @param theDir the source directory
     * @return the names of all the databases which were restored
     * @throws DrasatorException on any database error
     */
    String restoreAll(File theDir) throws DrasatorException;

    /**
     * Create a backup of the specified database.
     *
     * @param theDbName The name of the database to backup.
     */
    String backup(String theDbName) throws DrasatorException;

    /**
     * Backup the database to the target path on the server side
     *
     * @param theDbName the database to backup
     * @param theTarget the path to backup the data to
     * @return the name of the database that was backed up
     * @throws DrasatorException on any error
     */
    String backup(String theDbName, String theTarget) throws DrasatorException;

    /**
     * Backup the target database and store it in the designated directory
     *
     * @param theDbName the name of the database
     * @param theDir the directory to back the database up to
     * @return the database name which was backed up
     * @throws DrasatorException on I/O error
     */
    String backup(String theDbName, File theDir) throws DrasatorException;

    /**
     * Backup the target database and write it out to the designated {@code theSink}.
     *
     * @param theDbName The database to backup
     * @param theSink The sink to store the backup data
     * @throws DrasatorException thrown if something goes wrong during the backup process
     */
    Backup backup(String theDbName, Backup.BackupSink theSink) throws DrasatorException;

    /**
     * Backup all of the databases managed by this kernel to the directory
     *
     * @param theDir the directory to backup the data to
     * @return the names of the databases which were backed up
     * @throws DrasatorException on any I/O error
     */
    String backupAll(File theDir) throws DrasatorException;

    /**
     * Backup all of the databases out to the sink provided
     *
     * @param theSink the sink to store the backup data
     */
    Backup backupAll(Backup.BackupSink theSink) throws DrasatorException;

    /**
     * Migrate all of the databases from a prior version to the current version
     *
     * @param theDir the directory to migrate
     */
    void migrate(File theDir) throws DrasatorException;

    /**
     * Drop the database with the given name
     *
     * @param theDbName the name of the database
     * @throws DrasatorException on error
     */
    void drop(String theDbName) throws DrasatorException;

    /**
     * Repair the database with the given name
     * 
     * @param theDbName the name of the database to repair
     * @return a message saying whether the database was repaired
     * @throws DrasatorException on error
     */
    String repair(String theDbName) throws DrasatorException;

    /**
     * Bring the database back online after it had been marked offline
     *
     * @param theDbName the name of the database to bring back online
     * @return the name of the database which was brought online
     */
    String online(String theDbName) throws DrasatorException;

    /**
     * Take the database offline
     *
     * @param theDbName the name of the database to take offline
     * @param theTimeout the timeout to acquire the database for
     * @param theTimeUnit the {@link TimeUnit} used to determine the actual timeout value
     * @return the name of the database which was offlined
     */
    String offline(String theDbName, long theTimeout, TimeUnit theTimeUnit) throws DrasatorException;

    /**
     * Force the database into the offline state.
     *
     * @param theDbName the name of the database to take offline
     */
    void hardOffline(String theDbName) throws DrasatorException;

    /**
     * Push options down to the backend index.
     *
     * @param theDbName the name of the database to optimize
     * @param theOptions the options used by the index
     */
    void optimize(String theDbName, Metadata theOptions) throws DrasatorException;

    /**
     * Return the requested options of the given database
     *
     * @param theDbName the name of the relevant database
     * @param theOptions the options being requested
     */
    Metadata getOptions(final String theDbName, final Set<MetaProperty<?>> theOptions) throws DrasatorException;

    /**
     * Return all of the options of the given database
     *
     * @param theDbName the name of the database to return the options for
     * @return all of the options
     */
    Metadata getAllOptions(String theDbName) throws DrasatorException;

    /**
     * Set the given option on the provided database
     *
     * @param theDbName the name of the database to set the options on
     */
    <T> void setOption(String theDbName, MetaProperty<T> theOption, T theValue) throws DrasatorException;

    /**
     * Open a connection to the named database.
     *
     * @param theDbName the name of the database to connection to
     * @param theTransactionId the transaction id
     * @return the connection
     */
    default DatabaseConnection getConnection(String theDbName, UUID theTransactionId, boolean theAuthorized, boolean theMustHaveRead) throws DrasatorException {
        return getConnection(theDbName, Options.create()
                                               .set(com.selrobex.drasator.db.ConnectionContext.TX, theTransactionId)
                                               .set(com.selrobex.drasator.db.ConnectionContext.REASONING_SCHEMA, theAuthorized ? Schemas.DEFAULT : Schemas.NULL)
                                               .set(com.selrobex.drasator.db.ConnectionContext.MUST_HAVE_READ_PERMISSION, theMustHaveRead));
    }

    /**
     * Open a connection to the named database with the given {@link com.selrobex.drasator.db.ConnectionContext} options:
     * the transaction to join ({@code TX}), the reasoning schema ({@code REASONING_SCHEMA}, none for no reasoning) and
     * whether read permission is required ({@code MUST_HAVE_READ_PERMISSION}).
     */
    DatabaseConnection getConnection(String theDbName, Options theOptions) throws DrasatorException;

    /**
     * Return an instance of the database at the specified name
     *
     * @param theDbName the database name
     * @return the database instance
     */
    Database getDatabase(String theDbName);

    /**
     * Checks to see if the current authenticated identity is authorized to perform the action
     *
     * @param theAction the action being performed
     * @param theReadOnly whether the action is read only
     * @return the options resulting from the authentication
     */
    Options authenticate(String theAction, boolean theReadOnly) throws DrasatorException;

    /**
     * Log in the given identity with the provided credentials.
     */
    void login(String theToken, String theArg, char[] thePass) throws DrasatorAuthenticationException;

    /**
     * Log in a new subject from the given address with the given token (password, Kerberos, API key...) and bind it
     * to the current thread.
     *
     * @return the authenticated subject
     */
    org.apache.shiro.subject.Subject login(String theIP, org.apache.shiro.authc.AuthenticationToken theToken) throws DrasatorAuthenticationException;

    /**
     * The license the kernel runs under.
     */
    DrasatorLicense getLicense();

    /**
     * Calls Shiro to logout
     */
    void logout();

    /**
     * Return the current status of all of the databases.
     *
     * @param theCompute if the stats should be recomputed
     * @return the stats for each of the databases
     */
    Map<String, Object> currentStatus(boolean theCompute);

    /**
     * Return the metric registry
     * 
     * @return a {@link MetricRegistry}.
     */
    MetricRegistry metrics();

    /**
     * @return the memory context for this server
     */
    MemoryContext getMemoryContext();

    /**
     * @return the registry of the services queries can call (virtual graphs, remote endpoints, ...)
     */
    ServiceRegistry getServiceRegistry();

    /**
     * Return all of the pending transactions for the named database
     *
     * @param theDbName the database name
     * @return the pending transactions
     */
    Collection<TxInfo> getTransactions(String theDbName);

    /**
     * Indicates whether or not a kernel is in a healthy state or not
     *
     * @return {@code true} if the Kernel is healthy.
     */
    boolean isHealthy();

    /**
     * The processes (long tasks: loads, backups, optimizes, ...) that run in this kernel
     */
    com.selrobex.drasator.process.KernelProcessManager getProcessManager();

    /**
     * The manager of the API tokens that authenticate users
     */
    com.selrobex.drasator.security.token.ApiTokenManager getApiTokenManager();

    /**
     * The rules that passwords of users must satisfy
     */
    com.selrobex.drasator.security.PasswordPolicyEnforcer getPasswordPolicyEnforcer();

    /**
     * Back up the database to the location (none: the configured backup location); returns a message.
     */
    String backup(String theDbName, Optional<String> theLocation, Options theOptions) throws DrasatorException;

    /**
     * Back up every database to the configured backup location; returns a message.
     */
    String backupAll() throws DrasatorException;

    /**
     * Back up every database to the location; returns a message.
     */
    String backupAll(String theLocation) throws DrasatorException;

    /**
     * Make a checkpoint of the database's data files; returns the checkpoints made.
     */
    Collection<String> checkpoint(String theDbName, Options theOptions) throws DrasatorException;

    /**
     * Check the database's data; returns the result.
     */
    String verify(String theDbName) throws DrasatorException;

    /**
     * Copy the database under a new name.
     */
    void copy(String theSourceName, String theTargetName) throws DrasatorException;

    /**
     * Set a server configuration property (drasator.properties) for the running server.
     */
    void setConfigurationProperty(String thePropertyName, String theValue) throws DrasatorException;

    /**
     * Write the diagnostics report; returns its file.
     */
    File generateDiagnosticsReport(com.selrobex.drasator.util.report.DiagnosticsReport theReport) throws DrasatorException;

    /**
     * The file of the database's transaction log
     */
    Path getTransactionLogFile(String theDbName) throws DrasatorException;

    void setEncryptionPassword(String thePassword) throws DrasatorException;

    void changeEncryptionPassword(String theOldPassword, String theNewPassword) throws DrasatorException;

    void removeEncryptionPassword(String thePassword) throws DrasatorException;

    void createNewEncryptionKey(String thePassPhrase, String theKeyName) throws DrasatorException;

    void disableEncryption(String thePassPhrase) throws DrasatorException;

    Collection<String> fileKeyList(String thePassPhrase) throws DrasatorException;

    /**
     * Register a listener of the kernel's events (the listener is not registered if it is not enabled).
     */
    void registerListener(KernelEventListener theListener);
}
