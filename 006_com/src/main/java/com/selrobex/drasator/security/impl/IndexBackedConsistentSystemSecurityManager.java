/*
 * Wraps a ConsistentSystemSecurityManager so that each security change is written to the system
 * index inside a transaction on one connection. The constructor opens that connection and gives
 * the five persistence managers a view of it. In that view, begin, commit, rollback and close on a
 * writer do nothing, so the managers cannot end or close a transaction themselves. Each mutating
 * method here takes a writer from the raw connection, calls begin, lets the wrapped manager do the
 * work, then commits. It turns IndexException into PersistenceManagerException and closes the
 * writer in a finally block. Read methods only delegate, and every public method except dispose is
 * synchronized on this instance.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.impl.DelegatingIndexWriter;
import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.GenericSecurityResourcePersistenceManager;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionPersistenceManager;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.RoleAssignmentPersistenceManager;
import com.selrobex.drasator.security.RolePersistenceManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.UserPersistenceManager;
import com.selrobex.drasator.security.index.IndexBackedPersistenceManagerFactory;
import com.google.common.collect.ImmutableCollection;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import org.openrdf.model.URI;

/**
 * Adds only transaction bracketing and locking around the wrapped manager; every check and update
 * is made by that manager through persistence managers built over the shared connection.
 */
public final class IndexBackedConsistentSystemSecurityManager implements SystemSecurityManager<URI> {

    /**
     * Created once in the constructor over the wrapped connection and always called while holding
     * this object's lock, except from dispose.
     */
    private final ConsistentSystemSecurityManager mSecurityManager;

    /**
     * Raw connection to the system index, opened in the constructor and closed in dispose. Its
     * writers are the ones whose begin and commit take effect, unlike the writers the persistence
     * managers get from the wrapped view.
     */
    private final IndexConnection mConnection;

    /**
     * The Index is fetched from the provider named system.index once, and all five factories build
     * their managers over the same wrapped connection, so they all read and write through one
     * IndexConnection. An IndexException from opening the connection reaches the caller unwrapped.
     */
    @Inject
    public IndexBackedConsistentSystemSecurityManager(@Named(value = "system.index") Provider<Index> theIndex,
                                                      IndexBackedPersistenceManagerFactory<UserPersistenceManager<URI>> theUserPersistenceManager,
                                                      IndexBackedPersistenceManagerFactory<RolePersistenceManager<URI>> theRolePersistenceManager,
                                                      IndexBackedPersistenceManagerFactory<GenericSecurityResourcePersistenceManager<URI>> theGenericSecurityResourcePersistenceManager,
                                                      IndexBackedPersistenceManagerFactory<RoleAssignmentPersistenceManager<URI>> theRoleAssignmentPersistenceManager,
                                                      IndexBackedPersistenceManagerFactory<PermissionPersistenceManager<URI>> thePermissionPersistenceManager,
                                                      PasswordPolicyEnforcer thePasswordPolicyEnforcer) throws IndexException {

        final Index aIndex = theIndex.get();
        // Must be opened before any persistence manager is built, since each of them is created
        // over it.
        mConnection = aIndex.openConnection();
        // persistence managers share this connection; transactions are handled here rather than by them
        final IndexConnection aConn = new WriterOverrideIndexConnection(mConnection);
        // Managers are passed in the order user, role, generic resource, role assignment,
        // permission, followed by the password policy enforcer.
        mSecurityManager = new ConsistentSystemSecurityManager(theUserPersistenceManager.createPersistenceManager(aConn),
                                                               theRolePersistenceManager.createPersistenceManager(aConn),
                                                               theGenericSecurityResourcePersistenceManager.createPersistenceManager(aConn),
                                                               theRoleAssignmentPersistenceManager.createPersistenceManager(aConn),
                                                               thePermissionPersistenceManager.createPersistenceManager(aConn),
                                                               thePasswordPolicyEnforcer);
    }

