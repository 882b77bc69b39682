/*
 * Combines LDAP-sourced roles and role assignments with permission storage held by another
 * AuthorizationManager. Every permission and permission-object method forwards unchanged to that
 * delegate, while role queries read from the LDAPSecurityManager and role or assignment changes
 * throw UnsupportedOperationException. effectiveUserPermissions merges the two sources. refresh
 * reloads LDAP, refreshes the delegate when it is Refreshable, then deletes stored permissions
 * whose user or role subject or object no longer exists in LDAP.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.drasator.security.AuthorizationManager;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.User;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPAuthorizationManager implements AuthorizationManager,
		Refreshable {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(LDAPAuthorizationManager.class);

	/**
	 * Source of users, roles and role assignments; its contents change only when refresh() reloads
	 * it.
	 */
	private final LDAPSecurityManager mLdapSecurityManager;
	/**
	 * Holds all permissions and permission objects; this class adds no checks on top of it.
	 */
	private final AuthorizationManager mAuthorizationManager;

	public LDAPAuthorizationManager(LDAPSecurityManager ldapSecurityManager,
			AuthorizationManager authorizationManager) {
		// Neither argument is null-checked, so a null only fails on the first call that uses it.
		mLdapSecurityManager = ldapSecurityManager;
		mAuthorizationManager = authorizationManager;
	}

	@Override
	public void add(PermissionResource thePermission)
			throws ResourceExistsException, ResourceNotFoundException,
			SecurityManagerException {
		// Adds are not checked against LDAP users or roles, so a permission for an unknown subject
		// is stored and only removed at the next refresh().
		mAuthorizationManager.add(thePermission);
	}

	@Override
	public void add(List<PermissionResource> thePermissions)
			throws ResourceExistsException, ResourceNotFoundException,
			SecurityManagerException {
		mAuthorizationManager.add(thePermissions);
	}

	@Override
	public void delete(PermissionResource thePermission)
			throws ResourceNotFoundException, SecurityManagerException {
		mAuthorizationManager.delete(thePermission);
	}

	@Override
	public void deleteAllPermissions() throws SecurityManagerException {
		mAuthorizationManager.deleteAllPermissions();
	}

	@Override
	public void deletePermissions(Iterable<PermissionResource> thePermissions)
			throws SecurityManagerException, ResourceNotFoundException {
		mAuthorizationManager.deletePermissions(thePermissions);
	}

	@Override
	public void deletePermissions(PermissionObject theResource)
			throws SecurityManagerException {
		mAuthorizationManager.deletePermissions(theResource);
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOf(
			PermissionSubject theSubject) throws ResourceNotFoundException,
			SecurityManagerException {
		return mAuthorizationManager.permissionsOf(theSubject);
	}

	/**
	 * The user's own permissions and those of the roles LDAP assigns it
	 */
	@Override
	public ImmutableSet<PermissionResource> effectiveUserPermissions(User theUser)
			throws ResourceNotFoundException, SecurityManagerException {
		// The builder drops duplicates: if the user holds P1 and its role R holds P1 and P2, the
		// result is {P1, P2}. Only roles directly assigned in LDAP are included.
		ImmutableSet.Builder<PermissionResource> aResult = ImmutableSet.builder();
		aResult.addAll(mAuthorizationManager.permissionsOf(theUser));
		// An empty set of assignments leaves just the user's own permissions.
		for (RoleAssignment aAssignment : roleAssignments(theUser)) {
			aResult.addAll(mAuthorizationManager.permissionsOf(aAssignment.role()));
		}
		return aResult.build();
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOver(PermissionObject theObject)
			throws ResourceNotFoundException, SecurityManagerException {
		return mAuthorizationManager.permissionsOver(theObject);
	}

	@Override
	public boolean permissionExists(PermissionResource thePermission)
			throws SecurityManagerException {
		return mAuthorizationManager.permissionExists(thePermission);
	}

	@Override
	public ImmutableCollection<PermissionResource> permissions()
			throws SecurityManagerException {
		return mAuthorizationManager.permissions();
	}

	@Override
	public void add(PermissionObject theObject)
			throws SecurityManagerException, ResourceExistsException {
		mAuthorizationManager.add(theObject);
	}

	@Override
	public void delete(PermissionObject theObject)
			throws SecurityManagerException, ResourceNotFoundException {
		mAuthorizationManager.delete(theObject);
	}

	@Override
	public boolean exists(PermissionObject theObject)
			throws SecurityManagerException {
		return mAuthorizationManager.exists(theObject);
	}

	@Override
	public void clear() throws SecurityManagerException {
		mAuthorizationManager.clear();
	}

	@Override
	public void dispose() {
		// Only the delegate is disposed; the LDAP manager is left as it is.
		mAuthorizationManager.dispose();
	}

	@Override
	public void refresh() throws SecurityManagerException {
		LOGGER.debug("Refreshing LDAP authorization");
		// LDAP is reloaded first so the pruning below compares against current users and roles
		// rather than the previous snapshot.
		mLdapSecurityManager.refresh();

		// The delegate is refreshed only if it implements Refreshable, and before pruning, so
		// pruning works on its latest permissions.
		if (mAuthorizationManager instanceof Refreshable) {
			((Refreshable) mAuthorizationManager).refresh();
		}

		pruneObsoletePermissions();
	}

	/**
	 * Removes all permissions which are bound to non-existing users or roles.
	 */
	private void pruneObsoletePermissions() throws SecurityManagerException {
		// Snapshots taken once per prune and copied into hash sets so each membership test below
		// is a hash lookup.
		Set<User> userList = Sets.newHashSet(mLdapSecurityManager.users());
		Set<Role> roleList = Sets.newHashSet(mLdapSecurityManager.roles());

		for (PermissionResource aPermission : mAuthorizationManager
				.permissions()) {
			PermissionSubject aPermissionSubject = aPermission.subject();
			PermissionObject aPermissionObject = aPermission.object();

			// Both sides of each permission are checked. For example, if user u1 was removed from
			// LDAP, a permission with subject u1 is deleted; a permission whose subject is "*" of
			// type USER is kept.
			if (missingUser(userList, aPermissionSubject)
					|| missingUser(userList, aPermissionObject)
					|| missingRole(roleList, aPermissionSubject)
					|| missingRole(roleList, aPermissionObject)) {
				mAuthorizationManager.delete(aPermission);
			}
		}
	}

	/**
	 * Membership depends on equals matching the given PermissionObject against the User entries in
	 * the set.
	 */
	private boolean missingUser(final Set<User> userList,
			final PermissionObject permissionObject) {
		// Only resources of type USER can be reported missing here. Any other type, and the "*"
		// wildcard, returns false.
		return permissionObject.type().equals(CoreResourceType.USER)
				&& !permissionObject.name().equals("*")
				&& !userList.contains(permissionObject);
	}

	private boolean missingRole(final Set<Role> roleList,
			final PermissionObject permissionObject) {
		// Only resources of type ROLE can be reported missing here. Any other type, and the "*"
		// wildcard, returns false.
		return permissionObject.type().equals(CoreResourceType.ROLE)
				&& !permissionObject.name().equals("*")
				&& !roleList.contains(permissionObject);
	}

	@Override
	public ImmutableSet<Role> roles() {
		return mLdapSecurityManager.roles();
	}

	@Override
	public boolean roleExists(Role theRole) {
		// Null is rejected with NullPointerException; otherwise the check runs against the LDAP
		// role set on every call.
		Preconditions.checkNotNull(theRole);
		return mLdapSecurityManager.roles().contains(theRole);
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(User theUser)
			throws ResourceNotFoundException, SecurityManagerException {
		// Scans every LDAP assignment on each call and keeps those whose user equals theUser; an
		// unknown user gives an empty set rather than an exception.
		Preconditions.checkNotNull(theUser);

		return mLdapSecurityManager.getRoleAssignments()
				.stream()
				.filter(a -> theUser.equals(a.user()))
				.collect(ImmutableCollectors.toSet());
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(Role theRole)
			throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theRole);

		// Same linear scan as the user variant, matching on role instead; an unknown role gives an
		// empty set.
		return mLdapSecurityManager.getRoleAssignments()
				.stream()
				.filter(a -> theRole.equals(a.role()))
				.collect(ImmutableCollectors.toSet());
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments()
			throws SecurityManagerException {
		// Returns the LDAP manager's set directly, unfiltered.
		return mLdapSecurityManager.getRoleAssignments();
	}

	@Override
	public boolean roleAssignmentExists(RoleAssignment theRoleAssignment)
			throws SecurityManagerException {
		Preconditions.checkNotNull(theRoleAssignment);

		// Exact membership in the current LDAP assignments, as loaded by the last refresh.
		return mLdapSecurityManager.getRoleAssignments().contains(
				theRoleAssignment);
	}

	@Override
	public void add(Role theRole) {
		// Roles come only from LDAP, so each role mutator below fails instead of changing
		// anything.
		throw new UnsupportedOperationException("LDAP roles are read-only.");
	}

	@Override
	public void delete(Role theRole) {
		throw new UnsupportedOperationException("LDAP roles are read-only.");
	}

	@Override
	public void deleteAllRoles() {
		throw new UnsupportedOperationException("LDAP roles are read-only.");
	}

	@Override
	public void add(RoleAssignment theRoleAssignment) {
		// Role assignments are likewise defined only in LDAP; every assignment mutator below
		// throws.
		throw new UnsupportedOperationException(
				"LDAP role assignments are read-only.");
	}

	@Override
	public void delete(RoleAssignment theRoleAssignment) {
		throw new UnsupportedOperationException(
				"LDAP role assignments are read-only.");
	}

	@Override
	public void deleteRoleAssignments(User theUser) {
		throw new UnsupportedOperationException(
				"LDAP role assignments are read-only.");
	}

	@Override
	public void deleteRoleAssignments(Role theRole) {
		throw new UnsupportedOperationException(
				"LDAP role assignments are read-only.");
	}

	@Override
	public void deleteRoleAssignments(Iterable<RoleAssignment> theRoleAssignments) {
		throw new UnsupportedOperationException(
				"LDAP role assignments are read-only.");
	}

	@Override
	public void deleteAllRoleAssignments() throws SecurityManagerException {
		// Even the bulk clear throws rather than doing nothing, so callers clearing all data get
		// an exception here.
		throw new UnsupportedOperationException(
				"LDAP role assignments are read-only.");
	}
}
