/*
 * Combines an authentication store (users, passwords, enabled and superuser flags) and an
 * authorization store (roles, role assignments, permissions and other permission objects) behind
 * one API, keeping the two consistent and telling listeners which users were affected. Mutators
 * take the write lock of one shared ReadWriteLock around multi-step changes. For example, adding a
 * user also grants it READ over itself, and deleting a user first strips its assignments and
 * permissions. Most queries take the read lock and check that the resource exists before
 * delegating. Change notices are keyed by user name; a change made through a role fans out to
 * every user assigned to that role.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.AuthorizationManager;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implements Refreshable so that a reload of either underlying store is passed on to listeners as
 * per-user change notices.
 */
public final class SystemSecurityManagerImpl implements SystemSecurityManager, Refreshable {
    /**
     * lock used to ensure that delegate operations involving multiple steps occur
     * atomically.
     */
    private final ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Source of truth for user existence; every user check in this class goes here, never to the
     * authorization store.
     */
    private final AuthenticationManager mAuthenticationManager;

    /**
     * Holds roles, assignments, permissions and free-standing permission objects, and answers role
     * existence and generic resource existence.
     */
    private final AuthorizationManager mAuthorizationManager;

    /**
     * Consulted only for raw char[] passwords; PasswordData values are checked by their own
     * validate() instead.
     */
    private final PasswordPolicyEnforcer mPasswordPolicyEnforcer;

    /**
     * Builds the self-READ permission for new users and the parent resource probed by
     * resourceExists.
     */
    private final SecurityResourceFactory mSecurityResourceFactory;

    /**
     * Copy-on-write, so the notify helpers iterate over a snapshot without locking while other
     * threads add listeners; set semantics drop a listener added twice.
     */
    private final Set<SecurityChangedListener> mListeners = new CopyOnWriteArraySet<SecurityChangedListener>();

    /**
     * Default policy enforcer gets 4, 1024 and a pattern accepting one or more word characters or
     * any of @#$%, with the shared default resource factory.
     */
    public SystemSecurityManagerImpl(final AuthenticationManager theUserPersistenceManager, final AuthorizationManager theRolePersistenceManager) {
        this(theUserPersistenceManager, theRolePersistenceManager,
             new DefaultPasswordPolicyEnforcer(4, 1024, "[\\w@#$%]+"), DefaultSecurityResourceFactory.Instance
        );
    }

    public SystemSecurityManagerImpl(final AuthenticationManager theUserPersistenceManager, final AuthorizationManager theRolePersistenceManager,
                                     final PasswordPolicyEnforcer thePasswordPolicyEnforcer, final SecurityResourceFactory theResourceFactory) {
        // Each collaborator is mandatory; a null fails here with NullPointerException instead of
        // on first use.
        mAuthenticationManager = checkNotNull(theUserPersistenceManager);
        mAuthorizationManager = checkNotNull(theRolePersistenceManager);
        mPasswordPolicyEnforcer = checkNotNull(thePasswordPolicyEnforcer);
        mSecurityResourceFactory = checkNotNull(theResourceFactory);
    }

    @Override
    public void refresh() throws SecurityManagerException {
        // Not taken under the lock; each store refreshes itself and only the notification pass
        // reads through users().
        boolean aRefreshed = false;
        if (mAuthorizationManager instanceof Refreshable) {
            ((Refreshable) mAuthorizationManager).refresh();
            aRefreshed = true;
        }
        if (mAuthenticationManager instanceof Refreshable) {
            ((Refreshable) mAuthenticationManager).refresh();
            aRefreshed = true;
        }
        // Notices go out only if at least one store actually reloaded. They go to users listed
        // after the reload, so a user dropped by the reload gets none.
        if(aRefreshed) {
            // users() takes the read lock per call, and every listed user gets both an
            // authentication and an authorization notice.
            for (User aUser : users()) {
                notifyAuthcChanged(aUser.name());
                notifyAuthzChanged(aUser.name());
            }
        }
    }

    @Override
    public void addListener(SecurityChangedListener theListener) {
        // Listeners are only ever added, never removed by this class.
        mListeners.add(theListener);
    }