    @Override
    public synchronized void refresh() throws PersistenceManagerException {
        mSecurityManager.refresh();
    }

    @Override
    public synchronized void clear() throws PersistenceManagerException, DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            // Role assignments link users to roles, and permissions link subjects to objects.
            // Removing both first means no link still points at the users, roles and resources
            // deleted after them.
            mSecurityManager.deleteAllRoleAssignments();
            mSecurityManager.deleteAllPermissions();
            mSecurityManager.deleteAllUsers();
            // Forced deletion, and all role assignments were already removed above, so a
            // ResourceInUseException is not expected at this point.
            mSecurityManager.deleteAllRoles(true);
            mSecurityManager.deleteAllGenericSecurityResources();
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } catch (ResourceInUseException e) {
            throw new AssertionError(e);
        } finally {
            // Runs on success and on failure. If a deletion throws, commit is skipped and the
            // writer is only closed.
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void add(Permission<URI> thePermission) throws ResourceExistsException,
                                                                               ResourceNotFoundException,
                                                                               PersistenceManagerException,
                                                                               DrasatorSecurityException {
        // Taken from mConnection rather than the wrapped view, so this begin and commit are the
        // real ones that the persistence managers' writers ignore. Obtaining it before the try
        // gives the finally block a writer to close.
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.add(thePermission);
            // Reached only when the delegate returned normally.
            aWriter.commit();
        } catch (IndexException e) {
            // Wrapped so that callers see the PersistenceManagerException the interface declares
            // instead of an index-level exception.
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void add(GenericSecurityResource<URI> theResource) throws ResourceExistsException,
                                                                    PersistenceManagerException,
                                                                    DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.add(theResource);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void add(Role<URI> theRole) throws ResourceExistsException,
                                                    PersistenceManagerException,
                                                    DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.add(theRole);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void add(RoleAssignment<URI> theRoleAssignment) throws ResourceExistsException,
                                                                       ResourceNotFoundException,
                                                                       PersistenceManagerException,
                                                                       DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.add(theRoleAssignment);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void add(User<URI> theUser) throws ResourceExistsException,
                                                    PersistenceManagerException,
                                                    DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.add(theUser);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void delete(Permission<URI> thePermission) throws ResourceNotFoundException,
                                                                          PersistenceManagerException,
                                                                          DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.delete(thePermission);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void delete(GenericSecurityResource<URI> theResource) throws ResourceNotFoundException,
                                                                       PersistenceManagerException,
                                                                       DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.delete(theResource);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void delete(Role<URI> theRole,
                                    boolean theForce) throws ResourceNotFoundException,
                                                       ResourceInUseException,
                                                       PersistenceManagerException,
                                                       DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.delete(theRole, theForce);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void delete(RoleAssignment<URI> theRoleAssignment) throws ResourceNotFoundException,
                                                                          PersistenceManagerException,
                                                                          DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.delete(theRoleAssignment);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void delete(User<URI> theUser) throws ResourceNotFoundException,
                                                       PersistenceManagerException,
                                                       DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.delete(theUser);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void deleteAllGenericSecurityResources() throws PersistenceManagerException,
                                                             DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.deleteAllGenericSecurityResources();
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void deleteAllPermissions() throws PersistenceManagerException,
                                               DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.deleteAllPermissions();
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void deleteAllRoleAssignments() throws PersistenceManagerException,
                                                       DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();

        try {
            aWriter.begin();
            mSecurityManager.deleteAllRoleAssignments();
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void deleteAllRoles(boolean theForce) throws ResourceInUseException,
                                             PersistenceManagerException,
                                             DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.deleteAllRoles(theForce);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void deleteAllUsers() throws PersistenceManagerException,
                                           DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.deleteAllUsers();

            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public void dispose() {
        try {
            mSecurityManager.dispose();
        }
        finally {
            IndexUtils.closeQuietly(mConnection);
        }
    }

    @Override
    public synchronized ImmutableCollection<Permission<URI>> effectiveUserPermissions(User<URI> theUser) throws ResourceNotFoundException,
                                                                                                                PersistenceManagerException,
                                                                                                                DrasatorSecurityException {
        return mSecurityManager.effectiveUserPermissions(theUser);
    }

    @Override
    public synchronized String encryptedPassword(User<URI> theUser) throws ResourceNotFoundException,
                                                                           PersistenceManagerException,
                                                                           DrasatorSecurityException {
        return mSecurityManager.encryptedPassword(theUser);
    }

    @Override
    public synchronized boolean genericSecurityResourceExists(GenericSecurityResource<URI> theResource) throws PersistenceManagerException,
                                                                                    DrasatorSecurityException {
        // Existence checks are answered by the wrapped manager from the shared connection.
        return mSecurityManager.genericSecurityResourceExists(theResource);
    }

    @Override
    public synchronized ImmutableCollection<GenericSecurityResource<URI>> genericSecurityResources() throws PersistenceManagerException,
                                                                            DrasatorSecurityException {
        // Returns the delegate's collection as is; the ImmutableCollection type means callers
        // cannot modify it through this reference.
        return mSecurityManager.genericSecurityResources();
    }

    @Override
    public synchronized ImmutableCollection<GenericSecurityResource<URI>> genericSecurityResources(GenericSecurityResourceType theType) throws PersistenceManagerException,
                                                                            DrasatorSecurityException {
        // Same as the no-argument form, but the delegate filters by the given type.
        return mSecurityManager.genericSecurityResources(theType);
    }

    @Override
    public synchronized boolean isSuperUser(User<URI> theUser) throws ResourceNotFoundException,
                                                                         PersistenceManagerException,
                                                                         DrasatorSecurityException {
        // Pure delegation; any ResourceNotFoundException comes from the wrapped manager.
        return mSecurityManager.isSuperUser(theUser);
    }

    @Override
    public synchronized boolean isUserEnabled(User<URI> theUser) throws ResourceNotFoundException,
                                                                         PersistenceManagerException,
                                                                         DrasatorSecurityException {
        // Reads the enabled flag through the delegate; setUserEnabled is the transactional
        // counterpart.
        return mSecurityManager.isUserEnabled(theUser);
    }

    @Override
    public synchronized void loadPersistenceManagers() throws PersistenceManagerException,
                                                             DrasatorSecurityException {
        // Runs with no begin or commit from this class, so anything the delegate writes here is
        // not inside a transaction opened by this wrapper.
        mSecurityManager.loadPersistenceManagers();
    }

    @Override
    public synchronized boolean permissionExists(Permission<URI> thePermission) throws PersistenceManagerException,
                                                         DrasatorSecurityException {
        // Delegated read under the instance lock.
        return mSecurityManager.permissionExists(thePermission);
    }

    @Override
    public synchronized ImmutableCollection<Permission<URI>> permissionsOf(PermissionSubject<URI> theSubject) throws ResourceNotFoundException,
                                                                                                                      PersistenceManagerException,
                                                                                                                      DrasatorSecurityException {
        // Permissions held by the given subject, as reported by the delegate.
        return mSecurityManager.permissionsOf(theSubject);
    }

    @Override
    public synchronized ImmutableCollection<Permission<URI>> permissionsOver(PermissionObject<URI> theObject) throws ResourceNotFoundException,
                                                                                                                     PersistenceManagerException,
                                                                                                                     DrasatorSecurityException {
        // Permissions granted over the given object, as reported by the delegate.
        return mSecurityManager.permissionsOver(theObject);
    }

    @Override
    public synchronized boolean roleAssignmentExists(RoleAssignment<URI> theRoleAssignment) throws PersistenceManagerException,
                                                          DrasatorSecurityException {
        // Delegated existence check for an assignment.
        return mSecurityManager.roleAssignmentExists(theRoleAssignment);
    }

    @Override
    public synchronized ImmutableCollection<RoleAssignment<URI>> roleAssignments(Role<URI> theRole) throws ResourceNotFoundException,
                                                                                                           PersistenceManagerException,
                                                                                                           DrasatorSecurityException {
        // Assignments for a role; a missing role surfaces as ResourceNotFoundException from the
        // delegate.
        return mSecurityManager.roleAssignments(theRole);
    }

    @Override
    public synchronized ImmutableCollection<RoleAssignment<URI>> roleAssignments(User<URI> theUser) throws ResourceNotFoundException,
                                                                                                           PersistenceManagerException,
                                                                                                           DrasatorSecurityException {
        // Assignments for a user, looked up the same way as those for a role.
        return mSecurityManager.roleAssignments(theUser);
    }

    @Override
    public synchronized boolean roleExists(Role<URI> theRole) throws PersistenceManagerException,
                                                DrasatorSecurityException {
        // Delegated existence check for a role.
        return mSecurityManager.roleExists(theRole);
    }

    @Override
    public synchronized ImmutableCollection<Role<URI>> roles() throws PersistenceManagerException,
                                                    DrasatorSecurityException {
        // All roles, straight from the delegate.
        return mSecurityManager.roles();
    }

    @Override
    public synchronized void setPassword(User<URI> theUser,
                                         char[] theNewPassword) throws ResourceNotFoundException,
                                                                       IllegalPasswordException,
                                                                       PersistenceManagerException,
                                                                       DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.setPassword(theUser, theNewPassword);
            aWriter.commit();
        } catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void setSuperuser(final User<URI> theUser, final boolean theSuperuser) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.setSuperuser(theUser, theSuperuser);
            aWriter.commit();
        }
        catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        }
        finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized void setUserEnabled(final User<URI> theUser, final boolean theEnabled) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        final IndexWriter aWriter = mConnection.getWriter();
        try {
            aWriter.begin();
            mSecurityManager.setUserEnabled(theUser, theEnabled);
            aWriter.commit();
        }
        catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        }
        finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    public synchronized boolean userExists(User<URI> theUser) throws PersistenceManagerException,
                                                DrasatorSecurityException {
        // Delegated existence check for a user.
        return mSecurityManager.userExists(theUser);
    }

    @Override
    public synchronized ImmutableCollection<User<URI>> users() throws PersistenceManagerException,
                                                    DrasatorSecurityException {
        // All users, straight from the delegate.
        return mSecurityManager.users();
    }

    @Override
    public synchronized boolean verifyPassword(User<URI> theUser,
                                               char[] thePassword) throws ResourceNotFoundException,
                                                                          PersistenceManagerException,
                                                                          DrasatorSecurityException {
        // The password array is passed to the delegate unchanged, and no writer is opened.
        return mSecurityManager.verifyPassword(theUser, thePassword);
    }

    /**
     * The connection view given to the persistence managers. It differs only in getWriter, so
     * reads and everything else go through the base class.
     */
    private static final class WriterOverrideIndexConnection extends DelegatingIndexConnection {

        public WriterOverrideIndexConnection(IndexConnection theConnection) {
            super(theConnection);
        }

        @Override
        public IndexWriter getWriter() {
            // A new wrapper is built on every call around the writer of the wrapped connection.
            return new NoTransactionsIndexWriter(super.getWriter());
        }
    }

    /**
     * Its begin, commit, rollback and close are empty, and every other operation is left to the
     * DelegatingIndexWriter base. Persistence-manager code that brackets its own writes can
     * therefore run inside the outer transaction without ending it early.
     */
    private static final class NoTransactionsIndexWriter extends DelegatingIndexWriter {

        protected NoTransactionsIndexWriter(IndexWriter theWriter) {
            super(theWriter);
        }

        @Override
        public void close() throws IndexException {

        }

        @Override
        public void begin() throws IndexException {

        }

        @Override
        public void commit() throws IndexException {

        }

        @Override
        public void rollback() throws IndexException {

        }
    }
}
