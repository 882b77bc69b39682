/*
 * Wraps an AdminClient together with the connection context returned by connect, so callers can
 * run database, user, role, permission, running-query and stored-query operations without passing
 * that context themselves. The constructor connects once. Each later operation checks the closed
 * flag, forwards to mClient with the held context, and converts any ClientException into a
 * DrasatorException or DrasatorSecurityException. Public operations other than getContext,
 * getClient and getStoredQueries are synchronized on this instance, so calls from several threads
 * reach mClient one at a time. changePassword swaps the held context for the one the client
 * returns, and all later calls use that replacement.
 */
package com.selrobex.drasator.protocols.client.admin;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * <p>An object oriented wrapper for the {@link AdminClient}.</p>
 *
 * @see AdminClient
 */
public final class StatefulAdminClient<ConnectionContext> implements UserManager, RoleManager, PermissionManager, QueryManager {

    /**
     * The protocol implementation every operation is forwarded to. The wrapper adds no transport
     * of its own; it only supplies mContext on each call and converts the exceptions.
     */
    private final AdminClient<ConnectionContext> mClient;

    /**
     * Context returned by mClient.connect and passed as the first argument to every forwarded
     * call. It is not final because changePassword replaces it with the context the client hands
     * back.
     */
    private ConnectionContext mContext;

    /**
     * Set by close only after mClient.close() returns, and read by assertOpen before each checked
     * operation. Nothing resets it to false, so a closed instance cannot be reopened.
     */
    private boolean mClosed = false;

    /**
     * Created lazily by getStoredQueries and reused afterwards. It stays null until that method is
     * first called.
     */
    private StoredQueries mQueryStore;

