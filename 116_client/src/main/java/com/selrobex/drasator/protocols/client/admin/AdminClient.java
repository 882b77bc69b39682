package com.selrobex.drasator.protocols.client.admin;

import com.selrobex.common.protocols.client.Client;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.Permission;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * <p>The administrative client used to communicate with a Drasator server for database management</p>
 */
public interface AdminClient<ConnectionContext> extends Client {

	/**
	 * Connect to the server with the given user credentials and return a connection context
	 *
	 * @param theUser the username
	 * @param thePW the password
	 * @return the connection context
	 */
	ConnectionContext connect(String theUser, char[] thePW) throws ClientException;

	/**
	 * Close this client's connection to the server.
	 */
	@Override
	void close();

	/**
	 * List the names of every database on the server
	 *
	 * @param theConnectionContext the connection context
	 * @return the name of every database
	 */
	Collection<String> list(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * Copy the database with the given {@literal theDbToCopy} name to a database with the name {@literal theTarget}.
	 *
	 * @param theConnectionContext the connection context
	 * @param theDbToCopy the name of the database to copy
	 * @param theTarget the name of the database to copy to
	 * @return a message detailing the copy location
	 */
	String copy(ConnectionContext theConnectionContext, String theDbToCopy, String theTarget) throws ClientException;

	/**
	 * Repairs the index for the given database.
	 *
	 * @param theConnectionContext the connection context
	 * @param theDb the database to repair
	 */
	String repair(ConnectionContext theConnectionContext, String theDb) throws ClientException;

	/**
	 * Drop or delete the database with the given {@literal theDb} name.
	 *
	 * @param theConnectionContext the connection context
	 * @param theDb the name of the database to remove
	 * @return a message detailing the drop location
	 */
	String drop(ConnectionContext theConnectionContext, String theDb) throws ClientException;

	/**
	 * <p>Create a database with the name {@literal theName} and options {@literal theDbOptions}. Additionally, if files to bulk load are given perform a bulk
	 * load of the given files and contents.</p>
	 *
	 * <p>If {@literal theFilesToBulkLoad} are given but {@literal theCopyToServer} is {@literal false}, it is assumed that the files are already on the server.</p>
	 *
	 * @param theConnectionContext the connection context
	 * @param theName the name of the database
	 * @param theDbOptions the options for the database
	 * @param theFilesToBulkLoad a mapping from local files to named graphs to bulk load
	 * @param theCopyToServer whether or not the files should be copied to the server
	 * @return a message detailing the location of the created database
	 */
	String create(ConnectionContext theConnectionContext,
						 String theName,
						 Metadata theDbOptions,
						 Map<Path, Resource> theFilesToBulkLoad,
						 boolean theCopyToServer) throws ClientException;

	/**
	 * Reorder all indices in the {@literal theDb}
	 *
	 * @param   theConnectionContext the connection context
	 * @param   theDb the name of the database to optimize
	 * @return  a message detailing the database to optimize
	 */
	String optimize(ConnectionContext theConnectionContext, String theDb) throws ClientException;

	/**
	 * Brings the database online if it is offline, for wherever reason.
	 *
	 * @param   theConnectionContext the connection context
	 * @param   theDb the database to bring online
	 * @return  a message detailing the database to bring online
	 */
	String online(ConnectionContext theConnectionContext, String theDb) throws ClientException;

	/**
	 * Brings the database offline.
	 *
	 * @param   theConnectionContext the connection context
	 * @param   theDb the database to bring offline
	 * @param   theTimeoutInMs the timeout for the operation.
	 * @return  a message detailing the database to bring offline
	 */
	String offline(ConnectionContext theConnectionContext, String theDb, long theTimeoutInMs) throws ClientException;

	/**
	 * Set the value of the specific option in the database with the given name.
	 *
	 * @param   theConnectionContext the connection context
	 * @param   theDb the name of the database
	 * @param   theOptionName the name of the database option to set
	 * @param   theOptionValue the value of the database option to set
	 * @return  a message detailing the option was set
	 */
	String set(ConnectionContext theConnectionContext, String theDb, String theOptionName, String theOptionValue) throws ClientException;

	/**
	 * <p>Retrieve the values of the specified options for the given database. Database options are used to configure the behavior for a particular database include
	 * universe type, directory settings, visibility, index settings, journal settings, etc.</p>
	 *
	 * <p>If no option names are given, all option values for the database are returned.</p>
	 *
	 * @param theConnectionContext the connection context
	 * @param theDb the name of the database
	 * @param theOptionNames the names of the database options
	 * @return a mapping from option name to value
	 */
	Metadata get(ConnectionContext theConnectionContext, String theDb, Collection<String> theOptionNames) throws ClientException;

	/**
	 * Backup the given database to the given location, relative to the server, not the client
	 *
	 * @param   theConnectionContext the connection context
	 * @param   theDb the name of the database to backup
	 * @param   theBackup the location to backup the database
	 */
	String backup(ConnectionContext theConnectionContext, String theDb, File theBackup) throws ClientException;

	/**
	 * Restores a database from the given {@literal theBackupLocation}, remapping its name to {@literal theName} if it is not {@literal null}.
	 *
	 * @param theConnectionContext the connection context
	 * @param theBackupLocation the location of the backup
	 * @param theOverwrite whether or not to overwrite a database with the name derived from the backup
	 * @param theName the name of the new database
	 * @return a message detailing the restore location
	 */
	String restore(ConnectionContext theConnectionContext, File theBackupLocation, boolean theOverwrite, String theName) throws ClientException;

	/**
	 * Adds the given user to the system with the given password
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the username
	 * @param theSuperuser whether the user should be a super user or not
	 * @param thePassword the password
	 */
	void addUser(ConnectionContext theConnectionContext, String theUsername, boolean theSuperuser, char[] thePassword) throws ClientException;

	/**
	 * Deletes the given user from the system
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the username
	 */
	void deleteUser(ConnectionContext theConnectionContext, String theUsername) throws ClientException;

	/**
	 * Gets all users of the server
	 *
	 * @param theConnectionContext the connection context
	 * @return the name of all users in the system
	 */
	Collection<String> getAllUsers(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * Changes the given existing user's password to given new password.  If connection is established with username/password, then
	 * connection will need to be re-established since username/password combination will be invalid.
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the username
	 * @param theNewPassword the new password
	 * @return the new connection context to use
	 */
	ConnectionContext changePassword(ConnectionContext theConnectionContext, String theUsername, char[] theNewPassword) throws ClientException;

	/**
	 * Get the list of roles of a user.
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the username
	 * @return the list of all roles assigned to the user
	 */
	Collection<String> getUserRoles(ConnectionContext theConnectionContext, String theUsername) throws ClientException;

	/**
	 * Set the roles of a user
	 *
	 * @param theConnectionContext the connection context
	 * @param theUserName the username
	 * @param theRoles the new roles for the user
	 */
	void setUserRoles(ConnectionContext theConnectionContext, String theUserName, Collection<String> theRoles) throws ClientException;

	/**
	 * Assign a role to a user.
	 *
	 * @param theConnectionContext the connection context
	 * @param theUserName the username
	 * @param theRole the role assigned to the user
	 */
	void addUserRole(ConnectionContext theConnectionContext, String theUserName, String theRole) throws ClientException;

	/**
	 * Remove a role from a user.
	 *
	 * @param theConnectionContext the connection context
	 * @param theUserName the username
	 * @param theRole the role assigned to the user
	 */
	void deleteUserRole(ConnectionContext theConnectionContext, String theUserName, String theRole) throws ClientException;

	/**
	 * Returns whether or not the given user is a super user
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the username
	 * @return whether or not the given user is a super user
	 */
	boolean isSuperUser(ConnectionContext theConnectionContext, String theUsername) throws ClientException;

	/**
	 * Returns whether or not the given user is enabled
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the username
	 * @return whether or not the user is enabled.
	 */
	boolean isUserEnabled(ConnectionContext theConnectionContext, String theUsername) throws ClientException;

	/**
	 * Set the enabled-ness of the given user
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the username
	 * @param theEnabled whether or not the user is enabled.
	 */
	void setUserEnabled(ConnectionContext theConnectionContext, String theUsername, boolean theEnabled) throws ClientException;

	/**
	 * Add the given role.
	 *
	 * @param theConnectionContext the connection context
	 * @param theRole the role
	 */
	void addRole(ConnectionContext theConnectionContext, String theRole) throws ClientException;

	/**
	 * Delete the given role, forcefully if specified.
	 *
	 * @param theConnectionContext the connection context
	 * @param theRole      the role
	 * @param isForce      force delete
	 */
	void deleteRole(ConnectionContext theConnectionContext, String theRole, boolean isForce) throws ClientException;

	/**
	 * List all the roles in the system.
	 *
	 * @param theConnectionContext the connection context
	 * @return a list of roles
	 */
	Collection<String> getAllRoles(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * List users with the given {@code role}
	 * @param theConnectionContext the connection context
	 * @param theRole the role
	 * @return the users with {@code role}
	 */
	Collection<String> getUsersWithRole(ConnectionContext theConnectionContext, String theRole) throws ClientException;

	/**
	 * Assign the given permission to the given role.
	 *
	 * @param theConnectionContext the connection context
	 * @param thePermission the permission
	 */
	void addRolePerm(ConnectionContext theConnectionContext, Permission thePermission) throws ClientException;

	/**
	 * Remove a permission to a role.
	 *
	 * @param theConnectionContext the connection context
	 * @param thePermission the permission
	 */
	void deleteRolePerm(ConnectionContext theConnectionContext, Permission thePermission) throws ClientException;

	/**
	 * Assign a permission to a user.
	 *
	 * @param theConnectionContext the connection context
	 * @param thePermission the permission
	 */
	void addUserPerm(ConnectionContext theConnectionContext, Permission thePermission) throws ClientException;

	/**
	 * Remove a permission to a user.
	 *
	 * @param theConnectionContext the connection context
	 * @param thePermission the permission
	 */
	void deleteUserPerm(ConnectionContext theConnectionContext, Permission thePermission) throws ClientException;

	/**
	 * Get the permissions of the given user.
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the username
	 * @return the permissions of the user
	 */
	Collection<Permission> getUserPerms(ConnectionContext theConnectionContext, String theUsername) throws ClientException;

	/**
	 * Get all effective permissions for a user (including permissions inherited from roles).
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the username
	 * @return all the permissions for the user
	 */
	Collection<Permission> getEffectiveUserPerms(ConnectionContext theConnectionContext, String theUsername) throws ClientException;

	/**
	 * Get the permissions associated with the role with the given name.
	 *
	 * @param theConnectionContext the connection context
	 * @param theUsername the name of the role
	 * @return the permissions associated with the role
	 */
	Collection<Permission> getRolePerms(ConnectionContext theConnectionContext, String theUsername) throws ClientException;

	/**
	 * Kills this server
	 *
	 * @param theConnectionContext the connection context
	 */
	void shutdown(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * Get info for each running query in the server
	 *
	 * @param theConnectionContext the connection context
	 * @return  the info for each running query in the server
	 */
	Collection<QueryInfo> queryList(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * Get the info for the query with the given {@literal queryID}
	 *
	 * @param theConnectionContext the connection context
	 * @param theQueryID the id of the query
	 * @return the info for the query with the given {@literal queryId}
	 */
	QueryInfo queryGet(ConnectionContext theConnectionContext, String theQueryID) throws ClientException;

	/**
	 * Kill the query with the given {@literal queryID}
	 *
	 * @param  theConnectionContext the connection context
	 * @param  theQueryID the id of the query
	 */
	void queryKill(ConnectionContext theConnectionContext, String theQueryID) throws ClientException;

	/**
	 * <p>Get all stored queries.</p>
	 *
	 * @param   theConnectionContext the connection context
	 * @return  the stored queries
	 */
	Collection<StoredQuery> getStoredQueries(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * Get the stored query with the given {@link StoredQuery#getName() name}
	 *
	 * @param   theConnectionContext the connection context
	 * @param   theQueryName the name of the stored query
	 * @return  the stored query with the given {@link StoredQuery#getName() name}
	 */
	StoredQuery getStoredQuery(ConnectionContext theConnectionContext, String theQueryName) throws ClientException;

	/**
	 * <p>Add a {@literal query} to the stored queries.</p>
	 *
	 * @param   theConnectionContext the connection context
	 * @param   theQuery the query to add
	 */
	void addStoredQuery(ConnectionContext theConnectionContext, StoredQuery theQuery) throws ClientException;

	/**
	 * Removes the stored query with the given {@link StoredQuery#getName() name}.
	 *
	 * @param   theConnectionContext the connection context
	 * @param   theQueryName the stored query to remove
	 */
	void removeStoredQuery(ConnectionContext theConnectionContext, String theQueryName) throws ClientException;

	/**
	 * <p>Remove all stored queries.</p>
	 *
	 * @param   theConnectionContext the connection context
	 */
	void clearStoredQueries(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * Returns status metadata about the server.
	 *
	 * @param theConnectionContext the connection context
	 * @return the current status of the server
	 */
	Metadata currentStatus(ConnectionContext theConnectionContext) throws ClientException;
}
