/*
 * Wraps an unsecured system security manager and puts license, authorization and safety checks in
 * front of most of its calls before passing them through. Writes first consult the license limit
 * and the calling subject's permissions via SecurityUtils, then call the delegate; creations also
 * grant the caller owner permissions on the new resource. Reads either require a superuser or fall
 * back to a view built from the caller's own permissions and role assignments, usually with the
 * wildcard entry removed. The realm's cached authentication data is cleared when a user's
 * password, enabled flag or superuser flag changes, and before a user is deleted.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecureSystemSecurityManager;
import com.selrobex.drasator.security.SecurityLimit;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorGenericSecurityResourceType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityUtils;
import com.selrobex.drasator.security.shiro.DrasatorRealm;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;

/**
 * <p>Implementation that performs all necessary authorization, entitlement and other relevant checks before calling the non-secured delegate.</p>
 * 
 */
public final class SecureSystemSecurityManagerImpl implements SecureSystemSecurityManager<URI> {

	/**
	 * License settings that decide whether users and roles may be added or deleted at all, and how
	 * many of each may exist.
	 */
	private final SecurityLimit mLicenseLimit;
	/**
	 * Delegate that does the actual storage work without any checks; every call that passes this
	 * class's checks ends up here.
	 */
	private final SystemSecurityManager<URI> mSystemSecurityManager;
	/**
	 * Builds users, permissions and wildcard resources, including the user object for the
	 * currently authenticated name, which most checks compare against.
	 */
	private final SecurityResourceFactory<URI> mResourceFactory;
	/**
	 * Realm whose per-user authentication cache is cleared after changes that affect login.
	 */
	private final DrasatorRealm mRealm;

	/**
	 * <p>Only constructor</p>
	 * 
	 * @param theNonSecuredSecurityManager
	 */
	@Inject @VisibleForTesting
	public SecureSystemSecurityManagerImpl(final SecurityLimit theLicenseLimit,
	                                       final SystemSecurityManager<URI> theNonSecuredSecurityManager,
	                                       final SecurityResourceFactory<URI> theResourceFactory,
	                                       final DrasatorRealm theRealm) {
		// All four collaborators are kept as given; the class holds no other state, so behaviour
		// depends only on them and on the current security subject.
		mLicenseLimit = theLicenseLimit;
		mSystemSecurityManager = theNonSecuredSecurityManager;
		mResourceFactory = theResourceFactory;
		mRealm = theRealm;
	}
	
	@Override
	public void refresh() throws PersistenceManagerException {
		// Passes straight through to the delegate with no license or permission check.
		mSystemSecurityManager.refresh();
		
	}

	@Override
	public void add(User<URI> theUser) throws ResourceExistsException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {

		// check license limits
		if(!mLicenseLimit.isUsersEditable()) {
			// The license exception is wrapped so callers only need to handle the declared
			// security exception type.
			throw new DrasatorSecurityException(new DrasatorLicenseException("Adding new users is not allowed by the license"));
		}
		final int mUsersLimit = mLicenseLimit.getUsersLimit();
		// users() of the delegate also counts the wildcard user, hence the minus one. Example:
		// limit 5 and a delegate holding 6 entries, 5 real users plus the wildcard, gives 5 <= 5,
		// so a sixth real user is refused. Integer.MAX_VALUE means no limit and skips the count.
		if(mUsersLimit != Integer.MAX_VALUE && mUsersLimit <= mSystemSecurityManager.users().size() - 1) { // -1 is for the wildcard user
			throw new DrasatorSecurityException(new DrasatorLicenseException("Number of users exceeds the limit allowed by the license: " + mUsersLimit));
		}
		
		// Creating a user needs CREATE on the wildcard user, meaning the right to create users in
		// general rather than any particular one.
		SecurityUtils.checkPermission(ActionType.CREATE, mResourceFactory.wildcardUser());
		
		// The user is stored before owner permissions are added, because those permissions refer
		// to the user as their object.
		mSystemSecurityManager.add(theUser);
		// Gives the caller DELETE, WRITE, READ, GRANT and REVOKE on the user just created.
		addOwnerPermissions(theUser);
	}
	
	@Override
	public void add(User<URI> theUser, char[] thePassword) throws ResourceNotFoundException, IllegalPasswordException, PersistenceManagerException, ResourceExistsException, DrasatorAuthorizationException, DrasatorSecurityException {
		// The full secured add runs first, so license and CREATE checks apply before any password
		// is stored.
		add(theUser);
		try {
			// A password rejected here would otherwise leave a user without a password, so the
			// user is removed again through the unsecured delegate and the original exception is
			// rethrown.
			mSystemSecurityManager.setPassword(theUser, thePassword);
		}
		catch(IllegalPasswordException e) {
			mSystemSecurityManager.delete(theUser);
			throw e;
		}
	}

