/*
 * Exposes user, role, role-assignment and permission administration by string names: names become
 * resource objects through mResourceFactory, the caller's rights and the license limits are
 * checked, and the stored change or lookup is then handed to mSystemSecurityManager. Public
 * methods build their User, Role or PermissionResource first, call a private helper that performs
 * the checks, and map SecurityManagerException and unexpected Drasator failures to
 * DrasatorAuthorizationException. Permissions cross this boundary as Permission values. Their
 * multi-part resource names are joined with a backslash on the way in and split again on the way
 * out. Grant and revoke paths check every affected permission before the one delegated add or
 * delete, and the last enabled superuser is guarded against deletion and disabling.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.ServerUserManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DrasatorSecurityManagerImpl implements DrasatorSecurityManager, ServerUserManager, SecurityConstants, Refreshable {
	/**
	 * Builds the User, Role, RoleAssignment, permission and resource objects from names, and
	 * supplies the wildcard user and role that the listings filter out and that the creation
	 * checks target.
	 */
	private final SecurityResourceFactory mResourceFactory;
	/**
	 * Receives each stored change and lookup after this class's checks have run; it is handed
	 * objects built by mResourceFactory, not raw names.
	 */
	private final SystemSecurityManager mSystemSecurityManager;
	/**
	 * License switches and counts consulted before users or roles are added or deleted; a roles
	 * limit of Integer.MAX_VALUE skips the role count check.
	 */
	private final SecurityLimit mLicenseLimit;

	/**
	 * Inverse of encodePermissionName: db\t1 splits into [db, t1], empty parts such as one after a
	 * trailing backslash are dropped, and each part is trimmed.
	 */
	private static final Splitter SPLITTER = Splitter.on('\\').omitEmptyStrings().trimResults();

	@Inject
	@VisibleForTesting
	public DrasatorSecurityManagerImpl(SecurityLimit theLicenseLimit,
									  SystemSecurityManager theNonSecuredSecurityManager,
									  SecurityResourceFactory theResourceFactory) {
		mLicenseLimit = theLicenseLimit;
		mResourceFactory = theResourceFactory;
		mSystemSecurityManager = theNonSecuredSecurityManager;
	}

	@Override
	public void refresh() throws SecurityManagerException {
		// Reloads only when the system manager is itself Refreshable; otherwise the call does
		// nothing.
		if (mSystemSecurityManager instanceof Refreshable) {
			((Refreshable) mSystemSecurityManager).refresh();
		}
	}

	@Override
	public void addRolePerm(Permission thePermission) throws DrasatorSecurityException {
		try {
			// rolePerm forces the subject type to ROLE, so a Permission built with another subject
			// type is stored as a role permission over the same subject name.
			add(createPermissionResource(rolePerm(thePermission)));
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	private Permission rolePerm(Permission thePermission) {
		// Returns the argument unchanged when it is already a role permission; otherwise it
		// rebuilds it, keeping subject name, action, resource type and names.
		return thePermission.getSubjectType() == CoreResourceType.ROLE
						? thePermission
						: Permissions.create(thePermission.getSubject(), thePermission.getActionType(), CoreResourceType.ROLE,
											 thePermission.getResourceType(), thePermission.getResourceNames());
	}

	private Permission userPerm(Permission thePermission) {
		// Same as rolePerm, forcing the subject type to USER.
		return thePermission.getSubjectType() == CoreResourceType.USER
						? thePermission
						: Permissions.create(thePermission.getSubject(), thePermission.getActionType(), CoreResourceType.USER,
											 thePermission.getResourceType(), thePermission.getResourceNames());
	}

	@Override
	public void deleteRolePerm(Permission thePermission) throws DrasatorSecurityException {
		try {
			// Deletion goes through wildcard expansion in deletePermission, so action ALL or
			// resource name * can remove several stored entries at once.
			deletePermission(rolePerm(thePermission));
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void addUserPerm(final Permission thePermission) throws DrasatorSecurityException {
		try {
			add(createPermissionResource(userPerm(thePermission)));
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void addPermissions(Stream<Permission> thePermissions) throws DrasatorSecurityException {
		try {
			// The stream is lazy: each Permission is converted, with its name parts validated,
			// only when add collects the list, and that happens before anything is stored, so one
			// invalid entry stops the whole batch.
			add(thePermissions.map(this::createPermissionResource));
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void deleteUserPerm(final Permission thePermission) throws DrasatorSecurityException {
		try {
			deletePermission(userPerm(thePermission));
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public Collection<Permission> getUserPerms(final String theUsername) throws DrasatorSecurityException {
		try {
			// createUser may throw IllegalArgumentException for a name it cannot use; the catch
			// below turns that into an empty result instead of an error.
			User aUser = mResourceFactory.createUser(theUsername);
			// isSuperUser is asked of mSystemSecurityManager directly; permissionsOf has already
			// required READ on this user.
			return transform(permissionsOf(aUser), theUsername, mSystemSecurityManager.isSuperUser(aUser));
		}
		catch (IllegalArgumentException e) {
			// we cannot make a valid user resource out of it, so it cannot be a user
			return ImmutableSet.of();
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
		catch (DrasatorSecurityException e) {
			// Authorization and not-found failures keep their type; any other
			// DrasatorSecurityException is wrapped as an authorization failure.
			Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			throw new DrasatorAuthorizationException(e);
		}
	}

	/**
	 * Reports every stored permission under theName, whatever subject name the entry carries, with
	 * the subject type taken from the subject's class and the resource name split back into parts.
	 * For a superuser one extra entry is added (ALL actions, USER subject, ALL types, resource *);
	 * the set drops duplicates.
	 */
	private Collection<Permission> transform(final Collection<PermissionResource> thePermissions,
											 final String theName,
											 final boolean theAddSuperUserPerm) {
		final ImmutableSet.Builder<Permission> aResult = ImmutableSet.builder();
		for (PermissionResource aPerm : thePermissions) {
			aResult.add(Permissions.create(theName,
										   aPerm.action(),
										   typeOf(aPerm.subject()),
										   aPerm.object().type(),
										   decodePermissionName(aPerm.object().name())));
		}
		if (theAddSuperUserPerm) {
			aResult.add(Permissions.create(theName, ActionType.ALL, CoreResourceType.USER, CoreResourceType.ALL, "*"));
		}
		return aResult.build();
	}


	private CoreResourceType typeOf(PermissionSubject theSubject) {
		// Only User and Role subjects can be reported; any other subject throws
		// IllegalArgumentException.
		if (theSubject instanceof User) {
			return CoreResourceType.USER;
		}
		else if (theSubject instanceof Role) {
			return CoreResourceType.ROLE;
		}
		else {
			throw new IllegalArgumentException("Unexpected type of a permission subject: " + theSubject.type());
		}
	}

	@Override
	public Collection<Permission> getEffectiveUserPerms(final String theUsername) throws ResourceNotFoundException, DrasatorAuthorizationException {
		try {
			User aUser = mResourceFactory.createUser(theUsername);
			// effectiveUserPermissions requires READ on the user; entries whose subject is a Role
			// are reported with type ROLE but still under the user's name.
			return transform(effectiveUserPermissions(aUser), theUsername, mSystemSecurityManager.isSuperUser(aUser));
		}
		catch (IllegalArgumentException e) {
			// we cannot make a valid user resource out of it, so it cannot be a user
			return ImmutableSet.of();
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
		catch (DrasatorSecurityException e) {
			Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public Collection<Permission> getRolePerms(final String theRoleName) throws DrasatorSecurityException {
		try {
			// permissionsOf shows a role's permissions without further rights if the caller holds
			// that role, and otherwise requires a superuser.
			Role aRole = mResourceFactory.createRole(theRoleName);
			// false: the extra superuser entry applies only to users.
			return transform(permissionsOf(aRole), theRoleName, false);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
		catch (IllegalArgumentException e) {
			// we cannot make a valid role out of it , so it cannot be a role
			return ImmutableSet.of();
		}
	}

	@Override
	public void addRole(final String theRoleName)
		throws ResourceExistsException, DrasatorAuthorizationException {
		try {
			// The name is validated before any resource is built or any license limit is read.
			SecurityConstants.Names.assertValidRoleName(theRoleName);
			Role theRole = mResourceFactory.createRole(theRoleName);
			add(theRole);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
		catch (DrasatorException e) {
			// Existing-role and authorization failures pass through. Other Drasator failures are
			// wrapped as authorization failures.
			Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
			Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void deleteRole(final String theRoleName, final boolean isForce)
		throws ResourceNotFoundException, ResourceInUseException, DrasatorAuthorizationException {
		// The role is built outside the try, so whatever createRole throws for a bad name reaches
		// the caller unwrapped.
		Role theRole = mResourceFactory.createRole(theRoleName);
		try {
			// isForce is passed unchanged to the system manager; the license and DELETE checks in
			// delete(Role, boolean) run first.
			delete(theRole, isForce);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
		catch (DrasatorException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, ResourceInUseException.class);
			Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public Collection<String> getAllRoles() throws DrasatorSecurityException {
		try {
			// roles() already limits the result to what the caller may see and leaves out the
			// wildcard role.
			ImmutableCollection<Role> aRoles = roles();
			final ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
			for (Role aRole : aRoles) {
				aBuilder.add(aRole.name());
			}
			return aBuilder.build();
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public Collection<String> getUsersWithRole(final String theRoleName) throws DrasatorSecurityException {
		// roleAssignments(Role) requires a superuser, so only superusers can list a role's
		// members.
		Role theRole = mResourceFactory.createRole(theRoleName);
		try {
			final ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
			for (RoleAssignment aRoleAssignment : roleAssignments(theRole)) {
				aBuilder.add(aRoleAssignment.user().name());
			}
			return aBuilder.build();
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword)
		throws ResourceExistsException, DrasatorAuthorizationException, ResourceNotFoundException, IllegalPasswordException,
		OperationNotSupportedException {
		SecurityConstants.Names.assertValidUserName(theUsername);
		// Built before the try, so a factory failure is not wrapped as an authorization failure.
		User aUser = mResourceFactory.createUser(theUsername, true, theSuperuser);
		try {
			// Checks license and CREATE rights, stores the user, and then gives the caller owner
			// permissions on it.
			add(aUser, thePassword);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
		catch (DrasatorException e) {
			// The declared exception types pass through unchanged. Any other Drasator failure is
			// wrapped as an authorization failure.
			Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
			Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
			Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
			throw new DrasatorAuthorizationException(e);
		}
	}

	/**
	 * As {@link #addUser(String, boolean, char[])}, with the password's data made (and checked against the password
	 * policy) by {@link PasswordPolicyEnforcer#getPasswordMetadata}.
	 */
	@Override
	public void addUser(final String theUsername, final boolean theSuperuser, final PasswordData thePassword) {
		SecurityConstants.Names.assertValidUserName(theUsername);
		User aUser = mResourceFactory.createUser(theUsername, true, theSuperuser);
		try {
			// Same order as add(User, char[]): checks, then storing, then owner permissions for
			// the caller; only the password form differs.
			assertUserAddAllowed(aUser);
			mSystemSecurityManager.add(aUser, thePassword);
			addOwnerPermissions(aUser);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void changeUserPassword(final String theUsername, final PasswordData thePassword) {
		User aUser = mResourceFactory.createUser(theUsername);
		try {
			// A user changing their own password needs READ on themselves; changing anyone else's
			// needs WRITE on that user.
			assertPasswordChangeAllowed(aUser);
			mSystemSecurityManager.setPassword(aUser, thePassword);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void deleteUser(final String theUsername)
		throws ResourceNotFoundException, DrasatorAuthorizationException, OperationNotSupportedException {
		User theUser = mResourceFactory.createUser(theUsername);
		try {
			// Refused when the license forbids user editing, when DELETE on the user is missing,
			// or when the user is the only enabled superuser with a password.
			delete(theUser);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
		catch (DrasatorException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
			Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public Collection<String> getAllUsers() throws DrasatorSecurityException {
		try {
			// For a non-superuser, users() holds the caller plus only the users the caller holds a
			// permission over.
			ImmutableCollection<User> aUsers = users();
			final ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
			for (final User aUser : aUsers) {
				aBuilder.add(aUser.name());
			}
			return aBuilder.build();
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorSecurityException {
		User theUser = mResourceFactory.createUser(theUsername);
		try {
			// Same rights rule as changeUserPassword: READ on oneself, WRITE on others.
			setPassword(theUser, theNewPassword);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public Collection<String> getUserRoles(final String theUsername) throws DrasatorSecurityException {
		User aUser = mResourceFactory.createUser(theUsername);
		try {
			final ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
			// roleAssignments(User) requires READ on that user.
			for (RoleAssignment aRoleAssignment : roleAssignments(aUser)) {
				aBuilder.add(aRoleAssignment.role().name());
			}
			return aBuilder.build();
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void setUserRoles(final String theUsername, final Collection<String> theRoles) throws DrasatorSecurityException {
		try {
			final User theUser = mResourceFactory.createUser(theUsername);
			// A set, so a role named more than once in theRoles counts once.
			final Set<Role> aRoles = Sets.newHashSet();
			for (final String aRole : theRoles) {
				aRoles.add(mResourceFactory.createRole(aRole));
			}
			// first get the existing roles assigned to the user
			final Set<Role> aExistingRoles = Sets.newHashSet();
			// Read straight from the system manager, without the READ check applied by the private
			// roleAssignments(User).
			for (final RoleAssignment aRoleAssignment : mSystemSecurityManager.roleAssignments(theUser)) {
				aExistingRoles.add(aRoleAssignment.role());
			}
			// Now determine which roles need to be removed and which need to be added
			Set<Role> rolesToAdd = Sets.newHashSet(aRoles);
			rolesToAdd.removeAll(aExistingRoles);
			for (final Role aAddedRole : rolesToAdd) {
				// Every check for every changed role runs before the loops below, so a failing
				// check stops the method before any assignment changes.
				ShiroUtils.require(ActionType.GRANT, aAddedRole);
				// Also, make sure the current user has all permissions this role has. Otherwise the current user could
				// escalate his own privileges by assigning himself more powerful roles.
				for(PermissionResource aPermission : mSystemSecurityManager.permissionsOf(aAddedRole)) {
					ShiroUtils.require(aPermission.action(), aPermission.object());
				}
			}
			final Set<Role> aRemovedRoles = Sets.newHashSet(aExistingRoles);
			aRemovedRoles.removeAll(aRoles);
			for (final Role aRemovedRole : aRemovedRoles) {
				ShiroUtils.require(ActionType.REVOKE, aRemovedRole);
				// Also, make sure the current user has all permissions this role has.
				for(PermissionResource aPermission : mSystemSecurityManager.permissionsOf(aRemovedRole)) {
					ShiroUtils.require(aPermission.action(), aPermission.object());
				}
			}
			// All restrictions have been checked at this point. Now do the actual work of removing roles and adding roles
			for (final Role aAddedRole : rolesToAdd) {
				mSystemSecurityManager.add(mResourceFactory.createRoleAssignment(theUser, aAddedRole));
			}
			for (final Role aRemovedRole : aRemovedRoles) {
				mSystemSecurityManager.delete(mResourceFactory.createRoleAssignment(theUser, aRemovedRole));
			}
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void addUserRole(final String theUsername, final String theRoleName) throws DrasatorSecurityException {
		// All three objects are built outside the try, so factory failures for bad names are not
		// wrapped.
		User theUser = mResourceFactory.createUser(theUsername);
		Role theRole = mResourceFactory.createRole(theRoleName);
		RoleAssignment theRoleAssignment = mResourceFactory.createRoleAssignment(theUser, theRole);
		try {
			// add(RoleAssignment) requires GRANT on the role and each permission the role carries,
			// so the caller cannot pass on rights it lacks.
			add(theRoleAssignment);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void deleteUserRole(final String theUsername, final String theRoleName) throws DrasatorSecurityException {
		User theUser = mResourceFactory.createUser(theUsername);
		Role theRole = mResourceFactory.createRole(theRoleName);
		RoleAssignment theRoleAssignment = mResourceFactory.createRoleAssignment(theUser, theRole);
		try {
			// Mirror of add: REVOKE on the role plus each permission the role carries.
			delete(theRoleAssignment);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public boolean isSuperUser(final String theUsername) throws DrasatorSecurityException {
		User theUser = mResourceFactory.createUser(theUsername);
		try {
			// The private overload requires READ on the user before asking the system manager.
			return isSuperUser(theUser);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public boolean isUserEnabled(final String theUsername) throws DrasatorSecurityException {
		User theUser = mResourceFactory.createUser(theUsername);
		try {
			return isUserEnabled(theUser);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	@Override
	public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException {
		User theUser = mResourceFactory.createUser(theUsername);
		try {
			// The private overload requires a superuser and refuses to disable the last enabled
			// superuser.
			setUserEnabled(theUser, theEnabled);
		}
		catch (SecurityManagerException e) {
			throw new DrasatorAuthorizationException(e);
		}
	}

	private PermissionResource createPermissionResource(Permission thePermission) {
		final PermissionSubject theSubject;
		// Subject type ALL maps to PermissionSubject.WILDCARD instead of a named user or role.
		switch (thePermission.getSubjectType()) {
			case USER:
				theSubject = mResourceFactory.createUser(thePermission.getSubject());
				break;
			case ROLE:
				theSubject = mResourceFactory.createRole(thePermission.getSubject());
				break;
			case ALL:
				theSubject = PermissionSubject.WILDCARD;
				break;
			default:
				throw new IllegalArgumentException("Unexpected security subject type: " + thePermission.getSubjectType());
		}
		// Each part is checked on its own before the parts are joined into one name; the first bad
		// part throws ResourceInvalidNameException.
		for (String aName : thePermission.getResourceNames()) {
			if (!RESOURCE_NAME_PATTERN.matcher(aName).matches()) {
				throw new ResourceInvalidNameException("Invalid resource name: " + aName);
			}
		}
		final PermissionObject theObject;
		try {
			// Parts are joined with backslashes, so [db, t1] becomes db\t1; an
			// IllegalArgumentException from the factory is reported as
			// ResourceInvalidTypeException.
			theObject = mResourceFactory.createResource(thePermission.getResourceType(), encodePermissionName(thePermission.getResourceNames()));
		}
		catch (IllegalArgumentException e) {
			throw new ResourceInvalidTypeException(e.getMessage(), e);
		}
		return mResourceFactory.createPermission(theSubject, thePermission.getActionType(), theObject);
	}

	/**
	 * A valid name of a resource (or of one part of a multi-part resource)
	 */
	private static final Pattern RESOURCE_NAME_PATTERN = Pattern.compile(RESOURCE_NAME_REGEX_STR);

	/**
	 * Encodes the name of the resource which has potentially multiple name components. If the name is a single component,
	 * that component is not changed.
	 * If it has multiple components then they are joined with backslash {@code \}.
	 *
	 * @param theNames the components of the resource name
	 * @return the representation of the resource name
	 */
	private static String encodePermissionName(List<String> theNames) {
		return Joiner.on('\\').join(theNames);
	}

	private static List<String> decodePermissionName(String theName) {
		return SPLITTER.splitToList(theName);
	}

	private void add(final User theUser, final char[] thePassword) throws SecurityManagerException, DrasatorSecurityException {
		// Order matters: license and rights checks come before storing, and owner permissions are
		// added only once the user is stored.
		assertUserAddAllowed(theUser);
		mSystemSecurityManager.add(theUser, thePassword);
		addOwnerPermissions(theUser);
	}

	private void assertUserAddAllowed(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		if (!mLicenseLimit.isUsersEditable()) {
			throw new DrasatorSecurityException(new DrasatorLicenseException("Adding new users is not allowed by the license"));
		}
		final int aUsersLimit = mLicenseLimit.getUsersLimit();
		// Only a count above the limit throws: with a limit of 5, five stored users pass and six
		// are refused.
		if (aUsersLimit < mSystemSecurityManager.users().size()) {
			throw new DrasatorSecurityException(new DrasatorLicenseException("Number of users exceeds the limit allowed by the license: " + aUsersLimit));
		}
		// creating a user requires CREATE permission on the wildcard user
		ShiroUtils.require(ActionType.CREATE, mResourceFactory.wildcardUser());
		// a superuser is made only by a superuser, as setSuperuser requires
		if (theUser.isSuperUser()) {
			ShiroUtils.requireSuperuser();
		}
	}

	private void add(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
		// The caller must be able to GRANT the role and must itself hold each permission the role
		// carries.
		ShiroUtils.require(ActionType.GRANT, theRoleAssignment.role());
		for(PermissionResource aPermission : mSystemSecurityManager.permissionsOf(theRoleAssignment.role())) {
			ShiroUtils.require(aPermission.action(), aPermission.object());
		}
		mSystemSecurityManager.add(theRoleAssignment);
	}

	private Stream<PermissionResource> expandActionTypes(PermissionResource thePermissionResource) {
		// Replaces one ALL permission by one permission for each other action type, keeping
		// subject and object, so the result holds no ALL entry.
		return Stream.of(ActionType.values())
			         .filter(t -> t != ActionType.ALL)
			         .map(t -> mResourceFactory.createPermission(thePermissionResource.subject(), t, thePermissionResource.object()));
	}

	private void add(final PermissionResource thePermission) throws DrasatorSecurityException, SecurityManagerException {
		add(Stream.of(thePermission));
	}

	private void add(final Stream<PermissionResource> thePermissions) throws DrasatorSecurityException, SecurityManagerException {
		final List<PermissionResource> aResources = thePermissions
			.flatMap(p -> p.action() == ActionType.ALL ? expandActionTypes(p) : Stream.of(p))
			.peek(p -> {
				ShiroUtils.require(ActionType.GRANT, p.object());
				ShiroUtils.require(p.action(), p.object());
			})
			.collect(Collectors.toList());

		mSystemSecurityManager.add(aResources);
	}

	@Override
	public void deletePermission(final Permission thePermission) throws DrasatorSecurityException, SecurityManagerException {
		// Deletion requires only REVOKE on each matched object, whereas add requires both GRANT
		// and the action.
		final PermissionResource aPermissionResource = createPermissionResource(thePermission);
		final Stream<PermissionResource> aCandidates = expandWildcards(aPermissionResource);
		final List<PermissionResource> aToDelete = aCandidates
			.peek(r -> {
				final PermissionObject aPermissionToBeDeletedObject = r.object();
				ShiroUtils.require(ActionType.REVOKE, aPermissionToBeDeletedObject);
			})
			.collect(Collectors.toList());

		// All candidates were checked during collect, before this one delete call.
		mSystemSecurityManager.delete(aToDelete);
	}

	private Stream<PermissionResource> expandWildcards(PermissionResource thePerm) throws SecurityManagerException {

		// Subject * matches case-insensitively, resource name * only exactly; the subject type is
		// not inspected.
		final boolean allSubjects = thePerm.subject().name().equalsIgnoreCase("*");
		final boolean allActions = (thePerm.action() == ActionType.ALL);
		final boolean allGenericsTypes = thePerm.object().type() == CoreResourceType.ALL;
		final boolean allResourceNames = thePerm.object().name().equals("*");
		// At least one of subject and resource name must be concrete, so no single call removes
		// everything from everyone.
		Preconditions.checkArgument(!allSubjects || !allResourceNames, "Both subject and resource name can't simultaneously be wildcards");

		// With no wildcard at all, the permission is deleted as given, without reading stored
		// permissions.
		if (!allSubjects && !allActions && !allGenericsTypes && !allResourceNames) {
			return Stream.of(thePerm);
		}

		final PermissionSubject aSubject = thePerm.subject();
		final PermissionObject aObject = thePerm.object();
		final ActionType aAction = thePerm.action();

		final Stream<PermissionResource> aCandidates;

		// With a concrete subject the candidates are that subject's permissions; otherwise a name
		// ending in a backslash scans all stored permissions by prefix, and any other name uses
		// the permissions over the object.
		if (!allSubjects) {
			// if we have a concrete subject then we can use a more efficient way to get the permissions
			aCandidates = mSystemSecurityManager.permissionsOf(aSubject).stream();
		} else if (aObject.name().charAt(aObject.name().length() - 1) == '\\') {
			// For db\ the prefix is db: candidates are permissions over db itself or over a name
			// starting with db\, such as db\t1, but not dbx; the type must also match unless it is
			// ALL.
			String aPrefix = aObject.name().substring(0, aObject.name().length() - 1);
			aCandidates = Streams.stream(mSystemSecurityManager.permissions())
					.filter(p -> (p.object().name().equals(aPrefix) || p.object().name().startsWith(aObject.name())) &&
								 (aObject.type() == CoreResourceType.ALL || aObject.type() == p.object().type()));
		}
		else {
			aCandidates = mSystemSecurityManager.permissionsOver(aObject).stream();
		}

		// When action and type are both wildcards and subject or name is too, the candidate source
		// is returned unfiltered.
		if (allActions && allGenericsTypes && (allResourceNames || allSubjects)) {
			return aCandidates;
		}

		// Otherwise each candidate must match every concrete field: subject name, action, object
		// type and exact object name.
		return aCandidates.filter(p -> {
			if (!allSubjects) {
				if (!p.subject().name().equals(aSubject.name())) {
					return false;
				}
			}
			if (!allActions) {
				if (p.action() != aAction)
					return false;
			}
			if (!allGenericsTypes) {
				if (p.object().type() != aObject.type())
					return false;
			}
			if (!allResourceNames) {
				return p.object().name().equals(aObject.name());
			}
			else {
				return true;
			}
		});
	}

	private void add(final Role theRole) throws SecurityManagerException, DrasatorSecurityException {
		// License switch first, then the count check and only then the CREATE right.
		if (!mLicenseLimit.isRolesEditable()) {
			throw new DrasatorSecurityException(new DrasatorLicenseException("Adding new roles is not allowed by the license"));
		}

		final int mRolesLimit = mLicenseLimit.getRolesLimit();
		// Worked example: a limit of 5 with six stored roles gives 5 <= 5 and is refused; with
		// five stored roles 5 <= 4 is false and the role is added.
		if (mRolesLimit != Integer.MAX_VALUE && mRolesLimit <= mSystemSecurityManager.roles().size() - 1) {
			throw new DrasatorSecurityException(new DrasatorLicenseException("Number of roles exceeds the limit allowed by the license: " + mRolesLimit));
		}

		// CREATE on the wildcard role is the right to create a role.
		ShiroUtils.require(ActionType.CREATE, mResourceFactory.wildcardRole());
		mSystemSecurityManager.add(theRole);
		// After storing, the caller receives owner permissions on the new role.
		addOwnerPermissions(theRole);
	}

	/**
	 * The creator gets DELETE, WRITE, READ, GRANT and REVOKE, but not CREATE, on the new user or
	 * role.
	 */
	private void addOwnerPermissions(final PermissionObject theNewResource) throws SecurityManagerException, DrasatorSecurityException {
		// grant owner permissions for the new resource
		addPermissionsToAuthenticatedUser(Arrays.asList(ActionType.DELETE, ActionType.WRITE, ActionType.READ, ActionType.GRANT, ActionType.REVOKE), theNewResource);
	}

	private void addPermissionsToAuthenticatedUser(final List<ActionType> theActions,
																				 final PermissionObject thePermissionObject) throws SecurityManagerException, DrasatorSecurityException {
		try {
			final User subjectUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());
			// These permissions go straight to the system manager, without the GRANT checks
			// add(Stream) performs; Lists.transform builds each permission as the list is read.
			mSystemSecurityManager.add(Lists.transform(theActions, action -> mResourceFactory.createPermission(subjectUser, action, thePermissionObject)));
		}
		catch (DrasatorAuthorizationException | ResourceExistsException | ResourceNotFoundException e) {
			// These failures are not expected here and become an AssertionError instead of a
			// declared exception.
			throw new AssertionError(e);
		}
	}

	private ImmutableCollection<PermissionResource> permissionsOf(PermissionSubject theSubject) throws SecurityManagerException, DrasatorSecurityException {
		// if the subject is a role, we allow to see its permissions if the current user has that role. Otherwise, requires superuser privileges.
		final User aCurrentUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());
		if (theSubject.type() == CoreResourceType.ROLE) {
			// A role the caller holds is visible without further rights; any other role needs a
			// superuser.
			if (!mSystemSecurityManager.roleAssignmentExists(mResourceFactory.createRoleAssignment(aCurrentUser, (Role)theSubject))) {
				ShiroUtils.requireSuperuser();
			}
		}
		else {
			// A user's permissions need READ on that user.
			ShiroUtils.require(ActionType.READ, theSubject);
		}
		return mSystemSecurityManager.permissionsOf(theSubject);
	}

	private ImmutableCollection<Role> roles() throws SecurityManagerException, DrasatorSecurityException {
		ImmutableCollection<Role> result;
		try {
			ShiroUtils.requireSuperuser(); // A superuser sees everything.
			result = mSystemSecurityManager.roles();
		}
		catch (DrasatorAuthorizationException e) {
			// If not superuser, then find the roles the current user has been assigned.
			final User subjectUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());
			final ImmutableSet.Builder<Role> builder = ImmutableSet.builder();
			try {
				for (RoleAssignment aRoleAssignment : mSystemSecurityManager.roleAssignments(subjectUser)) {
					builder.add(aRoleAssignment.role());
				}
				// We now have all roles that could be seen because the current user was directly given that role. But we need
				// to inspect what permissions the subjectUser has, and if any of those permissions are over roles, then we also
				// need to return those.
				// For example, a user 'foo' may have GRANT on role 'bar', even though 'foo' is not in that role. In this case,
				// we must make sure that the role 'bar' still shows up when checking for roles of 'foo', because we need to
				// allow someone to remove the grant on role 'bar' - but this is not possible if that role is invisible.
				// Plus, it makes sense to return all roles that the subjectUser has permissions over anyway.
				for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(subjectUser)) {
					if (aPermission.object().type() == CoreResourceType.ROLE) {
						// The cast relies on ROLE-typed objects being Role instances; the set
						// keeps a role that is both assigned and covered by a permission only
						// once.
						builder.add((Role)aPermission.object());
					}
				}
				result = builder.build();
			}
			catch (ResourceNotFoundException e1) {
				// This shouldn't happen: the authenticated user is expected to exist.
				throw new IllegalStateException(e1);
			}
		}
		// We always exclude wildcard role from the returned collection. It is not useful to consumers of this method anyway,
		// and clients would not know how to interpret/display this role object anyway.
		return ImmutableList.copyOf(Iterables.filter(result, Predicates.not(Predicates.equalTo(mResourceFactory.wildcardRole()))));
	}

	private ImmutableCollection<PermissionResource> effectiveUserPermissions(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		// Effective permissions need READ on the user.
		ShiroUtils.require(ActionType.READ, theUser);
		return mSystemSecurityManager.effectiveUserPermissions(theUser);
	}

	private void delete(final Role theRole, final boolean force) throws SecurityManagerException, DrasatorSecurityException {
		// Role deletion checks only that the license allows role editing, not a count.
		if (!mLicenseLimit.isRolesEditable()) {
			throw new DrasatorSecurityException(new DrasatorLicenseException("Deleting roles not allowed by the license"));
		}

		ShiroUtils.require(ActionType.DELETE, theRole);
		mSystemSecurityManager.delete(theRole, force);
	}

	private ImmutableCollection<RoleAssignment> roleAssignments(Role theRole) throws SecurityManagerException, DrasatorSecurityException {
		ShiroUtils.requireSuperuser();
		return mSystemSecurityManager.roleAssignments(theRole);
	}

	private ImmutableCollection<RoleAssignment> roleAssignments(User theUser) throws SecurityManagerException, DrasatorSecurityException {
		ShiroUtils.require(ActionType.READ, theUser);
		return mSystemSecurityManager.roleAssignments(theUser);
	}

	private void setSuperuser(User theUser, boolean theSuperuser) throws SecurityManagerException, DrasatorSecurityException {
		ShiroUtils.requireSuperuser();
		if (!theSuperuser && isOnlyEnabledSuperUser(theUser)) {
			throw new OperationNotSupportedException("The last super user cannot be converted into a regular user.");
		}
		mSystemSecurityManager.setSuperuser(theUser, theSuperuser);
	}

	/**
	 * True only when theUser is a superuser and the sole member of the set of enabled superusers
	 * with a non-empty encrypted password, the wildcard user excluded. Example: enabled superusers
	 * A and B, with B having no password, give {A}, so the result is true for A and false for B.
	 */
	private boolean isOnlyEnabledSuperUser(User theUser) throws SecurityManagerException, DrasatorSecurityException {
		Preconditions.checkNotNull(theUser);
		// A non-superuser returns early, without scanning all users.
		if (!mSystemSecurityManager.isSuperUser(theUser)) {
			return false;
		}
		final Collection<User> superusers = Sets.newHashSet();
		for (final User aUser : ImmutableList.copyOf(Iterables.filter(mSystemSecurityManager.users(), Predicates.not(Predicates.equalTo(mResourceFactory.wildcardUser()))))) {
			if (mSystemSecurityManager.isSuperUser(aUser) && mSystemSecurityManager.isUserEnabled(aUser) && !Strings.isNullOrEmpty(mSystemSecurityManager.encryptedPassword(aUser))) {
				superusers.add(aUser);
			}
		}
		return superusers.size() == 1 && superusers.contains(theUser);
	}

	private void delete(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
		ShiroUtils.require(ActionType.REVOKE, theRoleAssignment.role());
		for(PermissionResource aPermission : mSystemSecurityManager.permissionsOf(theRoleAssignment.role())) {
			ShiroUtils.require(aPermission.action(), aPermission.object());
		}
		mSystemSecurityManager.delete(theRoleAssignment);
	}

	private void delete(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		// License check first, then the DELETE right, then the last-superuser guard.
		if (!mLicenseLimit.isUsersEditable()) {
			throw new DrasatorSecurityException(new DrasatorLicenseException("Deleting users not allowed by the license"));
		}
		ShiroUtils.require(ActionType.DELETE, theUser);
		// Runs after the DELETE check, so a caller lacking DELETE gets the authorization failure
		// first.
		if (isOnlyEnabledSuperUser(theUser)) {
			throw new OperationNotSupportedException("The last super user cannot be deleted");
		}
		mSystemSecurityManager.delete(theUser);
	}

	private ImmutableCollection<User> users() throws SecurityManagerException, DrasatorSecurityException {
		ImmutableCollection<User> result;
		try {
			ShiroUtils.requireSuperuser(); // A superuser sees everything.
			result = mSystemSecurityManager.users();
		}
		catch (DrasatorAuthorizationException e) {
			// If not superuser, then find the users the current user has permissions over, or the current user itself.
			final User subjectUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());
			final ImmutableSet.Builder<User> builder = ImmutableSet.builder();
			builder.add(subjectUser); // always allow to see your own user.
			for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(subjectUser)) {
				if (aPermission.object().type() == CoreResourceType.USER) {
					// The cast relies on USER-typed objects being User instances; the set keeps
					// the caller only once even if it also holds a permission over itself.
					builder.add((User)aPermission.object());
				}
			}
			result = builder.build();
		}
		// We always exclude wildcard user from the returned collection. It is not useful to consumers of this method, and
		// clients would not know how to interpret/display this user object.
		return ImmutableList.copyOf(Iterables.filter(result, Predicates.not(Predicates.equalTo(mResourceFactory.wildcardUser()))));
	}

	private void setPassword(User theUser, char[] theNewPassword) throws SecurityManagerException, DrasatorSecurityException {
		assertPasswordChangeAllowed(theUser);
		mSystemSecurityManager.setPassword(theUser, theNewPassword);
	}

	private void assertPasswordChangeAllowed(final User theUser) throws DrasatorSecurityException {
		// The comparison with the authenticated name is case-sensitive.
		if (theUser.name().equals(ShiroUtils.getAuthenticatedUsername())) {
			ShiroUtils.require(ActionType.READ, theUser);
		}
		else {
			ShiroUtils.require(ActionType.WRITE, theUser);
		}
	}

	private boolean isSuperUser(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		ShiroUtils.require(ActionType.READ, theUser);
		return mSystemSecurityManager.isSuperUser(theUser);
	}

	private boolean isUserEnabled(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		ShiroUtils.require(ActionType.READ, theUser);
		return mSystemSecurityManager.isUserEnabled(theUser);
	}

	private void setUserEnabled(final User theUser, final boolean theEnabled) throws SecurityManagerException, DrasatorSecurityException {
		// Only a superuser can enable or disable users; enabling always passes the last-superuser
		// guard, since that guard runs only when disabling.
		ShiroUtils.requireSuperuser();
		if (!theEnabled && isOnlyEnabledSuperUser(theUser)) {
			throw new OperationNotSupportedException("The last super user cannot be disabled.");
		}
		mSystemSecurityManager.setUserEnabled(theUser, theEnabled);
	}
}
