package com.selrobex.drasator;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Function;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Resource;

/**
 * <p>
 * The Drasator kernel is the primary container of state for Drasator server.
 * This interface provides access to all the various components of the server
 * in a single point. In addition, the kernel provides a mechanism for
 * retrieving individual {@link com.selrobex.drasator.db.DatabaseConnection}s
 * to databases managed by this kernel.
 * </p>
 */
public interface Kernel {

    /**
     * Return the ID of the server which this kernel represents.
     *
     * @return   the Drasator server ID.
     */
    String getId();

    /**
     * Returns the latest globally seen commit ID.
     *
     * @return  the latest globally seen commit ID.
     */
    long getLastCommitId();

    /**
     * Start the Drasator kernel.
     *
     * @throws DrasatorException    if Drasator couldn't be initialized.
     */
    void initialize() throws DrasatorException;

    /**
     * Return the Drasator home directory as a file.
     *
     * @return   the Drasator home directory as a file.
     */
    File getHome();

    /**
     * Return the server configuration.
     *
     * @return   the server configuration.
     */
    DrasatorConfiguration getConfiguration();

    /**
     * Returns the component that handles queries on this server.
     */
    QueryManager getQueryManager();

    /**
     * User, role and permission managers; BaseDrasatorModule binds all three interfaces to
     * DummySecurityManager, so the class behind them depends on which modules are installed.
     */
    UserManager getUserManager();

    RoleManager getRoleManager();

    PermissionManager getPermissionManager();

    /**
     * This is Shiro's security manager, not DrasatorSecurityManager; the base module provides it as
     * a singleton DefaultSecurityManager whose sessions never time out.
     */
    org.apache.shiro.mgt.SecurityManager getSecurityManager();

    /**
     * Create a new database with the given options.
     *
     * @param theOptions    The options to use in declaring/creating the database.
     * @return              the name of the database.
     * @throws DrasatorException if the database can not be created
     */
    String createDatabase(Metadata theOptions) throws DrasatorException;

    /**
     * Create a new database with the given options and associated assertions.
     *
     * @param theOptions    The options to use in declaring/creating the database.
     * @param theMapper     any mapping for file(s) to context(s).
     * @param theFiles      the file(s) to initialize the Drasator database.
     * @return              the name of the database.
     * @throws DrasatorException if the database can not be created
     */
    String createDatabase(Metadata theOptions, Function<File, Resource> theMapper, File... theFiles) throws DrasatorException;

    /**
     * List all of the database instances on this server.
     *
     * @return      the list of all databases on this server.
     * @throws DrasatorException if this kernel is shutdown
     */
    Collection<String> list() throws DrasatorException;

    /**
     * Shutdown Drasator.
     *
     * @throws DrasatorException when the server can not be stopped
     */
    void shutdown() throws DrasatorException;

    /**
     * Restore a database from the specified file.
     *
     * @param theArchive  the file containing the archived database.
     * @param theForce    for deleting the existing database if present
     * @param theName     the name of the database to restore
     * @return            the database name.
     */
    String restore(File theArchive, boolean theForce, String theName) throws DrasatorException;

    /**
     * Restore a database from the specified backup.
     *
     * @param theBackup   the backup to restore.
     * @param theForce    for deleting the existing database if present
     * @param theName     the name of the database to restore
     * @param theValidate whether or not the current database should be validated prior to restoring
     * @return            the database name.
     */
    String restore(final Backup theBackup, boolean theForce, String theName, boolean theValidate) throws DrasatorException;

    /**
     * Backup the database to the configured backup location.
     *
     * @param theDatabase  the database to backup.
     * @return the name of the database backed-up.
     *
     * @throws DrasatorException    for server-side errors.
     */
    String backup(String theDatabase) throws DrasatorException;

