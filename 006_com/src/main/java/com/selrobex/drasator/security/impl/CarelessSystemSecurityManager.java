/*
 * Implements the system security manager by forwarding each call to one of five persistence
 * managers, for users, roles, role assignments, permissions and generic security resources, each
 * guarded by one shared read-write lock. Mutating calls take the write lock and queries take the
 * read lock. Most query results are copied into immutable lists while the lock is held. The bulk
 * operations clear and effectiveUserPermissions combine several managers. Clear deletes in a fixed
 * order, and the effective permissions of a user merge direct and role-derived grants.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.common.base.Disposables;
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
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.UserPersistenceManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.openrdf.model.URI;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Sets.newHashSet;

/**
 * <p>A thread-safe implementation of {@code SystemSecurityManager}</p>
 * 
 */
public final class CarelessSystemSecurityManager implements SystemSecurityManager<URI> {
	/**
	 * Guards access to the persistence managers: write operations take the write lock,
	 * read operations take the read lock.
	 */
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

	/**
	 * One manager per resource kind; this class adds no caching of its own, so every answer comes
	 * from these managers at call time.
	 */
	private final UserPersistenceManager<URI> mUserPM;
	private final RolePersistenceManager<URI> mRolePM;
	private final RoleAssignmentPersistenceManager<URI> mRoleAssignmentPM;
	private final PermissionPersistenceManager<URI> mPermissionPM;
	private final GenericSecurityResourcePersistenceManager<URI> mGenericSecurityResourcePM;

	private final PasswordPolicyEnforcer mPasswordPolicyEnforcer;

	/**
	 * Guice supplies these through injection; note that the parameter order puts the generic
	 * resource manager before the role assignment manager, unlike the field order, so positional
	 * callers such as tests must follow the parameter list.
	 */
	@Inject
	@VisibleForTesting
	public CarelessSystemSecurityManager(final UserPersistenceManager<URI> theUserPersistenceManager,
										 final RolePersistenceManager<URI> theRolePersistenceManager,
										 final GenericSecurityResourcePersistenceManager<URI> theGenericSecurityResourcePersistenceManager,
										 final RoleAssignmentPersistenceManager<URI> theRoleAssignmentPersistenceManager,
										 final PermissionPersistenceManager<URI> thePermissionPersistenceManager,
										 final PasswordPolicyEnforcer thePasswordPolicyEnforcer) {
		mUserPM = theUserPersistenceManager;
		mRolePM = theRolePersistenceManager;
		mGenericSecurityResourcePM = theGenericSecurityResourcePersistenceManager;
		mRoleAssignmentPM = theRoleAssignmentPersistenceManager;
		mPermissionPM = thePermissionPersistenceManager;
		mPasswordPolicyEnforcer = thePasswordPolicyEnforcer;
	}

