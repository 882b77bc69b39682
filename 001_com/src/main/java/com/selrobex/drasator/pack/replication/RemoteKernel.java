package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.UserManager;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.drasator.stark.Resource;

/**
 * <p>Remote access to the kernel of a cluster node.</p>
 */
public interface RemoteKernel extends RemoteEndpoint {

	/**
	 * {@inheritDoc}
	 */
	@Override
	String getNodeId();

	/**
	 * Return the query manager
	 *
	 * @return the query manager
	 */
	QueryManager getQueryManager();

	/**
	 * Return the user manager
	 *
	 * @return the user manager
	 */
	UserManager getUserManager();

	/**
	 * Return the role manager
	 *
	 * @return the role manager
	 */
	RoleManager getRoleManager();

	/**
	 * Return the permission manager
	 *
	 * @return the permission manager
	 */
	PermissionManager getPermissionManager();

	/**
	 * Create a database
	 *
	 * @param theOptions the database metadata
	 * @return the database name
	 */
	String createDatabase(Metadata theOptions);

	/**
	 * Create a database with the provided options and paths.
	 *
	 * @param theOptions       the database metadata
	 * @param theUseLocalPaths whether the paths are local paths
	 * @param theContextMaker  maps a path to a context
	 * @param theLocalPaths    the paths to use
	 * @return the database name
	 */
	String createDatabase(Metadata theOptions,
                          boolean theUseLocalPaths,
                          Function<Path, Resource> theContextMaker,
                          Path... theLocalPaths);

    /**
     * List available databases
     *
     * @return a collection of databases
     */
	Collection<String> list();

	/**
	 * Shutdown the Drasator engine
	 */
	void shutdown();

    /**
     * Restore a database from a file into a database.
     *
     * @param theBackupLocation
     * @param theCompress
     * @param theDatabaseName
     * @return the database name
     */
	String restore(File theBackupLocation, boolean theCompress, String theDatabaseName);

    /**
     * Backup a database to the default backup directory
     *
     * @param theDatabase
     * @return the database name
     */
	String backup(String theDatabase);

    /**
     * Backup a database into a file
     *
     * @param theDatabase
     * @param theDestination
     * @return the database name
     */
	String backup(String theDatabase, File theDestination);

	/**
	 * Repair a database
	 *
     * @param theDatabase
     * @return true if the database was repaired successfully
	 */
	boolean repair(String theDatabase);

	/**
	 * Copy a database
	 *
	 */
	void copy(String sourceDatabaseName, String destDatabaseName);

	/**
	 * Drop a database
	 *
     * @param theDatabase
	 */
	void drop(String theDatabase);

	/**
     * Bring a database online
     *
     * @param theDatabase
     * @return the database name
	 */
	String online(String theDatabase);

    /**
     * Take a database offline
     *
     * @param theDatabase
     * @param theTimeout
     * @param theTimeoutUnits
     * @param forceTimeout
     * @return the database name
     */
	String offline(String theDatabase, long theTimeout, TimeUnit theTimeoutUnits, boolean forceTimeout);

    /**
     * Optimize the physical ordering of a database
     *
     * @param theDatabase
     */
	void optimize(String theDatabase);

    /**
     * Return the metadata for a database
     *
     * @param theDatabase
     * @param theOptions
     * @return the metadata for a database
     */
	Metadata getOptions(String theDatabase, Set<MetaProperty<?>> theOptions);

	<T> void setOption(String theDatabase, MetaProperty<T> theOption, T theVal);

    /**
     * Updates the admin tx id on this remote kernel's node
     *
     * @param theTxnUUID
     */
    void updateAdminTx(UUID theTxnUUID);

	/**
	 * Closes this endpoint
	 *
	 * @throws DrasatorException
	 */
	@Override
	void close() throws DrasatorException;
}