    /**
     * Backup the database to the specified file.
     *
     * @param theDatabase     the database to backup.
     * @param theDestination  the file to backup it to.
     * @return the name of the database backed-up.
     * @throws DrasatorException   for server-side errors.
     */
    String backup(String theDatabase, File theDestination) throws DrasatorException;

    /**
     * Backup database to the given sink
     *
     * @param theDB   name of database to backup
     * @param theSink sink to accept backup
     *
     * @return the Backup used
     */
    Backup backup(String theDB, Backup.BackupSink theSink) throws DrasatorException;

    /**
     * Make a copy of a database.
     *
     * @param theSource  the database to copy.
     * @param theDest    the destination for the copied database.
     * @throws DrasatorException for server-side errors.
     */
    void copy(String theSource, String theDest) throws DrasatorException;

    /**
     * Drop the specified database.
     *
     * @param theDatabase  the specified database.
     * @throws DrasatorException for server-side errors.
     */
    void drop(String theDatabase) throws DrasatorException;

    /**
     * Migrates the given database.
     *
     * @param theDatabase name of database
     *
     * @return true if migration was needed, false otherwise
     *
     */
    boolean migrate(String theDatabase) throws DrasatorException;

    /**
     * Bring an offline database online for use.
     *
     * @param theDatabase  the database to move online.
     * @throws DrasatorException for server-side errors.
     */

    String online(String theDatabase) throws DrasatorException;

    /**
     * Take a database offline, waiting up to the specified time.
     *
     * @param theDatabase the database to move offline.
     * @param theTimeout  how long to wait for the database to go offline.
     * @param theUnit     the timeout unit.
     * @throws DrasatorException for server-side errors.
     */
    String offline(String theDatabase, long theTimeout, TimeUnit theUnit) throws DrasatorException;

    /**
     * Optimize the specified database.
     *
     * @param theDatabase  the specified database.
     * @throws DrasatorException for server-side errors.
     */
    void optimize(String theDatabase) throws DrasatorException;

    /**
     * Return the metadata containing the given properties for a database
     *
     * @param theDatabase the database
     * @param theProperties  Properties to get for database
     * @return the database metadata
     */
    Metadata getOptions(String theDatabase, Set<MetaProperty<?>> theProperties) throws DrasatorException;

    /**
     * Set the named option to the given value for the given database.
     *
     *
     * @param theDatabase the database to set the property to
     * @param theKey      the property value to set for
     * @param theValue    the value to set for the property
     * @param <T>         type of the property
     */
    <T> void setOption(String theDatabase, MetaProperty<T> theKey, T theValue) throws DrasatorException;

    /**
     * Return a concurrent connection to an existing database. This method will
     * allow multiple concurrent connections to the requested database.
     *
     * @param theDatabase        the database to connect to.
     * @param theConnectionId    a unique ID (i.e., a {@link UUID}) to associate with this connection.
     * @param theReasoningType   the reasoning type to use for the connection
     * @param theIsReadOnly      whether or not the connection is read-only
     * @return  a {@link com.selrobex.drasator.db.DatabaseConnection} to the database.
     * @throws DrasatorException   if the database cannot be opened.
     */
    DatabaseConnection getConnection(String theDatabase, UUID theConnectionId, ReasoningType theReasoningType, boolean theIsReadOnly) throws DrasatorException;

    /**
     * Login to the given database using the given name and credentials.
     *
     * @param theDatabase a database name
     * @param theUser a user name
     * @param theCredentials a valid credentials for the user
     * @throws DrasatorAuthenticationException if the authentication fails for some reason
     */
    void login(String theDatabase, String theUser, char[] theCredentials) throws DrasatorAuthenticationException;

    /**
     * Authenticate with a given database.
     *
     * @param theDatabase a database name
     * @param theReasoningType the reasoning type to use
     * @return the resulting options
     */
    Options authenticate(String theDatabase, ReasoningType theReasoningType) throws DrasatorException;

    /**
     * Log out of the Drasator kernel.
     */
    void logout();


}
