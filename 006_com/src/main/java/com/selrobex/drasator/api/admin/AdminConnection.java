package com.selrobex.drasator.api.admin;

import com.selrobex.common.base.Closeable;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Administer the Drasator server.
 * <p>
 * This API is designed for performing administrative tasks such as creating and
 * deleting databases programmatically from Java. Typically this API is of
 * interest to anyone who desires to create applications that manage many
 * databases in the system.
 * </p>
 */
public interface AdminConnection extends Closeable {

	/**
	 * As an interface field this is implicitly public, static and final. Because its value is
	 * Long.MAX_VALUE, java.util.concurrent.TimeUnit conversions of it saturate at Long.MAX_VALUE
	 * instead of overflowing, whatever unit it is paired with.
	 */
	public static final long NO_TIMEOUT = Long.MAX_VALUE;

	/**
	 * Realize this connection as something else implementing some extended
	 * functionality, most likely for plugins.
	 *
	 * @param theClazz the admin class to realize this as
	 * @param <T> the type of AdminConnection to use
	 * @return an {@link AdminConnection} with additional behaviors specified by
	 * the {@code theClazz} plugin
	 * @throws DrasatorException wrapper for any other exceptions
	 */
	<T extends AdminConnection> T as(Class<T> theClazz) throws DrasatorException;

	/**
	 * Close the administrative connection to the server.
	 *
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	@Override
	void close() throws DrasatorException;

	/**
	 * Check the status of the administrative connection to the server.
	 *
	 * @return true if this connection is open, false otherwise
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	boolean isOpen() throws DrasatorException;

	/**
	 * Get a new, uninitialized builder for a database with the given metadata.
	 *
	 * @param theMetadata theMetadata
	 * @return a builder
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	DatabaseBuilder builder(Metadata theMetadata) throws DrasatorException;

	/**
	 * Create an in-memory database with the given name and default options
	 *
	 * @param theName the name of the database to create
	 * @return a ConnectionConfiguration to connect to the newly-created database
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	ConnectionConfiguration createMemory(String theName) throws DrasatorException;

	/**
	 * Build a disk-based database
	 *
	 * @param theName theName
	 * @return DiskDatabaseBuilder
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	DatabaseBuilder.DiskDatabaseBuilder disk(String theName) throws DrasatorException;

	/**
	 * Build an in-memory database
	 *
	 * @param theName theName
	 * @return MemDatabaseBuilder
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	DatabaseBuilder.MemDatabaseBuilder memory(String theName) throws DrasatorException;

	/**
	 * Get particular Metadata on a compatible db instance
	 *
	 *
	 * @param theName the database to get metadata from
	 * @param theMetadata the metadata to retrieve
	 * @return Metadata object with metadata for the specified database
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	Metadata get(String theName, Iterable<? extends MetaProperty<?>> theMetadata) throws DrasatorException;

	/**
	 * Get a metadata property from a compatible db instance
	 *
	 * @param theName the database to get the property from
	 * @param theProperty the property to get
	 * @return the property value
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	<T> T get(String theName, MetaProperty<T> theProperty) throws DrasatorException;

	/**
	 * Set a metadata property in a compatible db instance
	 *
	 * @param theName name of the db
	 * @param theProperty property to set
	 * @param theValue property value
	 * @return a status message to display to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	<T> String set(String theName, MetaProperty<T> theProperty, T theValue) throws DrasatorException;

	/**
	 * Takes a database offline in order for maintenance to be performed.
	 *
	 * @param theName the name of the database to take offline
	 * @param theTimeout the amount of time to give a query to complete. If the time is reached the query will be cancelled.
	 * @param theUnit the unit used with <tt>theTimeout</tt>.
	 * @return a status message to display to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	String offline(String theName, long theTimeout, TimeUnit theUnit) throws DrasatorException;

	/**
	 * Takes a database offline.
	 *
	 *
	 * @param theName name of the db
	 * @return a status message to display to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	String offline(String theName) throws DrasatorException;

	/**
	 * Online a database, enables query answering and reading/writing from the database.
	 *
	 * @param theName the name of the database
	 * @return status message
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	String online(String theName) throws DrasatorException;

	/**
	 * Optimize a database
	 *
	 * @param theName the name of the database to optimize
	 * @return a status message to display to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	String optimize(String theName) throws DrasatorException;

	/**
	 * Returns a list of deployed databases
	 *
	 * @return the names of the deployed databases
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	Collection<String> list() throws DrasatorException;

	/**
	 * Copy all the data from theOrig to theNew.
	 *
	 * @param theOrig the original database to use for the copy operation
	 * @param theNew the new database to create using {@code theOrig} as a template
	 * @return a status message to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator server, check the error message
	 */
	String copy(String theOrig, String theNew) throws DrasatorException;

	/**
	 * Migrate a database.
	 *
	 * @param theName the name of the database
	 * @return a status message to display to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	public String migrate(String theName) throws DrasatorException;

    /**
     * Shut down the server.
     *
     * @throws DrasatorSecurityException if the user does not have sufficient
     * permissions to shut down the server
     */
    void shutdown() throws DrasatorSecurityException;

	/**
	 * Drop a database
	 *
	 * @param theName the name of the database to drop
	 * @return a status message to display to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	String drop(String theName) throws DrasatorException;

	/**
	 * Back up an offline database
	 *
	 * @param theName the name of the database
	 * @return a status message to display to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	String backup(final String theName) throws DrasatorException;

	/**
	 * Back up a database to the given location
	 *
	 * @param theName the name of the database
	 * @param theFile the location of the backup
	 * @return a status message to display to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	public String backup(final String theName, final File theFile) throws DrasatorException;

	/**
	 * Restore a database
	 *
	 * @param theFile the file containing the restore data
	 * @param theName the name of the database to restore
	 * @param overwrite whether the database {@code theName} should be overwritten if it exists
	 * @return a status message to display to the user
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * server, check the error message
	 */
	String restore(final File theFile, boolean overwrite, final String theName) throws DrasatorException;

	/**
	 * Get a {@link UserManager} for this connection.
	 *
	 * @return a {@link UserManager} for managing users on this server.
	 */
	UserManager getUserManager();

	/**
	 * Get a {@link RoleManager} for this connection.
	 *
	 * @return a {@link RoleManager} for managing roles in this system.
	 */
	RoleManager getRoleManager();

	/**
	 * Get a {@link PermissionManager} for this connection.
	 *
	 * @return a {@link PermissionManager} for managing permissions on this system
	 */
	PermissionManager getPermissionManager();
	
	/**
	 * Get a {@link QueryManager} for this connection.
	 *
	 * @return a {@link QueryManager} for interacting with queries
	 */
	QueryManager getQueryManager();

	/**
	 * Unlike the get overloads, this takes neither a database name nor a list of properties. The
	 * returned Metadata is therefore not scoped to one database, and which properties it holds is
	 * up to the implementation. Errors are reported as DrasatorException, as with the other server
	 * calls.
	 */
	Metadata currentStatus() throws DrasatorException;
}