	@Override
	public void refresh() throws PersistenceManagerException {
		// Holding the write lock across all five loads means no reader sees a mix of freshly
		// loaded and stale managers.
		mLock.writeLock().lock();

		try {
			// Role assignments load before roles here, a different order from
			// loadPersistenceManagers.
			mUserPM.loadResources();
			mRoleAssignmentPM.loadResources();
			mRolePM.loadResources();
			mGenericSecurityResourcePM.loadResources();
			mPermissionPM.loadResources();
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void clear() throws PersistenceManagerException {
		// Each delete call takes and releases the write lock on its own, so the sequence as a
		// whole is not one locked step.
		try {
			// Order matters
			deleteAllRoleAssignments();
			// Role assignments and permissions go first because they name users, roles and
			// resources as their parts, and removing those parts first could leave entries
			// pointing at nothing.
			deleteAllPermissions();
			deleteAllUsers();
			// Passing true is required: deleteAllRoles throws IllegalStateException for false.
			deleteAllRoles(true);
			deleteAllGenericSecurityResources();
		} catch (ResourceInUseException e) {
			// A ResourceInUseException here is treated as an unexpected state rather than a
			// recoverable error, since everything that could refer to a role was deleted above and
			// roles are removed with force.
			throw new AssertionError(e);
		}
	}

	@Override
	public void dispose() {
		// No lock is taken, so dispose should not run while other threads still use this manager.
		Disposables.dispose(mUserPM, mRoleAssignmentPM, mRolePM, mPermissionPM, mGenericSecurityResourcePM);
	}

	@Override
	public void add(User<URI> theUser) throws ResourceExistsException, PersistenceManagerException {
		// Null is rejected before the lock is taken, so a bad argument never touches the store.
		checkNotNull(theUser);
		try {
			mLock.writeLock().lock();
			mUserPM.add(theUser);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void add(Role<URI> theRole) throws ResourceExistsException, PersistenceManagerException {
		checkNotNull(theRole);
		try {
			mLock.writeLock().lock();
			mRolePM.add(theRole);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void add(GenericSecurityResource<URI> theResource) throws ResourceExistsException, PersistenceManagerException {
		checkNotNull(theResource);
		try {
			mLock.writeLock().lock();
			mGenericSecurityResourcePM.add(theResource);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void add(RoleAssignment<URI> theRoleAssignment) throws ResourceExistsException,
																 ResourceNotFoundException,
																 PersistenceManagerException {
		checkNotNull(theRoleAssignment);
		try {
			mLock.writeLock().lock();
			// The persistence manager can reject an assignment whose user or role is absent with
			// ResourceNotFoundException; the lock is still released by the finally block.
			mRoleAssignmentPM.add(theRoleAssignment);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void add(Permission<URI> thePermission) throws ResourceExistsException,
														  ResourceNotFoundException,
														  PersistenceManagerException {
		checkNotNull(thePermission);
		try {
			mLock.writeLock().lock();
			mPermissionPM.add(thePermission);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void delete(User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException {
		checkNotNull(theUser);
		try {
			mLock.writeLock().lock();
			mUserPM.delete(theUser);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void delete(Role<URI> theRole, boolean force) throws ResourceNotFoundException,
																ResourceInUseException,
																PersistenceManagerException {
		// Only forced deletion is supported: a false flag fails with IllegalArgumentException
		// before any argument check or locking.
		if(!force) {
			throw new IllegalArgumentException();
		}
		checkNotNull(theRole);
		try {
			mLock.writeLock().lock();
			mRolePM.delete(theRole);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void delete(GenericSecurityResource<URI> theResource) throws ResourceNotFoundException,
																		PersistenceManagerException {
		checkNotNull(theResource);
		try {
			mLock.writeLock().lock();
			mGenericSecurityResourcePM.delete(theResource);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void delete(RoleAssignment<URI> theRoleAssignment) throws ResourceNotFoundException,
																	 PersistenceManagerException {
		checkNotNull(theRoleAssignment);
		try {
			mLock.writeLock().lock();
			mRoleAssignmentPM.delete(theRoleAssignment);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void delete(Permission<URI> thePermission) throws ResourceNotFoundException,
															 PersistenceManagerException {
		checkNotNull(thePermission);
		try {
			mLock.writeLock().lock();
			mPermissionPM.delete(thePermission);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void deleteAllUsers() throws PersistenceManagerException {
		mLock.writeLock().lock();
		try {
			mUserPM.deleteAll();
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void deleteAllRoles(boolean force) throws ResourceInUseException, PersistenceManagerException {
		// As with single role deletion, only forced deletion is accepted, but here a false flag
		// raises IllegalStateException instead.
		if(!force)
			throw new IllegalStateException();
		try {
			mLock.writeLock().lock();
			mRolePM.deleteAll();
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void deleteAllGenericSecurityResources() throws PersistenceManagerException {
		try {
			mLock.writeLock().lock();
			mGenericSecurityResourcePM.deleteAll();
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void deleteAllRoleAssignments() throws PersistenceManagerException {
		try {
			mLock.writeLock().lock();
			mRoleAssignmentPM.deleteAll();
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void deleteAllPermissions() throws PersistenceManagerException {
		try {
			mLock.writeLock().lock();
			mPermissionPM.deleteAll();
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<User<URI>> users() throws PersistenceManagerException {
		try {
			mLock.readLock().lock();
			// Copying while the read lock is held gives the caller a snapshot that later writes
			// cannot change; Guava's copyOf throws NullPointerException if the manager returns a
			// null element.
			return ImmutableList.copyOf(mUserPM.all());
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<Role<URI>> roles() throws PersistenceManagerException {
		try {
			mLock.readLock().lock();
			return ImmutableList.copyOf(mRolePM.all());
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<GenericSecurityResource<URI>> genericSecurityResources(GenericSecurityResourceType theType) throws PersistenceManagerException {
		try {
			mLock.readLock().lock();
			// The null check sits inside the try, so a NullPointerException still releases the
			// read lock through the finally block.
			checkNotNull(theType);
			return ImmutableList.copyOf(mGenericSecurityResourcePM.all(theType));
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<GenericSecurityResource<URI>> genericSecurityResources() throws PersistenceManagerException {
		try {
			mLock.readLock().lock();
			return ImmutableList.copyOf(mGenericSecurityResourcePM.all());
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<RoleAssignment<URI>> roleAssignments(User<URI> theUser) throws ResourceNotFoundException,
																							  PersistenceManagerException {
		checkNotNull(theUser);
		try {
			mLock.readLock().lock();
			// Both roleAssignments overloads query the same manager, one keyed by user and one by
			// role, and each returns a snapshot copy.
			return ImmutableList.copyOf(mRoleAssignmentPM.roleAssignments(theUser));
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<RoleAssignment<URI>> roleAssignments(Role<URI> theRole) throws ResourceNotFoundException,
																							  PersistenceManagerException {
		checkNotNull(theRole);
		try {
			mLock.readLock().lock();
			return ImmutableList.copyOf(mRoleAssignmentPM.roleAssignments(theRole));
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<Permission<URI>> permissionsOf(PermissionSubject<URI> theSubject) throws ResourceNotFoundException,
																										PersistenceManagerException {
		checkNotNull(theSubject);
		try {
			mLock.readLock().lock();
			// Only permissions where the argument is the subject are returned; permissionsOver is
			// the counterpart for the object side.
			return ImmutableList.copyOf(mPermissionPM.permissionsInvolvedAsSubject(theSubject));
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<Permission<URI>> permissionsOver(PermissionObject<URI> theObject) throws ResourceNotFoundException,
																										PersistenceManagerException {
		checkNotNull(theObject);
		try {
			mLock.readLock().lock();
			return ImmutableList.copyOf(mPermissionPM.permissionsInvolvedAsObject(theObject));
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<Permission<URI>> effectiveUserPermissions(User<URI> theUser) throws ResourceNotFoundException,
																								   PersistenceManagerException {
		checkNotNull(theUser);

		// A hash set removes permissions reached by more than one route, so the result holds each
		// distinct permission once in no set order.
		Collection<Permission<URI>> permissions = newHashSet();
		try {
			mLock.readLock().lock();

			// Direct grants are collected first. For example, a user with two direct permissions
			// and two roles granting three permissions each yields at most eight entries, fewer
			// where equal permissions repeat.
			permissions.addAll(mPermissionPM.permissionsInvolvedAsSubject(theUser));

			// Only one level is followed: permissions of each assigned role are added, but nothing
			// looks further through the roles themselves.
			for(RoleAssignment<URI> roleAssignment : mRoleAssignmentPM.roleAssignments(theUser)) {
				permissions.addAll(mPermissionPM.permissionsInvolvedAsSubject(roleAssignment.role()));
			}

			// Assignments and permissions are both read under the same read lock, so the merged
			// result is consistent with one state of the stores.
			return ImmutableList.copyOf(permissions);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public String encryptedPassword(User<URI> theUser) throws ResourceNotFoundException,
															  PersistenceManagerException {
		checkNotNull(theUser);
		try {
			mLock.readLock().lock();
			// The stored encrypted form is returned as is; no decryption or comparison happens
			// here.
			return mUserPM.encryptedPassword(theUser);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean userExists(User<URI> theUser) throws PersistenceManagerException {
		checkNotNull(theUser);
		try {
			mLock.readLock().lock();
			return mUserPM.exists(theUser);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean roleExists(Role<URI> theRole) throws PersistenceManagerException {
		checkNotNull(theRole);
		try {
			mLock.readLock().lock();
			return mRolePM.exists(theRole);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean genericSecurityResourceExists(GenericSecurityResource<URI> theResource) throws PersistenceManagerException {
		checkNotNull(theResource);
		try {
			mLock.readLock().lock();
			return mGenericSecurityResourcePM.exists(theResource);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean roleAssignmentExists(RoleAssignment<URI> theRoleAssignment) throws PersistenceManagerException {
		checkNotNull(theRoleAssignment);
		try {
			mLock.readLock().lock();
			return mRoleAssignmentPM.exists(theRoleAssignment);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean permissionExists(Permission<URI> thePermission) throws PersistenceManagerException {
		checkNotNull(thePermission);
		try {
			mLock.readLock().lock();
			return mPermissionPM.exists(thePermission);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean isSuperUser(User<URI> theUser) throws ResourceNotFoundException,
														 PersistenceManagerException {
		checkNotNull(theUser);
		try {
			mLock.readLock().lock();
			// The persistence manager may raise ResourceNotFoundException for an unknown user
			// instead of answering false.
			return mUserPM.isSuperuser(theUser);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean isUserEnabled(User<URI> theUser) throws ResourceNotFoundException,
														   PersistenceManagerException {
		checkNotNull(theUser);
		try {
			mLock.readLock().lock();
			return mUserPM.isEnabled(theUser);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean verifyPassword(User<URI> theUser, char[] thePassword) throws ResourceNotFoundException,
																				PersistenceManagerException {
		try {
			mLock.readLock().lock();
			// Both checks run inside the try, so either null argument releases the read lock
			// before the exception leaves.
			checkNotNull(theUser);
			checkNotNull(thePassword);

			// Comparison of the given characters with the stored password is left entirely to the
			// user persistence manager.
			return mUserPM.verifyPassword(theUser, thePassword);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public void setPassword(User<URI> theUser, char[] theNewPassword) throws ResourceNotFoundException,
																			 IllegalPasswordException,
																			 PersistenceManagerException {
		checkNotNull(theUser);
		checkNotNull(theNewPassword);
		// The password policy is checked before the write lock is taken, so a rejected password
		// throws IllegalPasswordException without blocking other threads or changing the store.
		mPasswordPolicyEnforcer.verifyPassword(theNewPassword);
		try {
			mLock.writeLock().lock();
			mUserPM.setPassword(theUser, theNewPassword);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void setUserEnabled(User<URI> theUser, boolean theEnabled) throws OperationNotSupportedException,
																			 ResourceNotFoundException,
																			 PersistenceManagerException {
		checkNotNull(theUser);
		try {
			mLock.writeLock().lock();
			// The persistence manager may throw OperationNotSupportedException when it cannot
			// store the enabled flag.
			mUserPM.setEnabled(theUser, theEnabled);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void setSuperuser(User<URI> theUser, boolean theSuperuser) throws OperationNotSupportedException,
																			 ResourceNotFoundException,
																			 PersistenceManagerException {
		checkNotNull(theUser);
		try {
			mLock.writeLock().lock();
			// As with setUserEnabled, the persistence manager decides whether this flag can be
			// stored at all.
			mUserPM.setSuperuser(theUser, theSuperuser);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void loadPersistenceManagers() throws PersistenceManagerException {
		// Unlike refresh, this loads without taking the lock and in a different order, roles
		// before role assignments, so it suits startup before other threads use this manager.
		mUserPM.loadResources();
		mRolePM.loadResources();
		mGenericSecurityResourcePM.loadResources();
		mRoleAssignmentPM.loadResources();
		mPermissionPM.loadResources();
	}
}
