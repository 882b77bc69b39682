/*
 * Wraps another HttpAdminClient and forwards each admin call, with its arguments unchanged, to
 * that delegate. It returns the delegate's result or lets its exception pass through, since no
 * call catches anything. The only state is a final delegate reference set once in the constructor.
 * A wrapper can therefore sit around any implementation, including another wrapper. A subclass can
 * override single methods and inherit plain forwarding for all the others.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.Permission;
import com.drasator.stark.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
import org.apache.http.protocol.HttpContext;

/**
 * Provides a simple extension point to delegate method calls to another instance.
 */
public class DelegatingHttpAdminClient implements HttpAdminClient {

    /**
     * Private and final, so a subclass can neither swap nor read the delegate directly. An
     * override that still wants the underlying behaviour has to call the super method, which then
     * forwards through this field.
     */
    private final HttpAdminClient mClient;

    /**
     * No null check is made here. A null delegate goes unnoticed until the first forwarded call
     * throws a NullPointerException.
     */
    public DelegatingHttpAdminClient(final HttpAdminClient theDelegate) {
        mClient = theDelegate;
    }

    @Override
    public void addRole(final String theRole) throws DrasatorException {
        mClient.addRole(theRole);
    }

    @Override
    public void addRolePerm(final Permission thePermission) throws DrasatorException {
        mClient.addRolePerm(thePermission);
    }

    @Override
    public void addStoredQuery(final StoredQuery theQuery) throws DrasatorException {
        mClient.addStoredQuery(theQuery);
    }

    @Override
    public void updateStoredQuery(final StoredQuery theQuery) throws DrasatorException {
        mClient.updateStoredQuery(theQuery);
    }