	@Override
	public void add(Role<URI> theRole) throws ResourceExistsException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {

		// check license limits
		if(!mLicenseLimit.isRolesEditable()) {
			throw new DrasatorSecurityException(new DrasatorLicenseException("Adding new roles is not allowed by the license"));
		}
		final int mRolesLimit = mLicenseLimit.getRolesLimit();
		// Same count rule as for users: the delegate's role list includes the wildcard role, so
		// with a limit of 3 and 4 stored entries a new role is refused.
		if(mRolesLimit != Integer.MAX_VALUE && mRolesLimit <= mSystemSecurityManager.roles().size() - 1) { // -1 is for the wildcard role
			throw new DrasatorSecurityException(new DrasatorLicenseException("Number of roles exceeds the limit allowed by the license: " + mRolesLimit));
		}
		
		// Role creation is authorized against the wildcard role, that is, the right to create
		// roles in general.
		SecurityUtils.checkPermission(ActionType.CREATE, mResourceFactory.wildcardRole());

		mSystemSecurityManager.add(theRole);
		addOwnerPermissions(theRole);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void add(GenericSecurityResource<URI> theResource) throws ResourceExistsException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {

		// The CREATE check targets the wildcard of the new resource's own type, so the right to
		// create databases does not let a caller create resources of another generic type.
		SecurityUtils.checkPermission(ActionType.CREATE, mResourceFactory.wildcardGenericSecurityResource((GenericSecurityResourceType) theResource.type()));
		
		// Order matters: the resource is stored first, then its companion resources such as a
		// database's admin and metadata resources, then the caller's owner permissions on the
		// resource itself.
		mSystemSecurityManager.add(theResource);
		addInherentGenericResources(theResource);
		addOwnerPermissions(theResource);

	}

	@Override
	public void add(RoleAssignment<URI> theRoleAssignment) throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {

		// check that the user has all the permissions of the role
		SecurityUtils.checkPermission(ActionType.GRANT, theRoleAssignment.role());
		// The caller must hold every permission the role carries, so granting a role can never
		// hand out more rights than the caller has. One missing permission aborts the assignment
		// before anything is stored.
		for(final Permission<URI> aPermission : mSystemSecurityManager.permissionsOf(theRoleAssignment.role())) {
			SecurityUtils.checkPermission(aPermission.action(), aPermission.object());
		}

		// user may grant the role and has all permissions contained by the role
		mSystemSecurityManager.add(theRoleAssignment);

	}

	@Override
	public void add(Permission<URI> thePermission) throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {

		// Granting needs both GRANT on the object and the granted action itself, so a caller can
		// only pass on rights they already hold.
		SecurityUtils.checkPermission(ActionType.GRANT, thePermission.object());
		SecurityUtils.checkPermission(thePermission.action(), thePermission.object());
		
		// An ALL permission is expanded into one stored permission per concrete action, with ALL
		// itself skipped. Actions the subject already holds raise ResourceExistsException, which
		// is ignored, so partially held rights are simply completed.
		if(thePermission.action() == ActionType.ALL) {
			for (final ActionType anActionType : ActionType.values()) {
				if (anActionType == ActionType.ALL) {
					continue;
				}
				try {
					mSystemSecurityManager.add(mResourceFactory.createPermission(thePermission.subject(), anActionType, thePermission.object()));
				}
				catch (final ResourceExistsException ex) {
					// ignore
				}
			}
		}
		else
		   	mSystemSecurityManager.add(thePermission);

	}

	@Override
	public void delete(User<URI> theUser) throws OperationNotSupportedException, ResourceNotFoundException,
			PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		// Deletion is also blocked when the license makes users read-only, the same flag that
		// governs adding them.
		if(!mLicenseLimit.isUsersEditable()) {
			throw new DrasatorSecurityException(new DrasatorLicenseException("Deleting users not allowed by the license"));
		}
		SecurityUtils.checkPermission(ActionType.DELETE, theUser);

		// Keeps at least one working superuser: deletion is refused if this user is the only
		// enabled superuser with a password.
		if(isOnlyEnabledSuperUser(theUser)) {
			throw new OperationNotSupportedException("The last super user cannot be deleted");
		}

      // Cached login data is dropped before the user is removed, so the realm does not keep
      // authenticating a user that no longer exists.
      mRealm.clearCachedAuthenticationInfo(theUser);
		
		mSystemSecurityManager.delete(theUser);
	}
	@Override
	public void delete(Role<URI> theRole, boolean force) throws ResourceNotFoundException, ResourceInUseException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		if(!mLicenseLimit.isRolesEditable()) {
			throw new DrasatorSecurityException(new DrasatorLicenseException("Deleting roles not allowed by the license"));
		}

