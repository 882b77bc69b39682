/*
 * Declares the administrative operations of an HTTP client: database lifecycle, options and
 * properties, backups and restores, encryption, users, roles and permissions, stored queries and
 * functions, and server status. It merges Client with the user, role, permission and query manager
 * types into one contract. DelegatingHttpAdminClient implements it by forwarding each call to
 * another instance, so whatever is added here has to be forwarded there as well.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.UserManager;
import com.drasator.stark.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * The connect, close, execute, context, url, getAllQueries, getQuery and killQuery calls that
 * DelegatingHttpAdminClient overrides are not declared in this body. They come from one of the
 * extended types.
 */
public interface HttpAdminClient extends Client, UserManager, RoleManager, PermissionManager, QueryManager {
    Collection<String> list() throws DrasatorException;

    String repair(String theDb) throws DrasatorException;
    
    String verify(String theDb) throws DrasatorException;

    String drop(String theDb) throws DrasatorException;

    /**
     * Unlike most methods here, the encryption operations declare no DrasatorException.
     */
    void setEncryptionPassword(String thePassword);

    void changeEncryptionPassword(String theOldPassword, String theNewPassword);

    void removeEncryptionPassword(String thePassword);

    void createNewEncryptionKey(String thePassPhrase, String keyName);

    void disableEncryption(String thePassPhrase);

    /**
     * The only encryption operation that returns data: a collection of Strings for the given pass
     * phrase.
     */
    Collection<String> fileKeyList(final String thePassPhrase);

    /**
     * The options arrive as Metadata, and the bulk-load input is a map with Path keys and Resource
     * values. theCopyToServer is a plain boolean, and the String result is passed back to callers
     * as is.
     */
    String create(String theName,
                  Metadata theDbOptions,
                  Map<Path, Resource> toFilesToBulkLoad, 
                  boolean theCopyToServer) throws DrasatorException;

    String optimize(String theDb, Metadata theOptions) throws DrasatorException;

    String online(String theDb) throws DrasatorException;

    /**
     * The timeout is a long in milliseconds, and the interface imposes no range on it.
     */
    String offline(String theDb, long theTimeoutInMs) throws DrasatorException;

    String set(String theDb, String theOptionName, String theOptionValue) throws DrasatorException;

    Metadata get(String theDb, Collection<String> theOptionNames) throws DrasatorException;
    
    /**
     * The only backup form with an optional target: a missing URL is expressed as an empty
     * Optional. It is also the only backup form that takes Options.
     */
    String backup(String theDatabase,
                  Optional<String> theBackupUrl,
                  Options theOptions);

    /**
     * backupAll comes in three forms: no argument, a String location, or a File location. A bare
     * null argument cannot choose between the last two.
     */
    String backupAll() throws DrasatorException;

    String backupAll(String theBackup) throws DrasatorException;

    String backupAll(File theBackup) throws DrasatorException;

    /**
     * restoreAll takes only a File. restore has both File and String forms, each with an overwrite
     * flag and a target name.
     */
    String restoreAll(File theBackupLocation) throws DrasatorException;

    String restore(File theBackupLocation, boolean theOverwrite, String theName) throws DrasatorException;

    String restore(String theBackupLocation, boolean theOverwrite, String theName) throws DrasatorException;
    
    /**
     * setProperty sets one named property and returns a String. getProperty reads several names in
     * one call and returns them together as Metadata.
     */
    String setProperty(String thePropertyName,
                       String theNewValue) throws DrasatorException;
    
    Metadata getProperty(Collection<String> thePropertyNames) throws DrasatorException;
    
    /**
     * The password is a char[] rather than a String, as in changePassword. The array object itself
     * is what implementations receive.
     */
    void addUser(String theUsername, boolean theSuperuser, char[] thePassword)
        throws DrasatorException;

    void deleteUser(String theUsername) throws DrasatorException;

    Collection<String> getAllUsers() throws DrasatorException;

    void changePassword(String theUsername, char[] theNewPassword) throws DrasatorException;

    Collection<String> getUserRoles(String theUsername) throws DrasatorException;

    void setUserRoles(String theUserName, Collection<String> theRoles) throws DrasatorException;

    void addUserRole(String theUserName, String theRole) throws DrasatorException;

    void deleteUserRole(String theUserName, String theRole) throws DrasatorException;

    boolean isSuperUser(String theUsername) throws DrasatorException;

    boolean isUserEnabled(String theUsername) throws DrasatorException;

    void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorException;

    void addRole(String theRole) throws DrasatorException;

    void deleteRole(String theRole, boolean theForce) throws DrasatorException;

    Collection<String> getAllRoles() throws DrasatorException;

    Collection<String> getUsersWithRole(String theRole) throws DrasatorException;

    void addRolePerm(Permission thePermission) throws DrasatorException;

    void deleteRolePerm(Permission thePermission) throws DrasatorException;

    void addUserPerm(Permission thePermission) throws DrasatorException;

    void deleteUserPerm(Permission thePermission) throws DrasatorException;

    Collection<Permission> getUserPerms(String theUsername) throws DrasatorException;

    Collection<Permission> getEffectiveUserPerms(String theUsername) throws DrasatorException;

    Collection<Permission> getRolePerms(String theUsername) throws DrasatorException;

    void shutdown() throws DrasatorException;

    Collection<StoredQuery> getStoredQueries() throws DrasatorException;

    StoredQuery getStoredQuery(String theQueryName) throws DrasatorException;

    void addStoredQuery(StoredQuery theQuery) throws DrasatorException;

    void updateStoredQuery(StoredQuery theQuery) throws DrasatorException;

    void removeStoredQuery(String theQueryName) throws DrasatorException;

    void clearStoredQueries() throws DrasatorException;
    
    Collection<StoredFunction> getStoredFunctions() throws DrasatorException;
    
    StoredFunction getStoredFunction(String theFunctionName) throws DrasatorException;
    
    void loadStoredFunctions(String theFunctions) throws DrasatorException;
    
    void removeStoredFunction(String theFunctionName) throws DrasatorException;
    
    void clearStoredFunctions() throws DrasatorException;
    
    /**
     * Values are typed only as Object, so callers must cast each entry they read, keyed by its
     * String name.
     */
    Map<String, Object> currentStatus(Options theOptions) throws DrasatorException;
}
