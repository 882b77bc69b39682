package com.selrobex.drasator;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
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
 * <p>Drasator server kernel relies on an implementation of this interface to provide
 * access to internal store.</p>
 *
 * @see com.selrobex.drasator.DrasatorKernel
 */
public interface Kernel {

    String getId();

    void setServerOptions(Options theOptions) throws DrasatorException;

    Options getServerOptions();

    long getLastCommitId();

    void initialize() throws DrasatorException;

    /**
     * Return the home directory.
     *
     * @return the home directory
     */
    File getHome();

    /**
     * Return the configuration.
     *
     * @return the configuration
     */
    DrasatorConfiguration getConfiguration();

    /**
     * Return the query manager.
     *
     * @return the query manager
     */
    QueryManager getQueryManager();

    /**
     * Return a user manager.
     *
     * @return the user manager
     */
    UserManager getUserManager();

    /**
     * Return a role manager.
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
     * Return the Shiro security manager.
     *
     * @return the SecurityManager
     */
    org.apache.shiro.mgt.SecurityManager getSecurityManager();

    /**
     * Create a database with the provided metadata.  Returns
     * the ID of the database that is created.  If a database
     * with the same name already exists, an exception will be thrown.
     *
     * <p>Databases created with this method will not have a connection
     * opened by default.</p>
     *
     * @return the ID of the newly created database
     */
    String createDatabase(Metadata theMeta) throws DrasatorException;

    /**
     * Create a database with the provided metadata and import a collection of data files.
     * Returns the ID of the database that is created. If a database with the same name already exists,
     * an exception will be thrown.
     * <p>
     * Databases created with this method will not have a connection opened by default.
     *
     * @param theData    the data to be imported into the database
     * @param theUseHash if a hashing transform should be applied to the data
     * @param theMapper  a function which relates the provided {@code theData} files to context URIs
     * @return the ID of the newly created database
     */
    String createDatabase(Metadata theMeta,
                          boolean theUseHash,
                          Function<File, Resource> theMapper,
                          File... theData) throws DrasatorException;

    /**
     * Return a list of all databases names.
     *
     * @return the list of database names
     */
    Collection<String> list() throws DrasatorException;

    /**
     * Shut down the server.
     */
    void shutdown() throws DrasatorException;

    /**
     * Restore the given database name with the provided backup
     * file.
     *
     * <p>If there is a database with the same name, a new database will not
     * be created unless {@code theReplaceExists} is set to {@code true}. If
     * such a database exists, it will be overwritten.</p>
     *
     * @param theReplaceExists if a new database should be created even if one
     *                         already exists with the same name
     * @return the ID of the restored database
     */
    String restore(File theBackup, boolean theReplaceExists, String theName) throws DrasatorException;

    /**
     * Parameter order differs from the File overload: the replace flag is last here and second
     * there, so boolean arguments are easy to swap.
     */
    String restore(Backup theBackup, boolean theCompressed, String theName, boolean theReplaceExists) throws DrasatorException;

    /**
     * Backup the given database name with a default filename.
     */
    String backup(String theDatabase) throws DrasatorException;

    /**
     * Same as backup(String) but written to the given location instead of a default filename.
     */
    String backup(String theDatabase, File theLocation) throws DrasatorException;

    /**
     * Backup the given database name to the provided sink.
     */
    Backup backup(String theDatabase, Backup.BackupSink theSink) throws DrasatorException;


    /**
     * Perform a copy of the contents of {@code theSource} to {@code theTarget}.
     *
     * @param theSource the name of the database to copy from
     * @param theTarget the name of the database to copy to
     */
    void copy(String theSource, String theTarget) throws DrasatorException;

    /**
     * Drop the database with the provided name and invalidate any existing connects.
     *
     * @param theName the name of the database to remove
     */
    void drop(String theName) throws DrasatorException;

    /**
     * Upgrade a database to match the current version which is incompatible with some previous
     * version.
     * @param theDbName the name of the database to migrate
     * @return true if the database was migrated
     */
    boolean migrate(String theDbName) throws DrasatorException;

    /**
     * Bring the database on-line.
     */
    String online(String theName) throws DrasatorException;

    /**
     * Bring the database off-line.
     */
    String offline(String theName, long theTimeout, TimeUnit theUnit) throws DrasatorException;

    /**
     * Bring the database off-line forcefully, closing any existing
     * connections.
     */
    void hardOffline(String theName) throws DrasatorException;

    void optimize(String theDbName) throws DrasatorException;

    /**
     * Get the options with the given names for the database.
     */
    Metadata getOptions(String theDbName, Set<MetaProperty<?>> theNames) throws DrasatorException;

    Metadata getAllOptions(String theDbName) throws DrasatorException;

    /**
     * Update the specified option to the given value.
     *
     * @param theDbName the name of the database
     */
    <T> void setOption(String theDbName, MetaProperty<T> theOption, T theValue) throws DrasatorException;

    /**
     * Return a connection to the database with the provided name.
     *
     * @param theDatabaseName          the name of the database
     * @param theId                    the connection id
     * @param theAutoExpire            whether or not the connection should automatically expire.
     * @return a connection to the named database
     */
    DatabaseConnection getConnection(String theDatabaseName, UUID theId, boolean theAutoExpire, boolean isOutOfBandNavigable) throws DrasatorException;

    /**
     * Will attempt to log the current user in with the provided information.
     */
    void login(String theUser, String thePassword, char[] theSSLPassword) throws DrasatorAuthenticationException ;

    /**
     * Logout of Drasator.
     */
    void logout();

    Options authenticate(String theDbName, boolean isReadOnly) throws DrasatorException;
}