    /**
     * Listeners run on the calling thread; when called from a mutator this happens while the write
     * lock is still held.
     */
    private void notifyAuthcChanged(String theUser) {
        for (SecurityChangedListener aListener : mListeners) {
            aListener.authenticationChanged(theUser);
        }
    }

    /**
     * Maps a subject to user names: a User to itself, a Role to each assigned user found through
     * the public roleAssignments(Role). That call throws ResourceNotFoundException once the role
     * is gone. Subjects of any other kind notify nobody.
     */
    private void notifyAuthcChanged(PermissionSubject theSubject) throws ResourceNotFoundException, SecurityManagerException {
        if (theSubject instanceof User) {
            notifyAuthcChanged(theSubject.name());
        }
        else if (theSubject instanceof Role) {
            for (RoleAssignment aRoleAssignment : roleAssignments((Role) theSubject)) {
                notifyAuthcChanged(aRoleAssignment.user().name());
            }
        }
    }

    private void notifyAuthzChanged(String theUser) {
        for (SecurityChangedListener aListener : mListeners) {
            aListener.authorizationChanged(theUser);
        }
    }

    /**
     * Same fan-out as the authentication variant; callers that delete a role must call it while
     * the role still exists.
     */
    private void notifyAuthzChanged(PermissionSubject theSubject) throws ResourceNotFoundException, SecurityManagerException {
        if (theSubject instanceof User) {
            notifyAuthzChanged(theSubject.name());
        }
        else if (theSubject instanceof Role) {
            for (RoleAssignment aRoleAssignment : roleAssignments((Role) theSubject)) {
                notifyAuthzChanged(aRoleAssignment.user().name());
            }
        }
    }