		SecurityUtils.checkPermission(ActionType.DELETE, theRole);
		// Whether a role that is still assigned may be removed is left to the delegate through the
		// force flag.
		mSystemSecurityManager.delete(theRole, force);
	}

	@Override
	public void delete(GenericSecurityResource<URI> theResource) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		SecurityUtils.checkPermission(ActionType.DELETE, theResource);
		
		// Companion resources are removed before the resource itself; ones that are already
		// missing are ignored.
		deleteInherentGenericResources(theResource);
		mSystemSecurityManager.delete(theResource);
	}

	@Override
	public void delete(RoleAssignment<URI> theRoleAssignment) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		// check that the user has all the permissions of the role
		SecurityUtils.checkPermission(ActionType.REVOKE, theRoleAssignment.role());
		// Revoking a role assignment uses the same rule as granting: the caller needs REVOKE on
		// the role plus every permission the role carries.
		for(final Permission<URI> aPermission : mSystemSecurityManager.permissionsOf(theRoleAssignment.role())) {
			SecurityUtils.checkPermission(aPermission.action(), aPermission.object());
		}

		mSystemSecurityManager.delete(theRoleAssignment);
	}

	@Override
	public void delete(Permission<URI> thePermission) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {

		// A permission counts as a pattern when its action is ALL, its object type is the generic
		// ALL type, or its object name is "*"; any one of these sends it to the wildcard path.
		final PermissionObject<URI> theObject = thePermission.object();
		final boolean allActions = thePermission.action() == ActionType.ALL;
		final boolean allGenericsTypes = theObject.type() == DrasatorGenericSecurityResourceType.ALL;
		final boolean allResourceNames = theObject.name().equals("*");
		// Only a fully concrete permission is deleted directly, after REVOKE and the permission's
		// own action are checked on its object.
		if(!allActions && !allGenericsTypes && !allResourceNames) {
			SecurityUtils.checkPermission(ActionType.REVOKE, theObject);
			SecurityUtils.checkPermission(thePermission.action(), theObject);
			mSystemSecurityManager.delete(thePermission);
		}
		else {
			deleteWithWildCards(thePermission, allActions, allGenericsTypes, allResourceNames);
		}
	}

	@Override
	public void deleteAllUsers() throws PersistenceManagerException, DrasatorSecurityException {
		// users() returns only the users visible to the caller and never the wildcard user, so
		// only those are deleted, each through the checked delete.
		for(final User<URI> aUser : users()) {
				delete(aUser);
			
		}
	}

	@Override
	public void deleteAllRoles(boolean force) throws ResourceInUseException, PersistenceManagerException, DrasatorSecurityException {
		// Each role goes through the checked delete with the same force flag; an in-use role with
		// force false stops the loop at that role.
		for(final Role<URI> aRole : roles()) {
			delete(aRole, force);
		}
	}

	@Override
	public void deleteAllGenericSecurityResources() throws PersistenceManagerException, DrasatorSecurityException {
		// Each resource is deleted through the checked path, so its companion resources are
		// removed with it.
		for(final GenericSecurityResource<URI> aRes: genericSecurityResources()) {
			delete(aRes);
		}
	}

	@Override
	public void deleteAllRoleAssignments() throws PersistenceManagerException, DrasatorSecurityException {
		// Assignments are found by walking the roles visible to the caller; roleAssignments(Role)
		// needs a superuser, so a non-superuser fails at the first role.
		for(final Role<URI> aRole : roles()){
			for(final RoleAssignment<URI> aRA : roleAssignments(aRole)) {
				delete(aRA);
			}
		}
	}

	@Override
	public void deleteAllPermissions() throws PersistenceManagerException, DrasatorSecurityException {
		// All permissions are collected first and deleted afterwards. A permission found both
		// under its subject and under its object is kept only once.
		final Set<Permission<URI>> aPerms = Sets.newLinkedHashSet();
		// Permissions held by the user and permissions over the user are both collected, since one
		// permission can appear in both lists.
		for(final User<URI> aUser : users()) {
			aPerms.addAll(permissionsOf(aUser));
			aPerms.addAll(permissionsOver(aUser));
		}
		for(final Role<URI> aRole : roles()) {
			aPerms.addAll(permissionsOf(aRole));
			aPerms.addAll(permissionsOver(aRole));
		}
		// Generic resources are only objects, never subjects, so only the permissions over them
		// are gathered.
		for(final GenericSecurityResource<URI> aRes : genericSecurityResources()) {
			aPerms.addAll(permissionsOver(aRes));
		}
		// Deletion starts only after collection ends, so removing entries does not change the
		// lists that are still being read.
		for(final Permission<URI> aPerm : aPerms) {
			delete(aPerm);
		}
	}

	@Override
	public ImmutableCollection<User<URI>> users() throws PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {


		ImmutableCollection<User<URI>> result;
		try {
			// A superuser sees every user; any other caller lands in the catch block and gets a
			// reduced view.
			SecurityUtils.checkSubjectASuperUser();

			result = mSystemSecurityManager.users();

		} catch (final DrasatorAuthorizationException e) {
			// The fallback view holds the caller's own user plus every user the caller holds a
			// permission over.
			final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
			final ImmutableSet.Builder<User<URI>> builder = ImmutableSet.builder();
			builder.add(subjectUser);
			try {
				for (final Permission<URI> aPermission : mSystemSecurityManager.permissionsOf(subjectUser)) {
					if (aPermission.object().type() == CoreResourceType.USER) {
						// The cast rests on the object's type being USER.
						builder.add((User<URI>) aPermission.object());
					}
				}
				result = builder.build();
			} catch (final ResourceNotFoundException e1) {
				// The caller's own user is expected to exist, so a not-found here is treated as an
				// impossible state rather than a checked failure.
				throw new IllegalStateException(e1);
			}
		}
		// The wildcard user is filtered out in both branches, so callers never see it as a real
		// user.
		return ImmutableList.copyOf(Iterables.filter(result, Predicates.not(Predicates.equalTo(mResourceFactory.wildcardUser()))));
	}

	@Override
	public ImmutableCollection<Role<URI>> roles() throws PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		ImmutableCollection<Role<URI>> result;
		try {
			SecurityUtils.checkSubjectASuperUser();
			result = mSystemSecurityManager.roles();
		} catch (final DrasatorAuthorizationException e) {

			final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
			final ImmutableSet.Builder<Role<URI>> builder = ImmutableSet.builder();
			try {
				// A non-superuser sees the roles assigned to them plus the roles they hold a
				// permission over; the set builder removes duplicates when a role is in both.
				for (final RoleAssignment<URI> aRoleAssignment : mSystemSecurityManager.roleAssignments(subjectUser)) {
					builder.add(aRoleAssignment.role());
				}
				for (final Permission<URI> aPermission : mSystemSecurityManager.permissionsOf(subjectUser)) {
					if (aPermission.object().type() == CoreResourceType.ROLE) {
						builder.add((Role<URI>) aPermission.object());
					}
				}
				result = builder.build();
			} catch (final ResourceNotFoundException e1) {
				throw new IllegalStateException(e1);
			}
		}
		// The wildcard role is removed from either result before returning.
		return ImmutableList.copyOf(Iterables.filter(result, Predicates.not(Predicates.equalTo(mResourceFactory.wildcardRole()))));
	}

	@Override
	public ImmutableCollection<GenericSecurityResource<URI>> genericSecurityResources() throws PersistenceManagerException, DrasatorSecurityException {
		ImmutableCollection<GenericSecurityResource<URI>> result;
		try {
			SecurityUtils.checkSubjectASuperUser();
			result = mSystemSecurityManager.genericSecurityResources();
		} catch (final DrasatorAuthorizationException e) {
			final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
			final ImmutableSet.Builder<GenericSecurityResource<URI>> builder = ImmutableSet.builder();
			try {
				for (final Permission<URI> aPermission : mSystemSecurityManager.permissionsOf(subjectUser)) {
					// The check is on the object's class rather than a type constant, so generic
					// resources of every type are gathered.
					if (aPermission.object() instanceof GenericSecurityResource) {
						builder.add((GenericSecurityResource<URI>) aPermission.object());
					}
				}
				result = builder.build();
			} catch (final ResourceNotFoundException e1) {
				throw new IllegalStateException(e1);
			}
		}
		// This result is returned as it is, without the wildcard filtering the typed variant below
		// applies.
		return result;
	}

	@Override
	public ImmutableCollection<GenericSecurityResource<URI>> genericSecurityResources(final GenericSecurityResourceType theType) throws PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		// A null type is rejected at once, before any authorization check runs.
		Preconditions.checkNotNull(theType);

		ImmutableCollection<GenericSecurityResource<URI>> result;
		try {
			SecurityUtils.checkSubjectASuperUser();
			result = mSystemSecurityManager.genericSecurityResources(theType);
		} catch (final DrasatorAuthorizationException e) {
			final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
			final ImmutableSet.Builder<GenericSecurityResource<URI>> builder = ImmutableSet.builder();
			try {
				for (final Permission<URI> aPermission : mSystemSecurityManager.permissionsOf(subjectUser)) {
					// Only permissions whose object has exactly the requested type are kept.
					if (aPermission.object().type() == theType) {
						builder.add((GenericSecurityResource<URI>) aPermission.object());
					}
				}
				result = builder.build();
			} catch (final ResourceNotFoundException e1) {
				throw new IllegalStateException(e1);
			}
		}
		// Each type has its own wildcard resource, and only that one is removed. Example: asking
		// for DATABASE drops the DATABASE wildcard entry.
		return ImmutableList.copyOf(Iterables.filter(result, Predicates.not(Predicates.equalTo(mResourceFactory.wildcardGenericSecurityResource(theType)))));

	}

	@Override
	public ImmutableCollection<RoleAssignment<URI>> roleAssignments(final Role<URI> theRole) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		// Listing who holds a role always requires a superuser, with no reduced view for other
		// callers.
		SecurityUtils.checkSubjectASuperUser();
		return mSystemSecurityManager.roleAssignments(theRole);
	}

	@Override
	public ImmutableCollection<RoleAssignment<URI>> roleAssignments(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {

		// Callers may read their own assignments once authenticated; reading another user's needs
		// a superuser.
		final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
		if (!subjectUser.equals(theUser)) {
			SecurityUtils.checkSubjectASuperUser();
		} else {
			SecurityUtils.checkAuthentication();
		}

		return mSystemSecurityManager.roleAssignments(theUser);
	}

	@Override
	public ImmutableCollection<Permission<URI>> permissionsOf(final PermissionSubject<URI> theSubject) throws ResourceNotFoundException, PersistenceManagerException,
			DrasatorAuthorizationException, DrasatorSecurityException {

		final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
      // No superuser is needed when the subject is the caller or a role the caller can see;
      // roles() itself applies the caller's visibility rules, so a non-superuser only passes for
      // their own or permitted roles.
      if (!subjectUser.equals(theSubject) && !(theSubject.type() == CoreResourceType.ROLE && roles().contains(theSubject))) {
			SecurityUtils.checkSubjectASuperUser();
		}

		return mSystemSecurityManager.permissionsOf(theSubject);
	}

	@Override
	public ImmutableCollection<Permission<URI>> permissionsOver(final PermissionObject<URI> theObject) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		// Asking who holds rights over an object always requires a superuser.
		SecurityUtils.checkSubjectASuperUser();
		return mSystemSecurityManager.permissionsOver(theObject);
	}

	@Override
	public ImmutableCollection<Permission<URI>> effectiveUserPermissions(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		// Same self-or-superuser rule: own effective permissions need only authentication.
		final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
		if (!subjectUser.equals(theUser)) {
			SecurityUtils.checkSubjectASuperUser();
		} else {
			SecurityUtils.checkAuthentication();
		}
		return mSystemSecurityManager.effectiveUserPermissions(theUser);
	}

	@Override
	public String encryptedPassword(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
		// For another user, superuser rights are needed.
		final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
		// The encrypted password of another user is returned only to a superuser.
		if (!subjectUser.equals(theUser)) {
			SecurityUtils.checkSubjectASuperUser();
		} else {
			SecurityUtils.checkAuthentication();
		}
		return mSystemSecurityManager.encryptedPassword(theUser);
	}

	@Override
	public boolean userExists(final User<URI> theUser) throws PersistenceManagerException, DrasatorSecurityException {
		// The answer is limited to users the caller can see and never includes the wildcard user,
		// so it can be false for a user that is stored.
		return users().contains(theUser);
	}

	@Override
	public boolean roleExists(final Role<URI> theRole) throws PersistenceManagerException, DrasatorSecurityException {
		return roles().contains(theRole);
	}

	@Override
	public boolean genericSecurityResourceExists(final GenericSecurityResource<URI> theResource) throws PersistenceManagerException, DrasatorSecurityException {
		@SuppressWarnings("unchecked")
		final ImmutableCollection<GenericSecurityResource<URI>> genericSecurityResources = genericSecurityResources((GenericSecurityResourceType) theResource.type());
		return genericSecurityResources.contains(theResource);
	}

	@Override
	public boolean roleAssignmentExists(final RoleAssignment<URI> theRoleAssignment) throws PersistenceManagerException, DrasatorSecurityException {
		// Goes through roleAssignments(Role), so only a superuser can test for an assignment.
		return roleAssignments(theRoleAssignment.role()).contains(theRoleAssignment);
	}

	@Override
	public boolean permissionExists(final Permission<URI> thePermission) throws PersistenceManagerException, DrasatorSecurityException {
		// permissionsOver runs first and needs a superuser, so for other callers it throws before
		// the subject-side lookup is tried.
		return permissionsOver(thePermission.object()).contains(thePermission) || permissionsOf(thePermission.subject()).contains(thePermission);
	}

	@Override
	public boolean isSuperUser(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
		// Looking at another user's superuser flag needs READ on that user rather than superuser
		// rights.
		if (!subjectUser.equals(theUser)) {
			SecurityUtils.checkPermission(ActionType.READ, theUser);
		} else {
			SecurityUtils.checkAuthentication();
		}
		return mSystemSecurityManager.isSuperUser(theUser);

	}

	@Override
	public boolean isUserEnabled(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
		// As with the superuser flag: own status needs authentication, another user's needs READ
		// on that user.
		if (!subjectUser.equals(theUser)) {
			SecurityUtils.checkPermission(ActionType.READ, theUser);
		} else {
			SecurityUtils.checkAuthentication();
		}
		return mSystemSecurityManager.isUserEnabled(theUser);

	}

	@Override
	public boolean verifyPassword(final User<URI> theUser, final char[] thePassword) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException {
		final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
		if (!subjectUser.equals(theUser)) {
			// Checking another user's password needs only READ on that user, not superuser rights.
			SecurityUtils.checkPermission(ActionType.READ, theUser);
		} else {
			SecurityUtils.checkAuthentication();
		}
		return mSystemSecurityManager.verifyPassword(theUser, thePassword);
	}

	@Override
	public void setPassword(final User<URI> theUser, final char[] theNewPassword) throws ResourceNotFoundException, IllegalPasswordException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
		if (!subjectUser.equals(theUser)) {
			// Changing another user's password needs a superuser; changing one's own only needs
			// authentication.
			SecurityUtils.checkSubjectASuperUser();
		} else {
			SecurityUtils.checkAuthentication();
		}

		mSystemSecurityManager.setPassword(theUser, theNewPassword);
      // Cleared after the change so the realm does not keep accepting credentials cached from
      // before it.
      mRealm.clearCachedAuthenticationInfo(theUser);
	}

	@Override
	public void setUserEnabled(final User<URI> theUser, final boolean theEnabled) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException,
			DrasatorAuthorizationException, DrasatorSecurityException {
		SecurityUtils.checkSubjectASuperUser();

		// Only disabling is guarded; enabling a user can never remove the last working superuser.
		if(!theEnabled && isOnlyEnabledSuperUser(theUser)) {
			throw new OperationNotSupportedException("The last super user cannot be disabled.");
		}

		mSystemSecurityManager.setUserEnabled(theUser, theEnabled);
      // Dropping the cached login data makes the new enabled state count at the next
      // authentication.
      mRealm.clearCachedAuthenticationInfo(theUser);
	}

	@Override
	public void setSuperuser(final User<URI> theUser, final boolean theSuperuser) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException,
			DrasatorAuthorizationException, DrasatorSecurityException {
		SecurityUtils.checkSubjectASuperUser();

		// Removing superuser rights is refused for the last enabled superuser with a password;
		// granting them is never blocked here.
		if(!theSuperuser && isOnlyEnabledSuperUser(theUser)) {
			throw new OperationNotSupportedException("The last super user cannot be converted into a regular user.");
		}

		mSystemSecurityManager.setSuperuser(theUser, theSuperuser);
      mRealm.clearCachedAuthenticationInfo(theUser);
	}

	@Override
	public void loadPersistenceManagers() throws PersistenceManagerException, DrasatorSecurityException {
		SecurityUtils.checkSubjectASuperUser();
		// Reloading the persistence managers and clear() both need a superuser, with no
		// per-resource check.
		mSystemSecurityManager.loadPersistenceManagers();
	}

	@Override
	public void clear() throws PersistenceManagerException, DrasatorSecurityException {
		SecurityUtils.checkSubjectASuperUser();
		mSystemSecurityManager.clear();
	}

	@Override
	public void dispose() {
	}

	private void addOwnerPermissions(final PermissionObject<URI> theNewResource) throws PersistenceManagerException, DrasatorSecurityException {
		// The owner set covers every action except CREATE, EXECUTE and ALL, so the creator can
		// manage, read, share and remove the resource.
		addPermissionsToAuthenticatedUser(Sets.newHashSet(ActionType.DELETE, ActionType.WRITE, ActionType.READ, ActionType.GRANT, ActionType.REVOKE), theNewResource);
	}

	private void addPermissionsToAuthenticatedUser(final Collection<ActionType> theActions, final PermissionObject<URI> thePermissionObject) throws PersistenceManagerException, DrasatorSecurityException {
		try {
			// Permissions go straight to the delegate, skipping the GRANT checks of
			// add(Permission), since the caller is only being made owner of what they just
			// created.
			final User<URI> subjectUser = mResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
			for(final ActionType action : theActions) {
				mSystemSecurityManager.add(mResourceFactory.createPermission(subjectUser, action, thePermissionObject));
			}
		}catch (final DrasatorAuthorizationException e) {
			// These checked exceptions are treated as broken invariants: the caller is
			// authenticated and the permissions are new, so each is rethrown as an AssertionError.
			throw new AssertionError(e);
		} catch (final ResourceExistsException e) {
			throw new AssertionError(e);
		} catch (final ResourceNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void addInherentGenericResources(final GenericSecurityResource<URI> theResource) throws PersistenceManagerException, DrasatorSecurityException {
		final Map<GenericSecurityResource<URI>, Collection<ActionType>> permissionMap = inherentGenericResourcesPermissionMap(theResource);
		// If a companion resource already exists, both its creation and its permissions are
		// skipped, so earlier grants on it are left as they were.
		for(final GenericSecurityResource<URI> resource : permissionMap.keySet()) {
			try {
				mSystemSecurityManager.add(resource);
				addPermissionsToAuthenticatedUser(permissionMap.get(resource), resource);
			} catch (final ResourceExistsException ex) {
				//ignore
			}
		}
	}

	private void deleteInherentGenericResources(final GenericSecurityResource<URI> theResource) throws PersistenceManagerException, DrasatorSecurityException {
		// The same map is rebuilt from the resource's type and name, so exactly the companions
		// created for it are targeted.
		for(final GenericSecurityResource<URI> resource : inherentGenericResourcesPermissionMap(theResource).keySet()) {
			try {
				mSystemSecurityManager.delete(resource);
			} catch (final ResourceNotFoundException e) {
				//ignore
			}
		}
	}

	private Map<GenericSecurityResource<URI>, Collection<ActionType>> inherentGenericResourcesPermissionMap(final GenericSecurityResource<URI> theResource) {
		final Map<GenericSecurityResource<URI>, Collection<ActionType>> result = Maps.newHashMap();

		// Only DATABASE resources have companions. Example: a database named "sales" gets a
		// DATABASE_ADMIN "sales" with EXECUTE and a DATABASE_METADATA "sales" with READ, WRITE,
		// GRANT and REVOKE for its creator. Other types give an empty map.
		if(theResource.type() == DrasatorGenericSecurityResourceType.DATABASE) {
			final GenericSecurityResource<URI> dbAdmin = mResourceFactory.createGenericSecurityResource(DrasatorGenericSecurityResourceType.DATABASE_ADMIN, theResource.name());
			result.put(dbAdmin, Sets.newHashSet(ActionType.EXECUTE));
			final GenericSecurityResource<URI> dbMetadata = mResourceFactory.createGenericSecurityResource(DrasatorGenericSecurityResourceType.DATABASE_METADATA, theResource.name());
			result.put(dbMetadata, Sets.newHashSet(ActionType.READ, ActionType.WRITE, ActionType.GRANT, ActionType.REVOKE));
		}
		return result;
	}

	private void deleteWithWildCards(final Permission<URI> thePermission, final boolean allActions, final boolean allGenericsTypes, final boolean allResourceNames) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException {
		final PermissionSubject<URI> theSubject = thePermission.subject();
		final PermissionObject<URI> theObject = thePermission.object();
		final ActionType theAction = thePermission.action();
		// The pattern permission itself may be stored literally; it is removed if the caller may
		// revoke it, while an authorization failure or a missing entry is ignored so the pattern
		// matching below still runs.
		try { // try to delete the permission as it is - performing the necessary checks
			final PermissionObject<URI> aPermissionToBeDeletedObject = thePermission.object();
			SecurityUtils.checkPermission(ActionType.REVOKE, aPermissionToBeDeletedObject);
			SecurityUtils.checkPermission(thePermission.action(), aPermissionToBeDeletedObject);
			mSystemSecurityManager.delete(thePermission);
		}catch (final DrasatorAuthorizationException e) {
		}
		catch (final ResourceNotFoundException ex) {
		}
		final Set<Permission<URI>> permissionsToBeDeleted = Sets.newHashSet();
		// Only the given subject's permissions are candidates, so a pattern never reaches other
		// subjects.
		for(final Permission<URI> aCandidatePermission : mSystemSecurityManager.permissionsOf(theSubject)) {
			final PermissionObject<URI> aCandidateObject = aCandidatePermission.object();
			final ActionType aCandidateAction = aCandidatePermission.action();
			// Each branch matches one combination of the three flags; the all-false case never
			// reaches this method, because delete sends it down the direct path. Example: action
			// READ with name "*" and a concrete type matches the subject's READ permissions on any
			// resource of that type.
			if(allActions && allGenericsTypes && allResourceNames) { // all permissions of the subject
				permissionsToBeDeleted.add(aCandidatePermission);
			} else if(allActions && allGenericsTypes && !allResourceNames) { // all permissions on resources with name theObject.name() under the subject
				if(aCandidateObject.name().equals(theObject.name())) {
					permissionsToBeDeleted.add(aCandidatePermission);
				}
			} else if(allActions && !allGenericsTypes && allResourceNames) { // all permissions on resources of theObject.type() under the subject
				if(aCandidateObject.type() == theObject.type()) {
					permissionsToBeDeleted.add(aCandidatePermission);
				}
			} else if(allActions && !allGenericsTypes && !allResourceNames) { // all permissions on theObject under the subject
				if(aCandidateObject.type() == theObject.type() && aCandidateObject.name().equals(theObject.name())) {
					permissionsToBeDeleted.add(aCandidatePermission);
				}
			} else if(!allActions && allGenericsTypes && allResourceNames) { // all permissions with action theAction under the subject
				if(aCandidateAction == theAction) {
					permissionsToBeDeleted.add(aCandidatePermission);
				}
			} else if(!allActions && allGenericsTypes && !allResourceNames) { // all permissions with action theAction on resources with name theObject.name() under the subject
				if(aCandidateAction == theAction && aCandidateObject.name().equals(theObject.name())) {
					permissionsToBeDeleted.add(aCandidatePermission);
				}
			} else if(!allActions && !allGenericsTypes && allResourceNames) { // all permissions with action theAction on resources of theObject.type() under the subject
				if(aCandidateAction == theAction && aCandidateObject.type() == theObject.type()) {
					permissionsToBeDeleted.add(aCandidatePermission);
				}
			}
		}
		// check whether the calling user has the necessary permission to delete all these calculated permissions
		for(final Permission<URI> aPermissionToBeDeleted : permissionsToBeDeleted) {
			final PermissionObject<URI> aPermissionToBeDeletedObject = aPermissionToBeDeleted.object();
			SecurityUtils.checkPermission(ActionType.REVOKE, aPermissionToBeDeletedObject);
			SecurityUtils.checkPermission(aPermissionToBeDeleted.action(), aPermissionToBeDeletedObject);
		}
		// delete the selected permissions
		for(final Permission<URI> aPermissionToBeDeleted : permissionsToBeDeleted) {
			// Deletion goes to the delegate directly, since the checks were already passed for
			// each permission above.
			mSystemSecurityManager.delete(aPermissionToBeDeleted);
		}
	}

	private boolean isOnlyEnabledSuperUser(final User<URI> theUser) throws ResourceNotFoundException, DrasatorAuthorizationException, PersistenceManagerException, DrasatorSecurityException {
		// A null user is rejected at once rather than being passed to the delegate.
		Preconditions.checkNotNull(theUser);

		// A regular user can never be the last superuser, so the scan below is skipped.
		if(!mSystemSecurityManager.isSuperUser(theUser)) {
			return false;
		}

		final Collection<User<URI>> superusers = Sets.newHashSet();
		for(final User<URI> aUser: ImmutableList.copyOf(Iterables.filter(mSystemSecurityManager.users(), Predicates.not(Predicates.equalTo(mResourceFactory.wildcardUser()))))) {
			// A superuser counts only if enabled and holding a non-empty encrypted password, so
			// one who cannot log in does not keep the system reachable. Example: superusers A and
			// B both enabled, but B has no password, leaves only A.
			if(mSystemSecurityManager.isSuperUser(aUser) && mSystemSecurityManager.isUserEnabled(aUser) && !Strings.isNullOrEmpty(mSystemSecurityManager.encryptedPassword(aUser))) {
				superusers.add(aUser);
			}
		}

		// True only when exactly one usable superuser remains and it is this user; in the example
		// above A is protected and B is not.
		return superusers.size() == 1 && superusers.contains(theUser);
	}
}
