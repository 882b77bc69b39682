/*
 * Wraps a SystemSecurityManager so that each change it makes runs in a transaction on one index
 * connection, while every query goes straight to the delegate. Each mutating method hands its call
 * to doInTx, which locks this object, begins a transaction, runs the call, then commits, or rolls
 * back and rethrows if the call throws. The index-based constructors open that connection
 * themselves and build the delegate from authentication and authorization managers that share it.
 * The test constructor takes both ready made. dispose releases the delegate first and then closes
 * the connection, whichever constructor supplied it.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.DefaultPasswordPolicyEnforcer;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.impl.IndexBasedExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.impl.SystemSecurityManagerImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import javax.inject.Provider;

/**
 * A security manager implementation backed directly by an index
 *
 */
public final class IndexBackedSystemSecurityManager
        implements SystemSecurityManager, Refreshable {

    /**
     * The delegate that does all the security work; every interface method here ends in a call to
     * it.
     */
    private final SystemSecurityManager mSecurityManager;
    /**
     * Connection whose transactions doInTx begins, commits and rolls back; dispose closes it in
     * every construction path.
     */
    private final TransactionalConnectableConnection mConnection;

    /**
     * Create a {@link SystemSecurityManager} backed by an {@link Index}.
     *
     * @param theIndex               a supplier of the {@link Index} to be used
     * @throws IndexException        if there is an error accessing the index
     * @throws SecurityManagerException
     *                               if there is an error loading security resources
     */
    IndexBackedSystemSecurityManager(Provider<Index> theIndex)
            throws IndexException, SecurityManagerException {
        // Delegates to the full constructor with a default enforcer; its pattern's character class
        // admits word characters and the symbols @ # $ %.
        this(theIndex, new DefaultPasswordPolicyEnforcer(4, 1024, "[\\w@#$%]+"));
    }

    /**
     * Create a {@link SystemSecurityManager} backed by an {@link Index}.
     *
     * @param theIndex               a supplier of the {@link Index} to be used
     * @param thePasswordPolicyEnforcer
     *                               an enforcer which ensures password strength
     * @throws IndexException        if there is an error accessing the index
     * @throws SecurityManagerException
     *                               if there is an error loading security resources
     */
    IndexBackedSystemSecurityManager(Provider<Index> theIndex, PasswordPolicyEnforcer thePasswordPolicyEnforcer)
            throws IndexException, SecurityManagerException {
        // The provider is asked only once, so the resource loader and the connection are built on
        // the same index.
        Index anIndex = theIndex.get();

        IndexBasedExistingSecurityResourcesLoader aSecurityResourcesLoader = new IndexBasedExistingSecurityResourcesLoader(anIndex, DefaultSecurityResourceFactory.Instance);

        // The connection is opened here and wrapped for transactional use; this object owns it
        // from now on, and dispose closes it.
        mConnection = ConnectableIndex.txnFor(anIndex.openConnection());

        // Both managers receive the connection whose transactions doInTx controls, and the same
        // resources loader.
        mSecurityManager = new SystemSecurityManagerImpl(new IndexAuthenticationManager(mConnection, aSecurityResourcesLoader),
                                                         new IndexAuthorizationManager(mConnection, aSecurityResourcesLoader),
                                                         thePasswordPolicyEnforcer,
                                                         DefaultSecurityResourceFactory.Instance);
    }

    /**
     * Create a security manager which runs the updates of the given security manager in transactions
     * on the given connection
     *
     * @param theIndexConnection     a connection to the index
     * @param theSystemSecurityManager
     *                               the security manager to delegate to
     * @throws IndexException        if there is an error during initialization
     */
    @VisibleForTesting
    public IndexBackedSystemSecurityManager(TransactionalConnectableConnection theIndexConnection, SystemSecurityManager theSystemSecurityManager)
            throws IndexException {
        // Taken as given: unless the delegate writes through this connection, the transactions
        // doInTx opens do not cover its changes; dispose still closes the connection.
        mConnection = theIndexConnection;
        mSecurityManager = theSystemSecurityManager;
    }

    @Override
    public void refresh() throws SecurityManagerException {
        // Refresh is forwarded only when the delegate supports it; otherwise the call does
        // nothing, and it is never run in a transaction.
        if (mSecurityManager instanceof Refreshable) {
            ((Refreshable) mSecurityManager).refresh();
        }
    }

    @Override
    public void addListener(final SecurityChangedListener theListener) {
        // Listener registration is passed through directly, outside doInTx and without the lock.
        mSecurityManager.addListener(theListener);
    }

    @Override
    public void add(PermissionResource thePermission)
            throws SecurityManagerException, DrasatorSecurityException {
        // Each write is captured as a SecurityManagerJob lambda and run by doInTx, which
        // serializes writes on this object.
        doInTx(() -> mSecurityManager.add(thePermission));
    }

    @Override
    public void add(List<PermissionResource> thePermissions)
            throws SecurityManagerException, DrasatorSecurityException {
        // The whole list goes through one transaction: if the delegate throws after storing some
        // of the permissions, the rollback discards those as well.
        doInTx(() -> mSecurityManager.add(thePermissions));
    }

    @Override
    public void add(User theUser, char[] thePassword)
            throws SecurityManagerException, DrasatorSecurityException {
        // The lambda captures the caller's char[] reference, not a copy, so the delegate reads the
        // caller's array.
        doInTx(() -> mSecurityManager.add(theUser, thePassword));
    }

    @Override
    public void add(User theUser, PasswordData thePassword)
            throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.add(theUser, thePassword));
    }

    @Override
    public void setPassword(final User theUser, final PasswordData thePassword)
            throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.setPassword(theUser, thePassword));
    }

    @Override
    public void add(Role theRole)
            throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.add(theRole));
    }

    @Override
    public void add(RoleAssignment theRoleAssignment)
            throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.add(theRoleAssignment));
    }

    @Override
    public void add(User theUser)
            throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.add(theUser));
    }

    @Override
    public void delete(final PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.delete(thePermission));
    }

    @Override
    public void delete(final List<PermissionResource> thePermissions) throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.delete(thePermissions));
    }

    @Override
    public void delete(final Role theRole, final boolean force) throws SecurityManagerException, DrasatorSecurityException {
        // force is passed through unchanged; its effect is decided by the delegate.
        doInTx(() -> mSecurityManager.delete(theRole, force));
    }

    @Override
    public void delete(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.delete(theRoleAssignment));
    }

    @Override
    public void delete(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.delete(theUser));
    }

    @Override
    public void deleteAllPermissions() throws SecurityManagerException, DrasatorSecurityException {
        // A method reference fits here because the no-argument delete methods match
        // SecurityManagerJob.run in parameters and declared exceptions.
        doInTx(mSecurityManager::deleteAllPermissions);
    }

    @Override
    public void deleteAllRoleAssignments() throws SecurityManagerException, DrasatorSecurityException {
        doInTx(mSecurityManager::deleteAllRoleAssignments);
    }

    @Override
    public void deleteAllRoles(boolean force) throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.deleteAllRoles(force));
    }

    @Override
    public void deleteAllUsers() throws SecurityManagerException, DrasatorSecurityException {
        doInTx(mSecurityManager::deleteAllUsers);
    }

    /**
     * Holding the monitor across begin, run and commit means a second writer cannot begin on the
     * shared connection while another transaction is still open.
     */
    private void doInTx(SecurityManagerJob job) throws SecurityManagerException, DrasatorSecurityException {
        synchronized (this) {
            mConnection.begin();
            try {
                job.run();
            } catch(Exception e) {
                mConnection.rollback();
                throw e;
            }
            // Reached only when the job returned normally, so a job that throws never commits.
            mConnection.commit();
        }
    }

    @Override
    public void dispose() {
        // The delegate is disposed first, while the connection it may use is still open; the
        // finally closes the connection even if the delegate's dispose throws.
        try {
            mSecurityManager.dispose();
        } finally {
            AutoCloser.close(mConnection);
        }
    }

    /**
     * Queries call the delegate with no lock and no transaction begun here, so they can run while
     * a writer holds the monitor.
     */
    @Override
    public ImmutableSet<PermissionResource> effectiveUserPermissions(final User theUser)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.effectiveUserPermissions(theUser);
    }

    @Override
    public String encryptedPassword(final User theUser)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.encryptedPassword(theUser);
    }

    @Override
    public String sha1Password(final User theUser)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.sha1Password(theUser);
    }

    @Override
    public Long passwordChangedTime(final User theUser)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.passwordChangedTime(theUser);
    }

    @Override
    public boolean isSuperUser(final User theUser)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.isSuperUser(theUser);
    }

    @Override
    public boolean isUserEnabled(final User theUser)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.isUserEnabled(theUser);
    }

    @Override
    public boolean permissionExists(final PermissionResource thePermission)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.permissionExists(thePermission);
    }

    @Override
    public ImmutableCollection<PermissionResource> permissions()
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.permissions();
    }

    @Override
    public ImmutableSet<PermissionResource> permissionsOf(final PermissionSubject theSubject)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.permissionsOf(theSubject);
    }

    @Override
    public ImmutableSet<PermissionResource> permissionsOver(final PermissionObject theObject)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.permissionsOver(theObject);
    }

    @Override
    public boolean roleAssignmentExists(final RoleAssignment theRoleAssignment)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.roleAssignmentExists(theRoleAssignment);
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(final Role theRole)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.roleAssignments(theRole);
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments()
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.roleAssignments();
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(final User theUser)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.roleAssignments(theUser);
    }

    @Override
    public boolean roleExists(final Role theRole)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.roleExists(theRole);
    }

    @Override
    public ImmutableSet<Role> roles()
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.roles();
    }

    @Override
    public void setPassword(final User theUser, final char[] theNewPassword)
            throws SecurityManagerException, DrasatorSecurityException {
        // Both setPassword overloads, this char[] one and the PasswordData one, run in a
        // transaction like the other writes.
        doInTx(() -> mSecurityManager.setPassword(theUser, theNewPassword));
    }

    @Override
    public void setSuperuser(final User theUser, final boolean theSuperuser)
            throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.setSuperuser(theUser, theSuperuser));
    }

    @Override
    public void setUserEnabled(final User theUser, final boolean theEnabled)
            throws SecurityManagerException, DrasatorSecurityException {
        doInTx(() -> mSecurityManager.setUserEnabled(theUser, theEnabled));
    }

    @Override
    public boolean userExists(final User theUser)
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.userExists(theUser);
    }

    @Override
    public ImmutableSet<User> users()
            throws SecurityManagerException, DrasatorSecurityException {
        return mSecurityManager.users();
    }

    @Override
    public boolean verifyPassword(final User theUser, final char[] thePassword)
            throws SecurityManagerException, DrasatorSecurityException {
        // Verification is a read, so it goes straight to the delegate outside doInTx.
        return mSecurityManager.verifyPassword(theUser, thePassword);
    }

    /**
     * Like Runnable, but allowed to throw the two checked security exceptions, which lets doInTx
     * rethrow them without wrapping.
     */
    @FunctionalInterface
    private interface SecurityManagerJob {
        void run() throws SecurityManagerException, DrasatorSecurityException;
    }
}
