/*
 * Wraps another SystemSecurityManager and guards every call to it with one reentrant read-write
 * lock. Queries, existence checks and password verification run under the read lock. Adds, deletes
 * and account changes run under the write lock. Deleting a user, role or generic security resource
 * cascades in one write-lock hold: the role assignments and permissions the wrapped manager
 * reports for it are removed first, then the resource itself. Adding a role assignment or
 * permission checks that both ends exist under that same write lock, so a concurrent delete cannot
 * run between the check and the insert. The bulk deletes call the single-item deletes while
 * already holding the lock, which works because the lock is reentrant.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.GenericSecurityResourcePersistenceManager;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionPersistenceManager;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.Resource;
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
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;

import java.util.Collection;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.openrdf.model.URI;

/**
 * <p>This implementation of the <code>SystemSecurityManager</code> interface
 * wraps an underlying security manager implementation, such as the
 * <code>CarelessSystemSecurityManager</code> and ensures that all write
 * operations are thread-safe and consistent. This means, for instance, that no
 * elements can be removed before another thread has finished using them.</p>
 */
public final class ConsistentSystemSecurityManager
    implements SystemSecurityManager<URI> {

    /**
     * This lock is used to handle thread-safety when deleting elements.
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * The underlying security manager implementation.
     */
    private final SystemSecurityManager<URI> mSecurityManager;


    /**
     * Convenience constructor that builds a CarelessSystemSecurityManager from the six persistence
     * managers and the password policy enforcer, then wraps it. Every call on the result goes
     * through this class's locking and checks.
     */
    @VisibleForTesting
    public ConsistentSystemSecurityManager(final UserPersistenceManager<URI> theUserPersistenceManager,
                                           final RolePersistenceManager<URI> theRolePersistenceManager,
                                           final GenericSecurityResourcePersistenceManager<URI> theGenericSecurityResourcePersistenceManager,
                                           final RoleAssignmentPersistenceManager<URI> theRoleAssignmentPersistenceManager,
                                           final PermissionPersistenceManager<URI> thePermissionPersistenceManager,
                                           final PasswordPolicyEnforcer thePasswordPolicyEnforcer) {
        this(new CarelessSystemSecurityManager(theUserPersistenceManager,
                                              theRolePersistenceManager,
                                              theGenericSecurityResourcePersistenceManager,
                                              theRoleAssignmentPersistenceManager,
                                              thePermissionPersistenceManager,
                                              thePasswordPolicyEnforcer));
    }

    /**
     * <p>Create a new <code>ConsistentSystemSecurityManager</code> from the
     * given implementation of the <code>SystemSecurityManager</code> API.</p>
     * 
     * @param theSecurityManager a security manager, must not be <code>null</code>
     */
    public ConsistentSystemSecurityManager(final SystemSecurityManager<URI> theSecurityManager) {
        // The wrapped manager is stored as given. All security data lives there; this class only
        // adds locking, existence checks and cascading deletes around the delegated calls.
        mSecurityManager = theSecurityManager;
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#refresh()
     */
    @Override
    public void refresh() throws PersistenceManagerException {
        // Delegated without taking the lock, so a refresh can overlap reads or writes made through
        // this wrapper.
        mSecurityManager.refresh();
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#clear()
     */
    @Override
    public void clear() throws PersistenceManagerException, DrasatorSecurityException {
        // Each step below is a public method that takes and releases the write lock on its own, so
        // other threads can act between steps. Role assignments and permissions go first because
        // they refer to users, roles and generic resources. Once they are gone, the later deletes
        // have nothing left to cascade over.
        try {
            // the order of things must be this to avoid ResourceInUseExceptions
            deleteAllRoleAssignments();
            deleteAllPermissions();
            deleteAllUsers();
            // With force true, deleteAllRoles skips its own role-assignment check, and all
            // assignments were removed two steps earlier, so the ResourceInUseException it
            // declares is not expected here.
            deleteAllRoles(true);
            deleteAllGenericSecurityResources();
        }
        catch (ResourceInUseException e) {
            // clear does not declare ResourceInUseException, so one reaching this point is treated
            // as a broken invariant and raised as an error rather than passed on.
            throw new AssertionError(e);
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#add(com.selrobex.drasator.security.RoleAssignment)
     */
    @Override
    public void add(final RoleAssignment<URI> theRoleAssignment) throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        // Null is rejected before any lock is taken. The user and role are read from the
        // assignment once and reused for both the existence checks and the error messages.
        Preconditions.checkNotNull(theRoleAssignment);
        User<URI> theUser = theRoleAssignment.user();
        Role<URI> theRole = theRoleAssignment.role();
        try {
            // Safety: the user and the role cannot be removed while the
            // process of adding the role assignment is on progress.
            mLock.writeLock().lock();
            // Existence is asked of the wrapped manager directly rather than through this class's
            // userExists, so no nested read lock is taken here.
            if (!mSecurityManager.userExists(theUser)) {
                throw new ResourceNotFoundException("User " + theUser.name() + " does not exist.");
            }
            if (!mSecurityManager.roleExists(theRole)) {
                throw new ResourceNotFoundException("Role " + theRole.name() + " does not exist.");
            }
            // Only reached when both the user and the role exist. Any duplicate-assignment check
            // is left to the wrapped manager.
            mSecurityManager.add(theRoleAssignment);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#add(com.selrobex.drasator.security.Permission)
     */
    @Override
    public void add(final Permission<URI> thePermission) throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        // Same pattern as adding a role assignment, except the subject and object can each be a
        // user, role or generic security resource.
        Preconditions.checkNotNull(thePermission);
        PermissionSubject<URI> theSubject = thePermission.subject();
        PermissionObject<URI> theObject = thePermission.object();
        try {
            // Safety: the subject and the object cannot be removed while the
            // process of adding the permission is on progress.
            mLock.writeLock().lock();
            // resourceExists takes the read lock while this thread holds the write lock.
            // ReentrantReadWriteLock lets the writer do that, so the check does not block. A
            // subject that is not a user, role or generic security resource makes resourceExists
            // throw IllegalStateException instead.
            if (!resourceExists(theSubject)) {
                // This call always throws, so control never falls through to the object check or
                // to the add when the subject is missing.
                throwNewResourceNotFoundException(theSubject);
            }
            if (!resourceExists(theObject)) {
                throwNewResourceNotFoundException(theObject);
            }
            mSecurityManager.add(thePermission);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#delete(com.selrobex.drasator.security.User)
     */
    @Override
    public void delete(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        Preconditions.checkNotNull(theUser);
        try {
            // Acquire the write lock also for role assignments in order to
            // avoid removing the subject of a role assignment while a role
            // assignment involving that subject is added.
            mLock.writeLock().lock();
            // These collections are read under the write lock, so none can gain an entry before
            // the deletes below. They come from the wrapped manager, so no existence check is made
            // on the user at this point.
            Collection<RoleAssignment<URI>> roleAssignments = mSecurityManager.roleAssignments(theUser);
            Collection<Permission<URI>> permissionsAsSubject = mSecurityManager.permissionsOf(theUser);
            Collection<Permission<URI>> permissionsAsObject = mSecurityManager.permissionsOver(theUser);
            // Order of removal: role assignments, then permissions where the user is the subject,
            // then permissions where it is the object, and the user itself last, after everything
            // the wrapped manager reported as referring to it.
            for (RoleAssignment<URI> aRoleAssignment: roleAssignments) {
                mSecurityManager.delete(aRoleAssignment);
            }
            for (Permission<URI> aPermission: permissionsAsSubject) {
                mSecurityManager.delete(aPermission);
            }
            for (Permission<URI> aPermission: permissionsAsObject) {
                // A permission in which the user is both subject and object appears in both
                // collections, and the loop above already deleted it. Example: with p1 = user over
                // role r and p2 = user over itself, permissionsOf gives {p1, p2} and
                // permissionsOver gives {p2}. The loop above deletes p1 and p2, and this loop
                // deletes nothing. The test relies on Permission equality.
                if (!permissionsAsSubject.contains(aPermission)) {
                    mSecurityManager.delete(aPermission);
                }
            }
            mSecurityManager.delete(theUser);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#delete(com.selrobex.drasator.security.Role, boolean)
     */
    @Override
    public void delete(final Role<URI> theRole, final boolean force) throws ResourceNotFoundException, ResourceInUseException, PersistenceManagerException, DrasatorSecurityException {
        Preconditions.checkNotNull(theRole);
        // This in-use check goes through this class's roleAssignments, which first checks that the
        // role exists. So when force is false, a missing role raises ResourceNotFoundException
        // here. When force is true, this class makes no existence check of its own.
        if (!force && !roleAssignments(theRole).isEmpty()) {
            throw new ResourceInUseException("Role " + theRole + " cannot be deleted "
                    + "as it is involved in existing role assignments.");
        }
        try {
            // Acquire the write lock also for role assignments in order to
            // avoid removing the subject of a role assignment while a role
            // assignment involving that subject is added.
            mLock.writeLock().lock();
            // Same cascade as for users: assignments, then permissions held by the role, then
            // permissions over it. A permission that appears in both lists is deleted once.
            Collection<RoleAssignment<URI>> roleAssignments = mSecurityManager.roleAssignments(theRole);
            Collection<Permission<URI>> permissionsAsSubject = mSecurityManager.permissionsOf(theRole);
            Collection<Permission<URI>> permissionsAsObject = mSecurityManager.permissionsOver(theRole);
            for (RoleAssignment<URI> aRoleAssignment: roleAssignments) {
                mSecurityManager.delete(aRoleAssignment);
            }
            for (Permission<URI> aPermission: permissionsAsSubject) {
                mSecurityManager.delete(aPermission);
            }
            for (Permission<URI> aPermission: permissionsAsObject) {
                if (!permissionsAsSubject.contains(aPermission)) {
                    mSecurityManager.delete(aPermission);
                }
            }
            // force is passed as true because the role's assignments were just removed, and the
            // caller's own force flag was already honoured by the check above.
            mSecurityManager.delete(theRole, true);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#delete(com.selrobex.drasator.security.GenericSecurityResource)
     */
    @Override
    public void delete(final GenericSecurityResource<URI> theResource) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        Preconditions.checkNotNull(theResource);
        // Generic security resources are permission objects, but never permission
        // subjects. We thus only have to remove their permissions as objects to
        // avoid having stray permissions containing a subjects that does not
        // exist; this has a greater performance than in the case of a user or
        // a role.
        try {
            // Acquire the write lock also for permissions in order to avoid
            // removing the subject or the object of a permission while that
            // permission is being added.
            mLock.writeLock().lock();
            // Each permission over the resource is removed before the resource itself, all within
            // the same write-lock hold, so no new permission over it can be added in between.
            Collection<Permission<URI>> permissionsAsObject = mSecurityManager.permissionsOver(theResource);
            for (Permission<URI> aPermission: permissionsAsObject) {
                mSecurityManager.delete(aPermission);
            }
            mSecurityManager.delete(theResource);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#deleteAllUsers()
     */
    @Override
    public void deleteAllUsers() throws PersistenceManagerException, DrasatorSecurityException {
        Collection<User<URI>> users = mSecurityManager.users();
        try {
            // The write lock is held across the whole loop. Each delete(User) acquires the same
            // write lock again, which ReentrantReadWriteLock allows for its owning thread, and
            // releases one hold when it returns.
            mLock.writeLock().lock();
            for (User<URI> aUser: users) {
                try {
                    delete(aUser);
                }
                catch (ResourceNotFoundException e) {
                    // Every user in the loop came from users(), so a ResourceNotFoundException
                    // means the listed set and the stored data disagree. It is reported as an
                    // unchecked IllegalStateException.
                    throw new IllegalStateException("The set of users is inconsistent.");
                }
            }
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#deleteAllRoles(boolean)
     */
    @Override
    public void deleteAllRoles(final boolean force) throws ResourceInUseException, PersistenceManagerException, DrasatorSecurityException {
        Collection<Role<URI>> roles = mSecurityManager.roles();
        // In non-force mode every role is checked before any is deleted, so one role in use stops
        // the call before this method removes anything. Example: with roles r1 and r2 where only
        // r2 has an assignment, r1 passes, r2 throws ResourceInUseException, and the deletion loop
        // never runs.
        if (!force) {
            for (Role<URI> aRole: roles) {
                try {
                    // The wrapped manager is queried directly, so this check neither takes the
                    // lock nor repeats the existence test done by this class's roleAssignments.
                    if (!mSecurityManager.roleAssignments(aRole).isEmpty()) {
                        throw new ResourceInUseException("Role " + aRole + " cannot be deleted "
                                + "as it is involved in existing role assignments.");
                    }
                }
                catch (ResourceNotFoundException e) {
                    throw new IllegalStateException("The set of roles is inconsistent.");
                }
            }
        }
        try {
            mLock.writeLock().lock();
            for (Role<URI> aRole: roles) {
                try {
                    // force is true here because either the caller asked for it or the loop above
                    // has already checked every role. Each call cascades over that role's
                    // assignments and permissions while re-entering the write lock held here.
                    delete(aRole, true);
                }
                catch (ResourceNotFoundException e) {
                    throw new IllegalStateException("The set of roles is inconsistent.");
                }
            }
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#deleteAllGenericSecurityResources()
     */
    @Override
    public void deleteAllGenericSecurityResources() throws PersistenceManagerException, DrasatorSecurityException {
        try {
            // The list is read inside the try block, before the lock is taken. Each
            // delete(GenericSecurityResource) below re-enters the write lock held across the loop.
            Collection<GenericSecurityResource<URI>> resources = mSecurityManager.genericSecurityResources();
            mLock.writeLock().lock();
            for (GenericSecurityResource<URI> aResource: resources) {
                try {
                    delete(aResource);
                }
                catch (ResourceNotFoundException e) {
                    // Every resource came from genericSecurityResources(), so a missing one
                    // signals disagreement in the stored data and is raised as an unchecked
                    // exception.
                    throw new IllegalStateException("The set of generic security resources is inconsistent.");
                }
            }
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#roleAssignments(User)
     */
    @Override
    public ImmutableCollection<RoleAssignment<URI>> roleAssignments(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        Preconditions.checkNotNull(theUser);
        // Existence is checked through this class's userExists, which takes and releases the read
        // lock on its own. The read lock is then taken again for the query itself.
        if (!userExists(theUser)) {
            throw new ResourceNotFoundException("User " + theUser + " does not exist.");
        }
        try {
            mLock.readLock().lock();
            // The wrapped manager's collection is returned as is. Its ImmutableCollection type
            // means callers cannot modify it.
            return mSecurityManager.roleAssignments(theUser);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#roleAssignments(com.selrobex.drasator.security.Role)
     */
    @Override
    public ImmutableCollection<RoleAssignment<URI>> roleAssignments(final Role<URI> theRole) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        Preconditions.checkNotNull(theRole);
        // A missing role is reported here rather than left to the wrapped manager. delete(Role,
        // false) relies on this through its in-use check.
        if (!roleExists(theRole)) {
            throw new ResourceNotFoundException("Role " + theRole + " does not exist.");
        }
        try {
            mLock.readLock().lock();
            return mSecurityManager.roleAssignments(theRole);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#permissionsOf(PermissionSubject)
     */
    @Override
    public ImmutableCollection<Permission<URI>> permissionsOf(final PermissionSubject<URI> theSubject) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        Preconditions.checkNotNull(theSubject);
        // resourceExists accepts users, roles and generic security resources. Any other subject
        // type makes it throw IllegalStateException rather than ResourceNotFoundException.
        if (!resourceExists(theSubject)) {
            throw new ResourceNotFoundException("Resource " + theSubject + " does not exist.");
        }
        try {
            mLock.readLock().lock();
            return mSecurityManager.permissionsOf(theSubject);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#permissionsOver(PermissionObject)
     */
    @Override
    public ImmutableCollection<Permission<URI>> permissionsOver(final PermissionObject<URI> theObject) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        Preconditions.checkNotNull(theObject);
        // Checked like permissionsOf, but for the object side of a permission.
        if (!resourceExists(theObject)) {
            throw new ResourceNotFoundException("Resource " + theObject + " does not exist.");
        }
        try {
            mLock.readLock().lock();
            return mSecurityManager.permissionsOver(theObject);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.security.SystemSecurityManager#effectiveUserPermissions(User)
     */
    @Override
    public ImmutableCollection<Permission<URI>> effectiveUserPermissions(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        Preconditions.checkNotNull(theUser);
        // Checked like roleAssignments(User). How permissions are combined into the effective set
        // is decided entirely by the wrapped manager.
        if (!userExists(theUser)) {
            throw new ResourceNotFoundException("User " + theUser + " does not exist.");
        }
        try {
            mLock.readLock().lock();
            return mSecurityManager.effectiveUserPermissions(theUser);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * <p>Check if a resource exists.</p>
     * 
     * @param theResource a resource
     * @return <code>true</code> if the resource exists, <code>false</code> otherwise
     */
    private boolean resourceExists(final Resource<URI> theResource) throws PersistenceManagerException, DrasatorSecurityException {
        // Takes the read lock itself, so it works both on its own and when called from
        // add(Permission) under the write lock, since the thread holding the write lock may also
        // hold the read lock.
        try {
            mLock.readLock().lock();
            // The branch is chosen by runtime type, and the casts are unchecked, so the URI type
            // argument is assumed. If an object implements more than one of these interfaces, the
            // first matching test wins.
            if (theResource instanceof User) {
                return mSecurityManager.userExists((User<URI>) theResource);
            }
            if (theResource instanceof Role) {
                return mSecurityManager.roleExists((Role<URI>) theResource);
            }
            if (theResource instanceof GenericSecurityResource) {
                return mSecurityManager.genericSecurityResourceExists((GenericSecurityResource<URI>) theResource);
            }
            // Reached for any resource that is not a user, role or generic security resource,
            // including null, because instanceof is false for null.
            throw new IllegalStateException("Resource " + theResource + " is of an unknown type.");
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * <p>Throws a new <code>ResourceNotFoundException</code> with an automatic
     * error message.</p>
     * 
     * @param theResource a resource
     * @throws ResourceNotFoundException
     */
    private void throwNewResourceNotFoundException(final NamedResource<URI> theResource) throws ResourceNotFoundException, DrasatorSecurityException {
        // The type comes from type() here, not from the runtime class as in resourceExists. Users
        // and roles are named by name(); anything else by its string form. Every path throws.
        if (theResource.type() == CoreResourceType.USER) {
            throw new ResourceNotFoundException("User " + theResource.name() + " does not exist.");
        }
        if (theResource.type() == CoreResourceType.ROLE) {
            throw new ResourceNotFoundException("Role " + theResource.name() + " does not exist.");
        }
        throw new ResourceNotFoundException("Resource " + theResource + " does not exist.");
    }

    /**
     * Plain write-locked pass-through with no null or existence check here. Any
     * ResourceExistsException comes from the wrapped manager.
     */
    @Override
    public void add(GenericSecurityResource<URI> theResource) throws ResourceExistsException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.add(theResource);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Same write-locked pass-through as for generic resources. A new user cannot appear in the
     * middle of a cascading delete or a bulk delete.
     */
    @Override
    public void add(User<URI> theUser) throws ResourceExistsException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.add(theUser);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Write-locked pass-through, so a role cannot be added while deleteAllRoles holds the lock
     * over its loop.
     */
    @Override
    public void add(Role<URI> theRole) throws ResourceExistsException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.add(theRole);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Taking the write lock keeps a single delete from interleaving with a cascading delete or
     * with an add that is checking its endpoints.
     */
    @Override
    public void delete(RoleAssignment<URI> theRoleAssignment) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.delete(theRoleAssignment);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Write-locked like the other single deletes. A permission already removed by a cascade is
     * left to the wrapped manager to report.
     */
    @Override
    public void delete(Permission<URI> thePermission) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.delete(thePermission);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * One write-locked call to the wrapped manager, so no role assignment can be added while the
     * bulk removal is in progress.
     */
    @Override
    public void deleteAllRoleAssignments() throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.deleteAllRoleAssignments();
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Same as deleteAllRoleAssignments, but for permissions. clear calls it right after role
     * assignments.
     */
    @Override
    public void deleteAllPermissions() throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.deleteAllPermissions();
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Read-locked, so it waits while any write-locked operation runs and never sees a cascading
     * delete half done.
     */
    @Override
    public ImmutableCollection<User<URI>> users() throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.users();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read-locked listing, as for users.
     */
    @Override
    public ImmutableCollection<Role<URI>> roles() throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.roles();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read-locked listing of all generic security resources.
     */
    @Override
    public ImmutableCollection<GenericSecurityResource<URI>> genericSecurityResources() throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.genericSecurityResources();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read-locked listing filtered by type. The filtering is done by the wrapped manager.
     */
    @Override
    public ImmutableCollection<GenericSecurityResource<URI>> genericSecurityResources(GenericSecurityResourceType theType) throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.genericSecurityResources(theType);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read-locked with no existence check of its own. A missing user is left to the wrapped
     * manager, which declares ResourceNotFoundException.
     */
    @Override
    public String encryptedPassword(User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.encryptedPassword(theUser);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * The public existence checks take the read lock themselves, so the same thread can call them
     * even while it holds the write lock.
     */
    @Override
    public boolean userExists(User<URI> theUser) throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.userExists(theUser);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read-locked existence check for roles, used by this class's roleAssignments(Role).
     */
    @Override
    public boolean roleExists(Role<URI> theRole) throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.roleExists(theRole);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read-locked existence check for generic security resources.
     */
    @Override
    public boolean genericSecurityResourceExists(GenericSecurityResource<URI> theResource) throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.genericSecurityResourceExists(theResource);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read-locked existence check, delegated unchanged.
     */
    @Override
    public boolean roleAssignmentExists(RoleAssignment<URI> theRoleAssignment) throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.roleAssignmentExists(theRoleAssignment);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read-locked existence check, delegated unchanged.
     */
    @Override
    public boolean permissionExists(Permission<URI> thePermission) throws PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.permissionExists(thePermission);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read under the read lock, so the flag cannot change mid-call through setSuperuser on this
     * wrapper.
     */
    @Override
    public boolean isSuperUser(User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.isSuperUser(theUser);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Read under the read lock, so it cannot overlap setUserEnabled on this wrapper.
     */
    @Override
    public boolean isUserEnabled(User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.isUserEnabled(theUser);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * The password array is passed on unchanged. Checking it runs under the read lock, so it
     * cannot overlap a setPassword made through this wrapper.
     */
    @Override
    public boolean verifyPassword(User<URI> theUser, char[] thePassword) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.readLock().lock();
            return mSecurityManager.verifyPassword(theUser, thePassword);
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Write-locked, so a password change never overlaps verifyPassword or encryptedPassword.
     * Password rules and IllegalPasswordException come from the wrapped manager.
     */
    @Override
    public void setPassword(User<URI> theUser, char[] theNewPassword) throws ResourceNotFoundException, IllegalPasswordException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.setPassword(theUser, theNewPassword);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Write-locked. OperationNotSupportedException and the user's existence are left to the
     * wrapped manager.
     */
    @Override
    public void setUserEnabled(User<URI> theUser, boolean theEnabled) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.setUserEnabled(theUser, theEnabled);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Write-locked like setUserEnabled, which this pairs with on the read side through
     * isSuperUser.
     */
    @Override
    public void setSuperuser(User<URI> theUser, boolean theSuperuser) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
        try {
            mLock.writeLock().lock();
            mSecurityManager.setSuperuser(theUser, theSuperuser);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Delegated without the lock, like refresh and dispose.
     */
    @Override
    public void loadPersistenceManagers() throws PersistenceManagerException, DrasatorSecurityException {
        mSecurityManager.loadPersistenceManagers();
    }

    @Override
    public void dispose() {
        // Disposal is left entirely to the wrapped manager and does not take the lock.
        mSecurityManager.dispose();
    }
}