    /**
     * <p>Constructs a new Stateful Admin Client protocol connection.  Client identifies itself
     * to the server using the supplied username and password.</p>
     *
     * @param theClient the client implementation to use
     * @param theUsername the username for establishing a connection
     * @param thePassword the password for establishing a connection
     *
     * @throws DrasatorException if an error occurs when establishing a connection
     */
    public StatefulAdminClient(final AdminClient<ConnectionContext> theClient, final String theUsername, final char[] thePassword) throws DrasatorException {
        mClient = theClient;

        // Connecting happens inside the constructor. If connect fails, the ClientException is
        // converted and rethrown, so no instance exists without a context from a successful
        // connect.
        try {
            mContext = mClient.connect(theUsername, thePassword);
        }
        catch (ClientException e) {
            // SPECClientUtil turns the protocol-level ClientException into the DrasatorException
            // that the constructor declares.
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * Returns the context held now. After a changePassword this is the replacement, not the one
     * connect produced.
     */
    public ConnectionContext getContext() {
        return mContext;
    }

    /**
     * Calls made directly on the returned client must supply a context themselves. They also skip
     * the closed check and the exception conversion done by this wrapper.
     */
    public AdminClient<ConnectionContext> getClient() {
        return mClient;
    }

    /**
     * <p>Assert that the client is still open, otherwise, throw an exception.</p>
     */
    private void assertOpen() {
        // Preconditions.checkArgument throws IllegalArgumentException, not DrasatorException. A
        // call on a closed client therefore fails with an unchecked exception before anything
        // reaches mClient.
        Preconditions.checkArgument(!mClosed, "Client should still be open in order to invoke this method");
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#close()
     */
    public synchronized void close() throws DrasatorException {
        // The flag check makes a second close after a successful one a no-op, so mClient.close()
        // is not called again. If mClient.close() throws, mClosed stays false and a later close
        // tries again.
        if (!mClosed) {
            mClient.close();
            mClosed = true;
        }
    }

    /**
     * @throws DrasatorException If invoking this operation fails
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#copy(Object, String, String)
     */
    public synchronized String copy(final String theName, final String theNewName) throws DrasatorException {
        // Shared pattern for the database operations: check open, forward with mContext, convert
        // ClientException to DrasatorException. The returned String is whatever mClient.copy
        // produced, passed through unchanged.
        assertOpen();

        try {
            return mClient.copy(mContext, theName, theNewName);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @throws DrasatorException If invoking this operation fails
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#repair(Object, String)
     */
    public synchronized String repair(final String theName) throws DrasatorException {
        assertOpen();

        try {
            return mClient.repair(mContext, theName);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#drop(Object, String)
     */
    public synchronized String drop(final String theName) throws DrasatorException {
        assertOpen();

        try {
            return mClient.drop(mContext, theName);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * Creates a database from the given files, none of which is assigned a named graph and none copied to the server.
     */
    String create(final String theName, final Metadata theOptions, final Collection<Path> theFiles) throws DrasatorException {
        // Each path maps to null, meaning no named graph for that file. Duplicate paths in
        // theFiles collapse into one entry, and the map does not keep the collection's order. An
        // empty collection gives an empty map that is still passed on. For example, paths a.ttl,
        // b.ttl, a.ttl become {a.ttl=null, b.ttl=null}.
        final Map<Path, Resource> aMap = Maps.newHashMap();

        for (Path aFile : theFiles) {
            aMap.put(aFile, null);
        }

        // This overload is neither public nor synchronized itself. The lock and the open check
        // come from the four-argument create it delegates to, with theCopyToServer fixed to false.
        return create(theName, theOptions, aMap, false);
    }

    public synchronized String create(final String theName, final Metadata theOptions, final Map<Path, Resource> theFiles, boolean theCopyToServer) throws DrasatorException {
        assertOpen();

        try {
            // theFiles and theCopyToServer go through as given. How a null Resource value or the
            // copy flag is handled is decided by mClient.create, not here.
            return mClient.create(mContext, theName, theOptions, theFiles, theCopyToServer);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#optimize(Object, String)
     */
    public synchronized String optimize(final String theName) throws DrasatorException {
        assertOpen();

        try {
            return mClient.optimize(mContext, theName);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#online(Object, String)
     */
    public synchronized String online(final String theName) throws DrasatorException {
        assertOpen();

        try {
            return mClient.online(mContext, theName);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#offline(Object, String, long)
     */
    public synchronized String offline(final String theName, final long theTimeout) throws DrasatorException {
        assertOpen();

        try {
            // theTimeout is forwarded unchanged. Its unit, and how zero or negative values are
            // treated, are left to mClient.offline.
            return mClient.offline(mContext, theName, theTimeout);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#list(Object)
     */
    public synchronized Collection<String> list() throws DrasatorException {
        assertOpen();

        try {
            // The collection returned is the one mClient produced; no copy is made here.
            return mClient.list(mContext);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#set(Object, String, String, String)
     */
    public synchronized String set(final String theName, final String theOptionName, final String theOptionValue) throws DrasatorException {
        assertOpen();

        try {
            return mClient.set(mContext, theName, theOptionName, theOptionValue);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#get(Object, String, Collection)
     */
    public synchronized Metadata get(final String theName, final Collection<String> theProperties) throws DrasatorException {
        assertOpen();

        try {
            // theProperties selects which options mClient reads for database theName, and the
            // answer comes back as Metadata untouched.
            return mClient.get(mContext, theName, theProperties);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#backup(Object, String, File)
     */
    public synchronized String backup(final String theDb, final File theBackup) throws DrasatorException {
        assertOpen();

        try {
            return mClient.backup(mContext, theDb, theBackup);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#restore(Object, File, boolean, String)
     */
    public synchronized String restore(final File theBackup, final boolean theOverwrite, final String theName) throws DrasatorException {
        assertOpen();

        try {
            // theBackup, theOverwrite and theName are forwarded unchanged; this wrapper performs
            // no check on the backup file.
            return mClient.restore(mContext, theBackup, theOverwrite, theName);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * Security operations translate ClientException into DrasatorSecurityException. Database
     * operations above translate it into DrasatorException.
     */
    @Override
    public synchronized void addUser(final String theUsername, final boolean theSuperUser, final char[] thePassword) throws DrasatorSecurityException {
        assertOpen();

        try {
            // The password array is handed to mClient as is. This wrapper neither copies it nor
            // clears it afterwards.
            mClient.addUser(mContext, theUsername, theSuperUser, thePassword);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void deleteUser(final String theUsername) throws DrasatorSecurityException {
        assertOpen();

        try {
            mClient.deleteUser(mContext, theUsername);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized Collection<String> getAllUsers() throws DrasatorSecurityException {
        assertOpen();

        try {
            return mClient.getAllUsers(mContext);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorSecurityException {
        assertOpen();

        try {
            // Unlike every other call, the result is stored. mClient returns a context that
            // replaces mContext, so every later call on this instance, including stored-query
            // calls, uses it. If changePassword throws, the assignment does not happen and
            // mContext keeps its previous value.
            mContext = mClient.changePassword(mContext, theUsername, theNewPassword);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized Collection<String> getUserRoles(final String theUser) throws DrasatorSecurityException {
        assertOpen();

        try {
            return mClient.getUserRoles(mContext, theUser);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void setUserRoles(final String theUser, final Collection<String> theRoles) throws DrasatorSecurityException {
        assertOpen();

        try {
            // theRoles is forwarded as a whole collection. What happens to roles the user already
            // holds is decided by mClient.setUserRoles.
            mClient.setUserRoles(mContext, theUser, theRoles);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized boolean isSuperUser(final String theUser) throws DrasatorSecurityException {
        assertOpen();

        try {
            return mClient.isSuperUser(mContext, theUser);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized boolean isUserEnabled(final String theUser) throws DrasatorSecurityException {
        assertOpen();

        try {
            return mClient.isUserEnabled(mContext, theUser);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void setUserEnabled(final String theUser, final boolean theEnabled) throws DrasatorSecurityException {
        assertOpen();

        try {
            mClient.setUserEnabled(mContext, theUser, theEnabled);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void addRole(final String theRole) throws DrasatorSecurityException {
        assertOpen();

        try {
            mClient.addRole(mContext, theRole);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void deleteRole(final String theRole, boolean isForce) throws DrasatorSecurityException {
        assertOpen();

        try {
            // isForce is passed through unchanged. Its effect on users who still hold the role is
            // decided by mClient.deleteRole.
            mClient.deleteRole(mContext, theRole, isForce);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized Collection<String> getAllRoles() throws DrasatorSecurityException {
        assertOpen();

        try {
            return mClient.getAllRoles(mContext);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized Collection<String> getUsersWithRole(final String theRole) throws DrasatorSecurityException {
        assertOpen();

        try {
            return mClient.getUsersWithRole(mContext, theRole);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void addRolePerm(final Permission thePerm) throws DrasatorSecurityException {
        assertOpen();

        try {
            // Only the Permission object is passed, with no separate user or role name. Whatever
            // target it carries is all mClient receives.
            mClient.addRolePerm(mContext, thePerm);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void deleteRolePerm(final Permission thePerm) throws DrasatorSecurityException {
        assertOpen();

        try {
            mClient.deleteRolePerm(mContext, thePerm);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void addUserPerm(final Permission thePerm) throws DrasatorSecurityException {
        assertOpen();

        try {
            mClient.addUserPerm(mContext, thePerm);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized void deleteUserPerm(final Permission thePerm) throws DrasatorSecurityException {
        assertOpen();

        try {
            mClient.deleteUserPerm(mContext, thePerm);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized Collection<Permission> getUserPerms(final String theUser) throws DrasatorSecurityException {
        assertOpen();

        try {
            return mClient.getUserPerms(mContext, theUser);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized Collection<Permission> getEffectiveUserPerms(final String theUser) throws DrasatorSecurityException {
        assertOpen();

        try {
            // This is a separate client call from getUserPerms. Any combining of direct and
            // role-derived permissions happens in mClient, not in this wrapper.
            return mClient.getEffectiveUserPerms(mContext, theUser);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized Collection<Permission> getRolePerms(final String theUser) throws DrasatorSecurityException {
        assertOpen();

        try {
            return mClient.getRolePerms(mContext, theUser);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    @Override
    public synchronized Collection<QueryInfo> getAllQueries() throws DrasatorException {
        assertOpen();

        try {
            // The QueryManager methods map onto differently named client calls (queryList,
            // queryKill, queryGet). They convert failures to DrasatorException rather than the
            // security variant.
            return mClient.queryList(mContext);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    @Override
    public synchronized void killQuery(final String theId) throws DrasatorException {
        assertOpen();

        try {
            mClient.queryKill(mContext, theId);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }

    }

    @Override
    public synchronized QueryInfo getQuery(final String theId) throws DrasatorException {
        assertOpen();

        try {
            return mClient.queryGet(mContext, theId);
        }
        catch(ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    public synchronized Metadata currentStatus() throws DrasatorException {
        assertOpen();
        try {
            // Returns the server status as Metadata, exactly as mClient.currentStatus produced it.
            return mClient.currentStatus(mContext);
        }
        catch (final ClientException ce) {
            throw SPECClientUtil.toDrasatorException(ce);
        }
    }

    public synchronized void shutdown() throws DrasatorSecurityException {
        assertOpen();
        try {
            mClient.shutdown(mContext);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#addUserRole(Object, String, String)
     */
    @Override
    public synchronized void addUserRole(String theUsername, String theRole) throws DrasatorSecurityException {
        // This method is synchronized, like the role and permission calls above.
        assertOpen();
        // Adds a single role to a user, whereas setUserRoles forwards a whole collection in one
        // call.
        try {
            mClient.addUserRole(mContext, theUsername, theRole);
        }
        catch (final ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    /**
     * @see com.selrobex.drasator.protocols.client.admin.AdminClient#deleteUserRole(Object, String, String)
     */
    @Override
    public synchronized void deleteUserRole(String theUsername, String theRole) throws DrasatorSecurityException {
        assertOpen();
        try {
            // Removes a single role from a user. Failures are converted with the security variant,
            // like the other role calls.
            mClient.deleteUserRole(mContext, theUsername, theRole);
        }
        catch (final ClientException e) {
            throw SPECClientUtil.toDrasatorSecurityException(e);
        }
    }

    /**
     * Not synchronized, and it does not contact the server. After the open check it only makes
     * sure the inner view exists, and later calls return that same instance.
     */
    public StoredQueries getStoredQueries() throws DrasatorException {
        assertOpen();

        if (mQueryStore == null) {
            mQueryStore = new StoredQueriesImpl();
        }

        return mQueryStore;
    }

    /**
     * A non-static inner class, so each method reads mClient and mContext from the enclosing
     * instance at call time. A context replaced by changePassword is therefore picked up by later
     * stored-query calls without creating a new view.
     */
    private class StoredQueriesImpl implements StoredQueries {

        public void clear() {
            try {
                // clear declares no checked exception yet throws the converted exception. The
                // language allows this only if the type returned by toDrasatorException is
                // unchecked, so callers may see a runtime exception here.
                mClient.clearStoredQueries(mContext);
            }
            catch (ClientException e) {
                throw SPECClientUtil.toDrasatorException(e);
            }
        }

        public StoredQuery get(final String theName) throws DrasatorException {
            try {
                // Fetches one stored query by name. Whether an unknown name yields null or an
                // exception is up to mClient.getStoredQuery.
                return mClient.getStoredQuery(mContext, theName);
            }
            catch (ClientException e) {
                throw SPECClientUtil.toDrasatorException(e);
            }
        }

        public void add(final StoredQuery theQuery) throws DrasatorException {
            try {
                // theQuery is sent as given. Any conflict with an existing stored query of the
                // same name is resolved by mClient.addStoredQuery.
                mClient.addStoredQuery(mContext, theQuery);
            }
            catch (ClientException e) {
                throw SPECClientUtil.toDrasatorException(e);
            }
        }

        @Override
        public void remove(final String theName) throws DrasatorException {
            try {
                // Removal is by name only. The outcome for a name that is not stored is decided by
                // mClient.removeStoredQuery.
                mClient.removeStoredQuery(mContext, theName);
            }
            catch (ClientException e) {
                throw SPECClientUtil.toDrasatorException(e);
            }
        }

        @Override
        public Iterator<StoredQuery> iterator() {
            // Each call to iterator() fetches the stored queries again, so two iterations can see
            // different contents.
            try {
                // Iterator.iterator() cannot declare checked exceptions, so a failed fetch
                // surfaces as the converted unchecked exception from this call itself.
                return mClient.getStoredQueries(mContext).iterator();
            }
            catch (ClientException e) {
                throw SPECClientUtil.toDrasatorException(e);
            }
        }
    }

}