    /**
     * The store add and the self-permission grant share one write lock, so no reader holding the
     * read lock observes the user without its READ permission.
     */
    @Override
    public void add(final User theUser) throws SecurityManagerException, ResourceExistsException {
        checkNotNull(theUser);
        mLock.writeLock().lock();
        try {
            // A failure here, such as the declared ResourceExistsException, leaves no permission
            // added and no notice sent.
            mAuthenticationManager.add(theUser);
            // Every user gets READ permission over itself. The private add re-enters the write lock.
            add(mSecurityResourceFactory.createPermission(theUser, ActionType.READ, theUser));
            notifyAuthcChanged(theUser.name());
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void add(final User theUser, final char[] thePassword)
            throws SecurityManagerException, ResourceExistsException,
                   ResourceNotFoundException, IllegalPasswordException {
        checkNotNull(theUser);
        checkNotNull(thePassword);
        mLock.writeLock().lock();
        try {
            // The policy is checked before anything is stored, so a rejected password leaves no
            // user behind.
            mPasswordPolicyEnforcer.verifyPassword(thePassword);
            mAuthenticationManager.add(theUser);
            // The lock provides no rollback: if this or the permission grant fails, the user added
            // on the previous line stays.
            mAuthenticationManager.setPassword(theUser, thePassword);
            add(mSecurityResourceFactory.createPermission(theUser, ActionType.READ, theUser));
            notifyAuthcChanged(theUser.name());
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void add(final User theUser, final PasswordData thePassword)
            throws SecurityManagerException, ResourceExistsException, ResourceNotFoundException {
        checkNotNull(theUser);
        checkNotNull(thePassword);
        // Validated before the lock, and the policy enforcer is not consulted. Unlike the other
        // user overloads, no self-READ permission is granted here.
        thePassword.validate();
        mLock.writeLock().lock();
        try {
            mAuthenticationManager.add(theUser, thePassword);
            notifyAuthcChanged(theUser.name());
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void add(final Role theRole) throws SecurityManagerException, ResourceExistsException {
        checkNotNull(theRole);
        mLock.writeLock().lock();
        try {
            // No notice is sent, since a freshly added role has no assignments yet.
            mAuthorizationManager.add(theRole);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Stores a bare permission object. Callers such as add(PermissionResource) already hold the
     * write lock. ReentrantReadWriteLock lets the same thread lock again, and each lock is paired
     * with its own unlock, so only the hold count changes.
     */
    private void add(final PermissionObject theResource) throws SecurityManagerException, ResourceExistsException {
        checkNotNull(theResource);
        mLock.writeLock().lock();
        try {
            mAuthorizationManager.add(theResource);
        } finally {
            mLock.writeLock().unlock();
        }

    }

    @Override
    public void add(final RoleAssignment theRoleAssignment)
            throws DrasatorSecurityException, SecurityManagerException {
        // Both ends of the assignment must already exist. The checks and the insert share the
        // write lock, so neither end can be deleted in between.
        checkNotNull(theRoleAssignment);
        final User theUser = theRoleAssignment.user();
        final Role theRole = theRoleAssignment.role();

        mLock.writeLock().lock();
        try {
            if (!mAuthenticationManager.userExists(theUser)) {
                throw new ResourceNotFoundException("User " + theUser.name() + " does not exist.");
            }

            if (!mAuthorizationManager.roleExists(theRole)) {
                throw new ResourceNotFoundException("Role " + theRole.name() + " does not exist.");
            }

            mAuthorizationManager.add(theRoleAssignment);
            // Passing the User selects the PermissionSubject overload, which notifies just that
            // one user's name.
            notifyAuthzChanged(theRoleAssignment.user());
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void add(final PermissionResource thePermission)
            throws DrasatorSecurityException, SecurityManagerException {
        checkNotNull(thePermission);
        final PermissionSubject theSubject = thePermission.subject();
        final PermissionObject theObject = thePermission.object();

        mLock.writeLock().lock();
        try {
            // Uses the non-explicit check, so a subject whose parent path is stored passes even
            // without an entry of its own.
            if (!resourceExists(theSubject)) {
                throwNewResourceNotFoundException(theSubject);
            }

            // users and roles must already exist unless given as the "*" wildcard; other objects are created on demand
            if (!resourceExists(theObject, true)) {
                // The type test here uses instanceof, while resourceExists dispatches on type(). A
                // missing User or Role named anything but * is an error, whereas a * User or Role
                // or any other missing object is stored on demand.
                if ((theObject instanceof User || theObject instanceof Role) && !theObject.name().equals("*")) {
                    throwNewResourceNotFoundException(theObject);
                }
                else {
                    add(theObject);
                }
            }

            mAuthorizationManager.add(thePermission);
            // A user subject notifies one name; a role subject notifies every user currently
            // assigned to it.
            notifyAuthzChanged(thePermission.subject());
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void delete(final User theUser)
            throws SecurityManagerException, ResourceNotFoundException {
        checkNotNull(theUser);
        mLock.writeLock().lock();
        try {
            // Assignments, permissions held and permissions over the user are removed before the
            // user itself, so the authorization store keeps no entries naming a vanished user. No
            // existence check is made first; the store calls decide what an unknown user yields.
            mAuthorizationManager.deleteRoleAssignments(mAuthorizationManager.roleAssignments(theUser));
            mAuthorizationManager.deletePermissions(mAuthorizationManager.permissionsOf(theUser));
            mAuthorizationManager.deletePermissions(mAuthorizationManager.permissionsOver(theUser));
            mAuthenticationManager.delete(theUser);
            // Both kinds of notice go out, because the user lost credentials as well as every
            // grant.
            notifyAuthcChanged(theUser.name());
            notifyAuthzChanged(theUser.name());
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void delete(final Role theRole, boolean force)
            throws SecurityManagerException, ResourceInUseException, ResourceNotFoundException {
        checkNotNull(theRole);
        mLock.writeLock().lock();
        try {
            // Without force, a role that still has assignments is refused before any notice or
            // deletion.
            if(!force && !mAuthorizationManager.roleAssignments(theRole).isEmpty()) {
                throw new ResourceInUseException("Role " + theRole + " cannot be deleted as it is involved in existing role assignments.");
            }

            // Notices precede deletion because the Role fan-out reads assignments through
            // roleAssignments(Role), which would throw once the role is gone. It takes the read
            // lock, which ReentrantReadWriteLock allows a write-lock holder to acquire. For
            // example, a role assigned to alice and bob yields two authentication and two
            // authorization notices.
            notifyAuthcChanged(theRole);
            notifyAuthzChanged(theRole);

            // Cleanup mirrors delete(User): assignments, permissions the role holds, permissions
            // over the role, then the role itself.
            mAuthorizationManager.deleteRoleAssignments(mAuthorizationManager.roleAssignments(theRole));
            mAuthorizationManager.deletePermissions(mAuthorizationManager.permissionsOf(theRole));
            mAuthorizationManager.deletePermissions(mAuthorizationManager.permissionsOver(theRole));
            mAuthorizationManager.delete(theRole);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void delete(final RoleAssignment theRoleAssignment)
            throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theRoleAssignment);
        mLock.writeLock().lock();
        try {
            mAuthorizationManager.delete(theRoleAssignment);
            // Only the assigned user's grants changed, so only their authorization is announced.
            notifyAuthzChanged(theRoleAssignment.user().name());
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void delete(final PermissionResource thePermission)
            throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(thePermission);
        mLock.writeLock().lock();
        try {
            mAuthorizationManager.delete(thePermission);
            notifyAuthzChanged(thePermission.subject());

            // Non-user, non-role objects are created on demand by add(PermissionResource) and are
            // removed here once no permission refers to them. Requiring exists() first skips
            // objects that pass only through the parent-path rule (they have no entry to delete)
            // and ensures permissionsOver does not throw.
            if (!(thePermission.object() instanceof User) && !(thePermission.object() instanceof Role)
                    && mAuthorizationManager.exists(thePermission.object()) && permissionsOver(thePermission.object()).isEmpty()) {
                mAuthorizationManager.delete(thePermission.object());
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void deleteAllUsers() throws SecurityManagerException, ResourceNotFoundException {
        mLock.writeLock().lock();
        try {
            // The store returns an ImmutableSet, so deleting while iterating is fine. Each user
            // goes through delete(User), which re-enters the write lock, cleans up assignments and
            // permissions, and already notifies. So each user receives the authentication notice
            // twice.
            for (User aUser : mAuthenticationManager.users()) {
                delete(aUser);
                notifyAuthcChanged(aUser.name());
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void deleteAllRoles(boolean force)
            throws SecurityManagerException, ResourceNotFoundException, ResourceInUseException {
        mLock.writeLock().lock();
        try {
            // First pass only checks: with force false, one in-use role aborts the whole call
            // before any notice or deletion.
            for (Role aRole : mAuthorizationManager.roles()) {
                if(!force && !mAuthorizationManager.roleAssignments(aRole).isEmpty()) {
                    throw new ResourceInUseException("Role " + aRole + " cannot be deleted as it is involved in existing role assignments.");
                }
            }

            // Second pass notifies while roles and assignments still exist; a user assigned to two
            // roles is notified twice.
            for (Role aRole : mAuthorizationManager.roles()) {
				for(RoleAssignment aRoleAssignment : mAuthorizationManager.roleAssignments(aRole)) {
					notifyAuthzChanged(aRoleAssignment.user().name());
				}
			}

            mAuthorizationManager.deleteAllRoles();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void deleteAllRoleAssignments() throws SecurityManagerException, DrasatorSecurityException {
        mLock.writeLock().lock();
        try {
            // Affected users are known only from the assignments themselves, so notices must
            // precede deletion; a user with three assignments is notified three times.
            for (RoleAssignment aRoleAssignment : mAuthorizationManager.roleAssignments()) {
                notifyAuthzChanged(aRoleAssignment.user().name());
            }
            mAuthorizationManager.deleteAllRoleAssignments();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void deleteAllPermissions() throws SecurityManagerException, DrasatorSecurityException {
        mLock.writeLock().lock();
        try {
            // Each subject is notified before deletion, with role subjects fanning out to their
            // assigned users, so the same user may be notified several times.
            for (PermissionResource aPerm : mAuthorizationManager.permissions()) {
                notifyAuthzChanged(aPerm.subject());
            }
            mAuthorizationManager.deleteAllPermissions();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public ImmutableSet<User> users() throws SecurityManagerException {
        // Readers run concurrently with each other but wait for any mutator's multi-step change to
        // complete.
        mLock.readLock().lock();
        try {
            return mAuthenticationManager.users();
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public ImmutableSet<Role> roles() throws SecurityManagerException {
        mLock.readLock().lock();
        try {
            return mAuthorizationManager.roles();
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(final User theUser)
            throws SecurityManagerException, ResourceNotFoundException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            // The existence check turns an unknown user into ResourceNotFoundException before the
            // store is queried.
            if (!mAuthenticationManager.userExists(theUser)) {
                throw new ResourceNotFoundException("User " + theUser + " does not exist.");
            }
            return mAuthorizationManager.roleAssignments(theUser);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(final Role theRole)
            throws SecurityManagerException, ResourceNotFoundException {
        checkNotNull(theRole);
        mLock.readLock().lock();
        try {
            if (!mAuthorizationManager.roleExists(theRole)) {
                throw new ResourceNotFoundException("Role " + theRole + " does not exist.");
            }
            return mAuthorizationManager.roleAssignments(theRole);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments()
            throws SecurityManagerException, DrasatorSecurityException {
        mLock.readLock().lock();
        try {
            return mAuthorizationManager.roleAssignments();
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public ImmutableSet<PermissionResource> permissionsOf(
            final PermissionSubject theSubject)
            throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theSubject);
        mLock.readLock().lock();
        try {
            // Non-explicit existence: a resource whose parent path is stored is accepted even
            // without an entry of its own.
            if (!resourceExists(theSubject)) {
                throw new ResourceNotFoundException(
                        "Resource " + theSubject + " does not exist.");
            }
            return mAuthorizationManager.permissionsOf(theSubject);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public ImmutableSet<PermissionResource> permissionsOver(
            final PermissionObject theObject)
            throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theObject);
        mLock.readLock().lock();
        try {
            // Same parent-path rule as permissionsOf; delete(PermissionResource) relies on this
            // not throwing once exists() has been checked.
            if (!resourceExists(theObject)) {
                throw new ResourceNotFoundException("Resource " + theObject + " does not exist.");
            }
            return mAuthorizationManager.permissionsOver(theObject);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public ImmutableSet<PermissionResource> effectiveUserPermissions(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            if (!mAuthenticationManager.userExists(theUser)) {
                throw new ResourceNotFoundException("User " + theUser + " does not exist.");
            }
            // The store computes the effective set; this layer only guards existence.
            return mAuthorizationManager.effectiveUserPermissions(theUser);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public boolean userExists(final User theUser) throws SecurityManagerException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            return mAuthenticationManager.userExists(theUser);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public boolean roleExists(final Role theRole) throws SecurityManagerException {
        checkNotNull(theRole);
        mLock.readLock().lock();
        try {
            return mAuthorizationManager.roleExists(theRole);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public boolean roleAssignmentExists(final RoleAssignment theRoleAssignment)
            throws SecurityManagerException {
        checkNotNull(theRoleAssignment);
        mLock.readLock().lock();
        try {
            return mAuthorizationManager.roleAssignmentExists(theRoleAssignment);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public boolean permissionExists(final PermissionResource thePermission)
            throws SecurityManagerException {
        checkNotNull(thePermission);
        mLock.readLock().lock();
        try {
            return mAuthorizationManager.permissionExists(thePermission);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public ImmutableCollection<PermissionResource> permissions()
            throws SecurityManagerException, DrasatorSecurityException {
        mLock.readLock().lock();
        try {
            return mAuthorizationManager.permissions();
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public boolean isSuperUser(final User theUser)
            throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            // These flag and password readers delegate without an existence check, leaving unknown
            // users to the store and its declared ResourceNotFoundException.
            return mAuthenticationManager.isSuperUser(theUser);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public boolean isUserEnabled(final User theUser)
            throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            return mAuthenticationManager.isUserEnabled(theUser);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public boolean verifyPassword(final User theUser, final char[] thePassword)
            throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        checkNotNull(thePassword);
        mLock.readLock().lock();
        try {
            return mAuthenticationManager.verifyPassword(theUser, thePassword);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public String encryptedPassword(final User theUser)
            throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            return mAuthenticationManager.encryptedPassword(theUser);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public String sha1Password(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            return mAuthenticationManager.sha1Password(theUser);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public Long passwordChangedTime(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            return mAuthenticationManager.passwordChangedTime(theUser);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public void setPassword(final User theUser, final char[] theNewPassword)
            throws ResourceNotFoundException, SecurityManagerException,
                   IllegalPasswordException {
        checkNotNull(theUser);
        checkNotNull(theNewPassword);
        // The policy runs before any lock is taken, so a rejected password neither reaches the
        // store nor notifies anyone.
        mPasswordPolicyEnforcer.verifyPassword(theNewPassword);
        mLock.readLock().lock();
        try {
            mAuthenticationManager.setPassword(theUser, theNewPassword);
            notifyAuthcChanged(theUser.name());
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public void setPassword(final User theUser, final PasswordData thePassword)
            throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        checkNotNull(thePassword);
        // PasswordData validates itself; the policy enforcer is not consulted for this overload.
        thePassword.validate();
        mLock.readLock().lock();
        try {
            mAuthenticationManager.setPassword(theUser, thePassword);
            notifyAuthcChanged(theUser.name());
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public void setUserEnabled(final User theUser, final boolean theEnabled)
            throws SecurityManagerException, OperationNotSupportedException,
                   ResourceNotFoundException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            // The notice follows the store call, so if the store throws, for example the declared
            // OperationNotSupportedException, no listener hears of it.
            mAuthenticationManager.setUserEnabled(theUser, theEnabled);
            notifyAuthcChanged(theUser.name());
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public void setSuperuser(final User theUser, final boolean theSuperuser)
            throws SecurityManagerException, OperationNotSupportedException,
                   ResourceNotFoundException {
        checkNotNull(theUser);
        mLock.readLock().lock();
        try {
            // As with setUserEnabled, a failing store call skips the notice.
            mAuthenticationManager.setSuperUser(theUser, theSuperuser);
            notifyAuthcChanged(theUser.name());
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public void dispose() {
        // Only the two stores are handed to Disposables; the listener set is not cleared.
        Disposables.dispose(mAuthenticationManager, mAuthorizationManager);
    }

    private boolean resourceExists(final PermissionObject theResource) throws SecurityManagerException {
        // Non-explicit form, used for permission subjects and the query guards.
        return resourceExists(theResource, false);
    }

    private boolean resourceExists(final PermissionObject theResource, boolean explicit) throws SecurityManagerException {
        // Dispatches on type(), so a resource whose type is USER or ROLE must be a User or Role
        // instance, or the cast fails.
        if (theResource.type() == CoreResourceType.USER) {
            return mAuthenticationManager.userExists((User) theResource);
        }
        else if (theResource.type() == CoreResourceType.ROLE) {
            return mAuthorizationManager.roleExists((Role) theResource);
        }
        else if (mAuthorizationManager.exists(theResource)) {
            return true;
        }
        else {
            // unless an explicit match is required, a resource also exists if its parent (the name up to the last '\') exists
            final int aIndex = theResource.name().lastIndexOf('\\');
            // With explicit true the parent rule is skipped, because add(PermissionResource) must
            // know whether the object itself needs creating.
            return !explicit && aIndex != -1
                    && mAuthorizationManager.exists(mSecurityResourceFactory.createResource(theResource.type(), theResource.name().substring(0, aIndex)));
        }
    }

    private void throwNewResourceNotFoundException(final PermissionObject theResource)
            throws ResourceNotFoundException {
        // Every branch throws. The messages match the inline checks elsewhere, with users and
        // roles chosen by type() rather than instanceof.
        if (theResource.type() == CoreResourceType.USER) {
            throw new ResourceNotFoundException("User " + theResource.name() + " does not exist.");
        }
        else if (theResource.type() == CoreResourceType.ROLE) {
            throw new ResourceNotFoundException("Role " + theResource.name() + " does not exist.");
        }
        else {
            throw new ResourceNotFoundException("Resource " + theResource + " does not exist.");
        }
    }
}