    /**
     * The caller's char[] itself is handed on, not a copy, so clearing the password array on
     * either side is seen by both. The same holds for changePassword and the connect form that
     * takes a char[].
     */
    @Override
    public void addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword) throws DrasatorException {
        mClient.addUser(theUsername, theSuperuser, thePassword);
    }

    @Override
    public void addUserPerm(final Permission thePermission) throws DrasatorException {
        mClient.addUserPerm(thePermission);
    }

    @Override
    public void addUserRole(final String theUserName, final String theRole) throws DrasatorException {
        mClient.addUserRole(theUserName, theRole);
    }

    /**
     * This method, like the encryption methods, declares no DrasatorException, matching its
     * interface signature.
     */
    @Override
    public String backup(final String theDatabase,
                         final Optional<String> theBackupUrl,
                         final Options theOptions) {
        // theBackupUrl is passed as the same Optional object, so an empty Optional reaches the
        // delegate unchanged, and the delegate alone decides what a missing URL means.
        return mClient.backup(theDatabase, theBackupUrl, theOptions);
    }

    @Override
    public String backupAll() throws DrasatorException {
        return mClient.backupAll();
    }

    @Override
    public void setEncryptionPassword(final String thePassword) throws DrasatorException {
        mClient.setEncryptionPassword(thePassword);
    }

    @Override
    public void changeEncryptionPassword(final String theOldPassword,
                                         final String theNewPassword) throws DrasatorException {
        mClient.changeEncryptionPassword(theOldPassword, theNewPassword);
    }

    @Override
    public void removeEncryptionPassword(final String thePassword) throws DrasatorException {
        mClient.removeEncryptionPassword(thePassword);
    }

    @Override
    public void createNewEncryptionKey(final String thePassPhrase, final String keyName) throws DrasatorException {
        mClient.createNewEncryptionKey(thePassPhrase, keyName);

    }

    @Override
    public void disableEncryption(final String thePassPhrase) throws DrasatorException {
        mClient.disableEncryption(thePassPhrase);
    }

    @Override
    public Collection<String> fileKeyList(final String thePassPhrase) throws DrasatorException {
        return mClient.fileKeyList(thePassPhrase);
    }

    /**
     * This and the File overload below each forward to the matching delegate overload. Java picks
     * the overload by the argument's static type, so a bare null argument would not compile
     * without a cast to String or File.
     */
    @Override
    public String backupAll(final String theBackup) throws DrasatorException {
        return mClient.backupAll(theBackup);
    }

    @Override
    public String backupAll(final File theBackup) throws DrasatorException {
        return mClient.backupAll(theBackup);
    }

    @Override
    public void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorException {
        mClient.changePassword(theUsername, theNewPassword);
    }

    @Override
    public void clearStoredQueries() throws DrasatorException {
        mClient.clearStoredQueries();
    }
    
    @Override
    public Collection<StoredFunction> getStoredFunctions() throws DrasatorException {
        return mClient.getStoredFunctions();
    }

    @Override
    public StoredFunction getStoredFunction(String theFunctionName) throws DrasatorException {
        return mClient.getStoredFunction(theFunctionName);
    }
    
    @Override
    public void loadStoredFunctions(String theFunctions) throws DrasatorException {
        mClient.loadStoredFunctions(theFunctions);
    }
    
    @Override
    public void removeStoredFunction(String theFunctionName) throws DrasatorException {
        mClient.removeStoredFunction(theFunctionName);
    }
    
    @Override
    public void clearStoredFunctions() throws DrasatorException {
        mClient.clearStoredFunctions();
    }

    /**
     * Returns the delegate's HttpResponse object untouched, status code included. Inspecting the
     * status is left to the caller, since no DrasatorException is declared for this raw request
     * path.
     */
    @Override
    public HttpResponse execute(final HttpRequest theMessage) {
        return mClient.execute(theMessage);
    }

    /**
     * Closing the wrapper closes the delegate as well, so the wrapper effectively owns the
     * delegate's lifetime. If the same delegate is still in use elsewhere, closing any wrapper
     * around it closes it for those users too.
     */
    @Override
    public void close() {
        mClient.close();
    }

    /**
     * Both connect forms, Credentials or user name plus password, return the Options the delegate
     * produces. The wrapper keeps no copy of those Options.
     */
    @Override
    public Options connect(final Credentials theCredentials) throws DrasatorException {
        return mClient.connect(theCredentials);
    }

    @Override
    public Options connect(final String theUser, final char[] thePW) throws DrasatorException {
        return mClient.connect(theUser, thePW);
    }

    /**
     * Returns the delegate's own HttpContext reference rather than a new one. Attributes a caller
     * sets on it therefore land on the delegate's context object.
     */
    @Override
    public HttpContext context() {
        return mClient.context();
    }

    /**
     * URL building is left entirely to the delegate, so a relative path resolves against whatever
     * base the delegate holds.
     */
    @Override
    public String url(final String theRelativePath) {
        return mClient.url(theRelativePath);
    }

    /**
     * The bulk-load map and theCopyToServer flag pass through as given. An empty map reaches the
     * delegate as the same empty map, not as null.
     */
    @Override
    public String create(final String theName, final Metadata theDbOptions, final Map<Path, Resource> toFilesToBulkLoad, boolean theCopyToServer)
            throws DrasatorException {
        return mClient.create(theName, theDbOptions, toFilesToBulkLoad, theCopyToServer);
    }

    @Override
    public Map<String, Object> currentStatus(final Options theOptions) throws DrasatorException {
        return mClient.currentStatus(theOptions);
    }

    @Override
    public void deleteRole(final String theRole, final boolean theForce) throws DrasatorException {
        mClient.deleteRole(theRole, theForce);
    }

    @Override
    public void deleteRolePerm(final Permission thePermission) throws DrasatorException {
        mClient.deleteRolePerm(thePermission);
    }

    @Override
    public void deleteUser(final String theUsername) throws DrasatorException {
        mClient.deleteUser(theUsername);
    }

    @Override
    public void deleteUserPerm(final Permission thePermission) throws DrasatorException {
        mClient.deleteUserPerm(thePermission);
    }

    @Override
    public void deleteUserRole(final String theUserName, final String theRole) throws DrasatorException {
        mClient.deleteUserRole(theUserName, theRole);
    }

    @Override
    public String drop(final String theDb) throws DrasatorException {
        return mClient.drop(theDb);
    }

    @Override
    public Metadata get(final String theDb, final Collection<String> theOptionNames) throws DrasatorException {
        return mClient.get(theDb, theOptionNames);
    }

    @Override
    public Collection<String> getAllRoles() throws DrasatorException {
        return mClient.getAllRoles();
    }

    @Override
    public Collection<String> getAllUsers() throws DrasatorException {
        return mClient.getAllUsers();
    }

    @Override
    public Collection<Permission> getEffectiveUserPerms(final String theUsername) throws DrasatorException {
        return mClient.getEffectiveUserPerms(theUsername);
    }

    @Override
    public Collection<Permission> getRolePerms(final String theUsername) throws DrasatorException {
        return mClient.getRolePerms(theUsername);
    }

    @Override
    public Collection<StoredQuery> getStoredQueries() throws DrasatorException {
        return mClient.getStoredQueries();
    }

    @Override
    public StoredQuery getStoredQuery(final String theQueryName) throws DrasatorException {
        return mClient.getStoredQuery(theQueryName);
    }

    @Override
    public Collection<Permission> getUserPerms(final String theUsername) throws DrasatorException {
        return mClient.getUserPerms(theUsername);
    }

    @Override
    public Collection<String> getUserRoles(final String theUsername) throws DrasatorException {
        return mClient.getUserRoles(theUsername);
    }

    @Override
    public Collection<String> getUsersWithRole(final String theRole) throws DrasatorException {
        return mClient.getUsersWithRole(theRole);
    }

    @Override
    public boolean isSuperUser(final String theUsername) throws DrasatorException {
        return mClient.isSuperUser(theUsername);
    }

    @Override
    public boolean isUserEnabled(final String theUsername) throws DrasatorException {
        return mClient.isUserEnabled(theUsername);
    }

    @Override
    public Collection<String> list() throws DrasatorException {
        return mClient.list();
    }

    /**
     * The timeout goes through with no range check, so zero or negative values reach the delegate
     * exactly as the caller gave them.
     */
    @Override
    public String offline(final String theDb, final long theTimeoutInMs) throws DrasatorException {
        return mClient.offline(theDb, theTimeoutInMs);
    }

    @Override
    public String online(final String theDb) throws DrasatorException {
        return mClient.online(theDb);
    }

    @Override
    public String optimize(final String theDb, final Metadata theOptions) throws DrasatorException {
        return mClient.optimize(theDb, theOptions);
    }

    @Override
    public void removeStoredQuery(final String theQueryName) throws DrasatorException {
        mClient.removeStoredQuery(theQueryName);
    }

    @Override
    public String repair(final String theDb) throws DrasatorException {
        return mClient.repair(theDb);
    }
    
    @Override
    public String verify(final String theDb) throws DrasatorException {
        return mClient.verify(theDb);
    }

    /**
     * The File and String forms of restore share the same null-literal ambiguity as the backupAll
     * overloads. Each forms forwards to its own delegate overload.
     */
    @Override
    public String restore(final File theBackupLocation, final boolean theOverwrite, final String theName) throws DrasatorException {
        return mClient.restore(theBackupLocation, theOverwrite, theName);
    }

    @Override
    public String restoreAll(final File theBackupLocation) throws DrasatorException {
        return mClient.restoreAll(theBackupLocation);
    }

    @Override
    public String restore(String theBackupLocation, boolean theOverwrite, String theName) throws DrasatorException {
        return mClient.restore(theBackupLocation, theOverwrite, theName);
    }

    @Override
    public String setProperty(String thePropertyName, String theNewValue) throws DrasatorException {
        return mClient.setProperty(thePropertyName, theNewValue);
    }

    @Override
    public Metadata getProperty(Collection<String> thePropertyNames) throws DrasatorException {
        return mClient.getProperty(thePropertyNames);
    }

    @Override
    public String set(final String theDb, final String theOptionName, final String theOptionValue) throws DrasatorException {
        return mClient.set(theDb, theOptionName, theOptionValue);
    }

    @Override
    public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorException {
        mClient.setUserEnabled(theUsername, theEnabled);
    }

    @Override
    public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorException {
        mClient.setUserRoles(theUserName, theRoles);
    }

    /**
     * Only forwards the shutdown call. Unlike close, nothing is released here, and the delegate
     * reference stays in place afterwards.
     */
    @Override
    public void shutdown() throws DrasatorException {
        mClient.shutdown();
    }
    
    @Override
    public Collection<QueryInfo> getAllQueries() throws DrasatorException {
        return mClient.getAllQueries();
    }
    
    /**
     * The query ID String is forwarded without validation. A null or unknown ID is handled
     * entirely by the delegate, as it is for killQuery.
     */
    @Override
    public QueryInfo getQuery(String theID) throws DrasatorException {
        return mClient.getQuery(theID);
    }
    
    @Override
    public void killQuery(String theID) throws DrasatorException {
        mClient.killQuery(theID);
    }
}
