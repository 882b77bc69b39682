/*
 * Enforces authorization and license limits on user, role, permission and role-assignment
 * management, then hands the actual change or lookup to an injected SystemSecurityManager. Each
 * public method builds resource objects through SecurityResourceFactory, then calls a private
 * helper of the same name. The helper runs ShiroUtils checks for the authenticated caller (and
 * license checks for user and role creation and deletion) before it delegates. Permissions travel
 * as Permission values outside and as PermissionResource inside. A list of resource names is
 * joined with backslashes into one object name and split apart again on the way back. Checked
 * failures are sorted: some exception types pass through unchanged and the rest are wrapped.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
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
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Wraps a SystemSecurityManager, adding license limits and ShiroUtils checks for the authenticated
 * user before each delegated call. SecurityManagerException is rethrown as
 * DrasatorAuthorizationException.
 */
public final class DrasatorSecurityManagerImpl implements DrasatorSecurityManager, SecurityConstants, Refreshable {

	/**
	 * Builds the User, Role, RoleAssignment, permission and wildcard objects that every check and
	 * delegated call works on.
	 */
	private final SecurityResourceFactory mResourceFactory;

	/**
	 * Performs all storage and lookups; every ShiroUtils check in this class runs before the
	 * matching call on this object.
	 */
	private final SystemSecurityManager mSystemSecurityManager;

	/**
	 * Gives the editable flags and the user and role counts that gate the add and delete paths for
	 * users and roles; Integer.MAX_VALUE turns the count check off.
	 */
	private final SecurityLimit mLicenseLimit;

	/**
	 * Injected with the license limit, the delegate manager and the resource factory.
	 */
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
		// When the delegate does not implement Refreshable, refresh does nothing.
		if (mSystemSecurityManager instanceof Refreshable) {
			((Refreshable) mSystemSecurityManager).refresh();
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRolePerm(Permission thePermission) throws DrasatorSecurityException {
        try {
            // The false flag makes the permission subject a Role built from the permission's
            // subject name.
            add(createPermissionResource(thePermission, false));
        } catch (SecurityManagerException e) {
            // SecurityManagerException from the delegate is wrapped; DrasatorSecurityException
            // from the checks leaves the method unchanged.
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRolePerm(Permission thePermission) throws DrasatorSecurityException {
        try {
            delete(createPermissionResource(thePermission, false));
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUserPerm(Permission thePermission) throws DrasatorSecurityException {

        try {
            // The true flag makes the subject a User; the add helper needs GRANT plus the granted
            // action on the object.
            add(createPermissionResource(thePermission, true));
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteUserPerm(Permission thePermission) throws DrasatorSecurityException {
        try {
            // A wildcard action, type or name in the permission sends the delete through the
            // wildcard matching path.
            delete(createPermissionResource(thePermission, true));
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Permission> getUserPerms(String theUsername) throws DrasatorSecurityException {
        try {
            // The user's permissions are read through permissionsOf, which needs READ on the user.
            User aUser = mResourceFactory.createUser(theUsername);

            // The superuser flag is read straight from the delegate, and it adds an ALL/ALL/"*"
            // entry to the result.
            return transform(permissionsOf(aUser), theUsername, mSystemSecurityManager.isSuperUser(aUser));
        }
        catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised anywhere in the try gives an empty set instead of
            // an error.
            return ImmutableSet.of();
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (DrasatorSecurityException e) {
            // Authorization and not-found exceptions pass through unchanged; any other
            // DrasatorSecurityException is wrapped in a DrasatorAuthorizationException.
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * Turns stored PermissionResources into Permission values for one subject name and splits each
     * object name back into its resource-name list. The ImmutableSet drops duplicate results.
     */
    private Collection<Permission> transform(Collection<PermissionResource> thePermissions, String theName, boolean theAddSuperUserPerm) {
        ImmutableSet.Builder<Permission> aResult = ImmutableSet.builder();
        for (PermissionResource aPerm : thePermissions) {
            // For example, an object name "a\b" becomes the list ["a", "b"] in the returned
            // permission.
            aResult.add(Permissions.create(theName,
                                           aPerm.action(),
                                           aPerm.object().type(),
                                           decodePermissionName(aPerm.object().name())));
        }
        if (theAddSuperUserPerm) {
            // Superusers get this synthetic entry because their power comes from the superuser
            // flag, not from stored permission rows.
            aResult.add(Permissions.create(theName, ActionType.ALL, CoreResourceType.ALL, "*"));
        }

        return aResult.build();
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Permission> getEffectiveUserPerms(String theUsername) throws ResourceNotFoundException, DrasatorAuthorizationException {
        try {
            User aUser = mResourceFactory.createUser(theUsername);

            // The delegate works out the effective permissions; this class adds only the READ
            // check on the user and the superuser entry.
            return transform(effectiveUserPermissions(aUser), theUsername, mSystemSecurityManager.isSuperUser(aUser));
        }
        catch (IllegalArgumentException e) {
            return ImmutableSet.of();
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (DrasatorSecurityException e) {
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
            throw new DrasatorAuthorizationException(e);
        }
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Permission> getRolePerms(String theRoleName) throws DrasatorSecurityException {
        try {
            Role aRole = mResourceFactory.createRole(theRoleName);

            // Roles never get the synthetic superuser entry, so the flag is false.
            return transform(permissionsOf(aRole), theRoleName, false);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (IllegalArgumentException e) {
            // Here only SecurityManagerException is translated, and a DrasatorSecurityException
            // from the checks leaves the method as it is.
            return ImmutableSet.of();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRole(String theRoleName) throws ResourceExistsException, DrasatorAuthorizationException {
        try {
            // The name is validated before any role object is built or any license check runs.
            SecurityConstants.Names.assertValidRoleName(theRoleName);

            Role theRole = mResourceFactory.createRole(theRoleName);

            // The role helper checks the license flag and count, then CREATE on the wildcard role,
            // and then grants owner permissions to the caller.
            add(theRole);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (DrasatorException e) {
            // ResourceExistsException and DrasatorAuthorizationException keep their type; other
            // DrasatorException subtypes are wrapped.
            Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            throw new DrasatorAuthorizationException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRole(String theRoleName, boolean force) throws ResourceNotFoundException, ResourceInUseException, DrasatorAuthorizationException {
        // The role is created before the try, so exceptions from the factory are not translated by
        // the catches below.
        Role theRole = mResourceFactory.createRole(theRoleName);

        try {
            // The force flag goes unchanged to the delegate; this class only adds the license and
            // DELETE checks.
            delete(theRole, force);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (DrasatorException e) {
            // Not-found, in-use and authorization exceptions surface with their own types.
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
            Throwables.propagateIfInstanceOf(e, ResourceInUseException.class);
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getAllRoles() throws DrasatorSecurityException {
        try {
            // A superuser sees every role; any other caller sees only roles assigned to them or
            // named as the object of their permissions.
            ImmutableCollection<Role> aRoles = roles();
            ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();

            for (Role aRole : aRoles) {
                // Collecting into an ImmutableSet drops repeated role names.
                aBuilder.add(aRole.name());
            }

            return aBuilder.build();
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getUsersWithRole(String theRoleName) throws DrasatorSecurityException {
        Role theRole = mResourceFactory.createRole(theRoleName);

        try {
            ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
            // Listing the holders of a role requires superuser rights.
            for (RoleAssignment aRoleAssignment : roleAssignments(theRole)) {
                aBuilder.add(aRoleAssignment.user().name());
            }

            return aBuilder.build();
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUser(String theUsername, boolean theSuperuser, char[] thePassword) throws ResourceExistsException, DrasatorAuthorizationException, ResourceNotFoundException, IllegalPasswordException, OperationNotSupportedException {
        // Validation happens before the user object is created and before any license check.
        SecurityConstants.Names.assertValidUserName(theUsername);

        User aUser = mResourceFactory.createUser(theUsername);

        try {
            // The add helper also grants the caller owner permissions on the new user, so the
            // password and superuser steps below run after those grants exist.
            add(aUser);
            try {
                // The password is set directly on the delegate, with no further ShiroUtils check,
                // because the caller has just been given owner rights on this user.
                mSystemSecurityManager.setPassword(aUser, thePassword);
            } catch (IllegalPasswordException e) {
                // delete the user if we can't set the password
                mSystemSecurityManager.delete(aUser);
                // The user is removed again with a direct delegate call (no license or permission
                // checks), then the IllegalPasswordException is rethrown.
                throw e;
            }
            if (theSuperuser) {
                // Promoting needs the caller to be a superuser; if that check fails, the user and
                // password created above remain.
                setSuperuser(aUser, theSuperuser);
            }
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (DrasatorException e) {
            // The five listed exception types reach the caller unchanged; any other
            // DrasatorException is wrapped.
            Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
            Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteUser(String theUsername) throws ResourceNotFoundException, DrasatorAuthorizationException, OperationNotSupportedException {
        User theUser = mResourceFactory.createUser(theUsername);
        try {
            // The delete helper checks the license flag, DELETE on the user and the last-superuser
            // rule, in that order.
            delete(theUser);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (DrasatorException e) {
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getAllUsers() throws DrasatorSecurityException {
        try {
            // A superuser gets every user; others get themselves plus users that are the object of
            // their permissions. The wildcard user is left out either way.
            ImmutableCollection<User> aUsers = users();
            ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();

            for (User aUser : aUsers) {
                aBuilder.add(aUser.name());
            }

            return aBuilder.build();
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changePassword(String theUsername, char[] theNewPassword) throws DrasatorSecurityException {
        User theUser = mResourceFactory.createUser(theUsername);
        try {
            // Changing one's own password needs only READ on oneself; changing another user's
            // password needs WRITE on that user.
            setPassword(theUser, theNewPassword);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getUserRoles(String theUsername) throws DrasatorSecurityException {
        User aUser = mResourceFactory.createUser(theUsername);
        try {
            ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();

            // Needs READ on the user; role names are collected into a set.
            for (RoleAssignment aRoleAssignment : roleAssignments(aUser)) {
                aBuilder.add(aRoleAssignment.role().name());
            }

            return aBuilder.build();
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserRoles(String theUsername, Collection<String> theRoles) throws DrasatorSecurityException {
        // Replaces the user's role set by a diff. Every check for additions and removals runs
        // before any change, so a failed check leaves the assignments as they were. Example:
        // requested {a,b}, existing {b,c} gives add {a} and remove {c}.
        try {
            User theUser = mResourceFactory.createUser(theUsername);

            // Duplicate names in the input collapse here, and an empty input means every existing
            // assignment is removed.
            Set<Role> aRoles = Sets.newHashSet();
            for (String aRole : theRoles) {
                aRoles.add(mResourceFactory.createRole(aRole));
            }

            Set<Role> aExistingRoles = Sets.newHashSet();
            // Current assignments come straight from the delegate, without the READ check that
            // roleAssignments(User) applies.
            for (RoleAssignment aRoleAssignment : mSystemSecurityManager.roleAssignments(theUser)) {
                aExistingRoles.add(aRoleAssignment.role());
            }

            Set<Role> rolesToAdd = Sets.newHashSet(aRoles);
            rolesToAdd.removeAll(aExistingRoles);
            for (Role aAddedRole : rolesToAdd) {
                // Granting a role needs GRANT on it plus each action the role carries on each of
                // its objects, so a caller can hand out only rights they could exercise.
                ShiroUtils.require(ActionType.GRANT, aAddedRole);
                for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(aAddedRole)) {
                    ShiroUtils.require(aPermission.action(), aPermission.object());
                }
            }

            Set<Role> aRemovedRoles = Sets.newHashSet(aExistingRoles);
            aRemovedRoles.removeAll(aRoles);
            for (Role aRemovedRole : aRemovedRoles) {
                // Revoking a role follows the same rule with REVOKE in place of GRANT.
                ShiroUtils.require(ActionType.REVOKE, aRemovedRole);
                for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(aRemovedRole)) {
                    ShiroUtils.require(aPermission.action(), aPermission.object());
                }
            }

            // Additions are applied before removals, and each one goes to the delegate directly
            // because it has already been checked above.
            for (Role aAddedRole : rolesToAdd) {
                mSystemSecurityManager.add(mResourceFactory.createRoleAssignment(theUser, aAddedRole));
            }

            for (Role aRemovedRole : aRemovedRoles) {
                mSystemSecurityManager.delete(mResourceFactory.createRoleAssignment(theUser, aRemovedRole));
            }
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUserRole(String theUsername, String theRoleName) throws DrasatorSecurityException {
        // User, role and assignment are built outside the try, so factory exceptions are not
        // translated.
        User theUser = mResourceFactory.createUser(theUsername);
        Role theRole = mResourceFactory.createRole(theRoleName);

        RoleAssignment theRoleAssignment = mResourceFactory.createRoleAssignment(theUser, theRole);

        try {
            // The assignment helper needs GRANT on the role and every permission the role holds.
            add(theRoleAssignment);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteUserRole(String theUsername, String theRoleName) throws DrasatorSecurityException {
        User theUser = mResourceFactory.createUser(theUsername);
        Role theRole = mResourceFactory.createRole(theRoleName);

        RoleAssignment theRoleAssignment = mResourceFactory.createRoleAssignment(theUser, theRole);

        try {
            // The deletion helper needs REVOKE on the role and every permission the role holds.
            delete(theRoleAssignment);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSuperUser(String theUsername) throws DrasatorSecurityException {
        User theUser = mResourceFactory.createUser(theUsername);

        try {
            // Calls the private overload, which needs READ on the user before it asks the
            // delegate.
            return isSuperUser(theUser);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserEnabled(String theUsername) throws DrasatorSecurityException {
        User theUser = mResourceFactory.createUser(theUsername);

        try {
            // Needs READ on the user.
            return isUserEnabled(theUser);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorSecurityException {
        User theUser = mResourceFactory.createUser(theUsername);

        try {
            // Needs superuser rights, and refuses to disable the last enabled superuser.
            setUserEnabled(theUser, theEnabled);
        } catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }

    }

    /**
     * A constant for splitting a string of permission names back into names
     */
    private static final Splitter SPLITTER = Splitter.on('\\').omitEmptyStrings().trimResults();

    /**
     * Converts a Permission to a PermissionResource; the subject is a User or a Role, chosen by
     * theIsUser, and the resource names are joined into one object name.
     */
    private PermissionResource createPermissionResource(Permission thePermission, boolean theIsUser) {
        PermissionSubject  theSubject = theIsUser ? mResourceFactory.createUser(thePermission.getSubject()) :
                                                                              mResourceFactory.createRole(thePermission.getSubject());
        PermissionObject theObject = mResourceFactory.createResource(thePermission.getResourceType(),
                                                                     encodePermissionName(thePermission.getResourceNames()));

        return mResourceFactory.createPermission(theSubject, thePermission.getActionType(), theObject);
    }

    /**
     * Joins names with a backslash, for example ["a", "b"] becomes "a\b".
     */
    private static String encodePermissionName(List<String> theNames) {
        return Joiner.on('\\').join(theNames);
    }

    /**
     * The splitter trims each part and skips empty ones, so [" a", ""] encodes to " a\" and
     * decodes to ["a"], not to the original list.
     */
    private static List<String> decodePermissionName(String theName) {
        return SPLITTER.splitToList(theName);
    }

    private void add(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // The license flag is checked before the count and before any authorization check.
        if (!mLicenseLimit.isUsersEditable()) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Adding new users is not allowed by the license"));
        }

        int mUsersLimit = mLicenseLimit.getUsersLimit();

        // The check uses the current count minus one: with a limit of 5, six stored users give 5
        // <= 5 and the add is refused, while five give 5 <= 4 and the add goes ahead.
        // Integer.MAX_VALUE skips the check.
        if (mUsersLimit != Integer.MAX_VALUE && mUsersLimit <= mSystemSecurityManager.users().size() - 1) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Number of users exceeds the limit allowed by the license: " + mUsersLimit));
        }

        // CREATE on the wildcard user stands for the right to create any user.
        ShiroUtils.require(ActionType.CREATE, mResourceFactory.wildcardUser());

        mSystemSecurityManager.add(theUser);

        // The caller becomes owner of the new user only after the delegate has stored it.
        addOwnerPermissions(theUser);
    }

    private void add(RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
        // The caller needs GRANT on the role and each action on each object the role holds; any
        // failure stops the call before the delegate sees it.
        ShiroUtils.require(ActionType.GRANT, theRoleAssignment.role());
        for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(theRoleAssignment.role())) {
            ShiroUtils.require(aPermission.action(), aPermission.object());
        }
        mSystemSecurityManager.add(theRoleAssignment);
    }

    private void add(PermissionResource thePermission) throws DrasatorSecurityException, SecurityManagerException {
        // The caller needs GRANT on the object and also the action itself, so nobody can grant an
        // action they do not hold.
        ShiroUtils.require(ActionType.GRANT, thePermission.object());
        ShiroUtils.require(thePermission.action(), thePermission.object());

        // ALL is stored as one row per concrete action, never as an ALL row. For example, if READ
        // is already granted, it is skipped and the remaining actions are added.
        if (thePermission.action() == ActionType.ALL) {
            for (ActionType anActionType : ActionType.values()) {
                if (anActionType != ActionType.ALL) {
                    try {
                        // Each expanded row keeps the original subject and object; only the action
                        // changes.
                        mSystemSecurityManager.add(mResourceFactory.createPermission(thePermission.subject(), anActionType, thePermission.object()));
                    } catch (ResourceExistsException e) {
                        // already granted, skip it
                    }
                }
            }
        } else {
            // A single concrete action is stored as given, and a duplicate surfaces as the
            // delegate's exception.
            mSystemSecurityManager.add(thePermission);
        }
    }

    private void delete(PermissionResource thePermission) throws DrasatorSecurityException, SecurityManagerException {
        // A permission counts as a wildcard when its action is ALL, its type is
        // CoreResourceType.ALL or its name is "*"; any one of these is enough.
        PermissionObject theObject    = thePermission.object();
        boolean          allActions   = thePermission.action() == ActionType.ALL;
        boolean          allGenericsTypes = theObject.type() == CoreResourceType.ALL;
        boolean          allResourceNames = theObject.name().equals("*");
        if (!allActions && !allGenericsTypes && !allResourceNames) {
            // The plain path needs REVOKE on the object plus the action, then deletes exactly that
            // row.
            ShiroUtils.require(ActionType.REVOKE, theObject);
            ShiroUtils.require(thePermission.action(), theObject);
            mSystemSecurityManager.delete(thePermission);
        } else {
            deleteWithWildCards(thePermission, allActions, allGenericsTypes, allResourceNames);
        }
    }

    /**
     * Removes the given wildcard row if it exists, then every stored row of the subject that the
     * wildcards cover. Example: action ALL, type USER, name "*" removes every permission of the
     * subject whose object type is USER, whatever its action or name.
     */
    private void deleteWithWildCards(PermissionResource thePermission,
                                     boolean allActions,
                                     boolean allGenericsTypes,
                                     boolean allResourceNames) throws SecurityManagerException, DrasatorSecurityException {
        PermissionSubject theSubject = thePermission.subject();
        PermissionObject  theObject = thePermission.object();
        ActionType        theAction = thePermission.action();
        try {
            PermissionObject aPermissionToBeDeletedObject = thePermission.object();
            ShiroUtils.require(ActionType.REVOKE, aPermissionToBeDeletedObject);
            ShiroUtils.require(thePermission.action(), aPermissionToBeDeletedObject);
            // An authorization failure or a missing row on this exact delete is ignored, so the
            // caller can still remove the concrete rows below that they are allowed to revoke.
            mSystemSecurityManager.delete(thePermission);

        } catch (DrasatorAuthorizationException e) {
            // pass on to remove the *-permissions
        } catch (ResourceNotFoundException e) {
            // don't care
        }

        // now handle all other cases
        Set<PermissionResource> permissionsToBeDeleted = Sets.newHashSet();
        // Candidates come from the delegate without a READ check; each must match the permission
        // on every part that is not a wildcard.
        for (PermissionResource aCandidatePermission : mSystemSecurityManager.permissionsOf(theSubject)) {
            PermissionObject aCandidateObject = aCandidatePermission.object();
            ActionType aCandidateAction = aCandidatePermission.action();

            // All three wildcards match every permission of the subject.
            if (allActions && allGenericsTypes && allResourceNames) {
                permissionsToBeDeleted.add(aCandidatePermission);
            } else if (allActions && allGenericsTypes && !allResourceNames) {
                if (aCandidateObject.name().equals(theObject.name())) {
                    permissionsToBeDeleted.add(aCandidatePermission);
                }
            } else if (allActions && !allGenericsTypes && allResourceNames) {
                if (aCandidateObject.type() == theObject.type()) {
                    permissionsToBeDeleted.add(aCandidatePermission);
                }
            } else if (allActions && !allGenericsTypes && !allResourceNames) {
                if (aCandidateObject.type() == theObject.type() && aCandidateObject.name().equals(theObject.name())) {
                    permissionsToBeDeleted.add(aCandidatePermission);
                }
            } else if (!allActions && allGenericsTypes && allResourceNames) {
                if (aCandidateAction == theAction) {
                    permissionsToBeDeleted.add(aCandidatePermission);
                }
            } else if (!allActions && allGenericsTypes && !allResourceNames) {
                if (aCandidateAction == theAction && aCandidateObject.name().equals(theObject.name())) {
                    permissionsToBeDeleted.add(aCandidatePermission);
                }
            } else if (!allActions && !allGenericsTypes && allResourceNames) {
                if (aCandidateAction == theAction && aCandidateObject.type() == theObject.type()) {
                    permissionsToBeDeleted.add(aCandidatePermission);
                }
            }
        }

        // check permissions first
        for (PermissionResource aPermissionToBeDeleted : permissionsToBeDeleted) {
            PermissionObject aPermissionToBeDeletedObject = aPermissionToBeDeleted.object();
            // Each candidate needs REVOKE and its own action on its object; the first failure
            // stops the method before the delete loop runs.
            ShiroUtils.require(ActionType.REVOKE, aPermissionToBeDeletedObject);
            ShiroUtils.require(aPermissionToBeDeleted.action(), aPermissionToBeDeletedObject);
        }

        // now delete
        for (PermissionResource aPermissionToBeDeleted : permissionsToBeDeleted) {
            // Deletion starts only after every candidate has passed its checks.
            mSystemSecurityManager.delete(aPermissionToBeDeleted);
        }
    }

    private void add(Role theRole) throws SecurityManagerException, DrasatorSecurityException {
        // Mirrors the user path: license flag, then role count, then CREATE on the wildcard role,
        // then store, then owner grants.
        if (!mLicenseLimit.isRolesEditable()) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Adding new roles is not allowed by the license"));
        }

        int rolesLimit = mLicenseLimit.getRolesLimit();

        // With a limit of 3, four stored roles give 3 <= 3 and the add is refused; three give 3 <=
        // 2 and it goes ahead.
        if (rolesLimit != Integer.MAX_VALUE && rolesLimit <= mSystemSecurityManager.roles().size() - 1) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Number of roles exceeds the limit allowed by the license: " + rolesLimit));
        }

        ShiroUtils.require(ActionType.CREATE, mResourceFactory.wildcardRole());

        mSystemSecurityManager.add(theRole);

        addOwnerPermissions(theRole);
    }

    /**
     * Grants the current authenticated user delete, write, read, grant and revoke permissions on the new resource.
     *
     * @param theNewResource the newly created resource
     */
    private void addOwnerPermissions(PermissionObject theNewResource) throws SecurityManagerException, DrasatorSecurityException {
        // These five actions become one stored permission row each for the caller on the new user
        // or role.
        addPermissionsToAuthenticatedUser(Sets.newHashSet(ActionType.DELETE, ActionType.WRITE, ActionType.READ, ActionType.GRANT, ActionType.REVOKE), theNewResource);
    }

    private void addPermissionsToAuthenticatedUser(Collection<ActionType> theActions, PermissionObject thePermissionObject) throws SecurityManagerException, DrasatorSecurityException {
        try {
            // Grants go directly to the delegate, with no GRANT check, because the caller has just
            // created the resource.
            User subjectUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());
            for (ActionType action : theActions) {
                this.mSystemSecurityManager.add(this.mResourceFactory.createPermission(subjectUser, action, thePermissionObject));
            }
        } catch (DrasatorAuthorizationException e) {
            // Authorization, exists and not-found errors are treated as impossible here and become
            // AssertionError; the new resource has already been stored by then.
            throw new AssertionError(e);
        } catch (ResourceExistsException e) {
            throw new AssertionError(e);
        } catch (ResourceNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private ImmutableCollection<PermissionResource> permissionsOf(PermissionSubject theSubject) throws SecurityManagerException, DrasatorSecurityException {
        // The caller's identity decides which check applies below.
        User aCurrentUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());

        if (theSubject.type() == CoreResourceType.ROLE) {
            // A caller may read the permissions of a role they hold; for any other role they must
            // be a superuser.
            if (!mSystemSecurityManager.roleAssignmentExists(mResourceFactory.createRoleAssignment(aCurrentUser, (Role) theSubject))) {
                ShiroUtils.requireSuperuser();
            }
        } else {
            // For a user subject, READ on that user is needed, and this also covers reading one's
            // own permissions.
            ShiroUtils.require(ActionType.READ, theSubject);
        }

        return mSystemSecurityManager.permissionsOf(theSubject);
    }

    private ImmutableCollection<Role> roles() throws SecurityManagerException, DrasatorSecurityException {
        ImmutableCollection<Role> result;
        try {
            // Non-superusers are not refused; their failed superuser check switches to a narrower
            // list.
            ShiroUtils.requireSuperuser();
            result = mSystemSecurityManager.roles();
        } catch (DrasatorAuthorizationException e) {
            User subjectUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());
            ImmutableSet.Builder<Role> builder = ImmutableSet.builder();
            try {
                // adding all role names which are mentioned in the role assignment definitions
                for (RoleAssignment aRoleAssignment : mSystemSecurityManager.roleAssignments(subjectUser)) {
                    builder.add(aRoleAssignment.role());
                }
                // adding all role names which are mentioned as direct object of some permission related to the subject user
                for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(subjectUser)) {
                    // Next come roles the caller holds any permission on; the cast relies on
                    // objects of type ROLE being Role instances.
                    if (aPermission.object().type() == CoreResourceType.ROLE) {
                        builder.add((Role) aPermission.object());
                    }
                }
                result = builder.build();
            } catch (ResourceNotFoundException e1) {
                // A caller with no stored user record would raise this ResourceNotFoundException,
                // and it is turned into IllegalStateException.
                throw new IllegalStateException(e1);
            }
        }
        // The wildcard role is removed from both lists so it never appears as a real role.
        return ImmutableList.copyOf(Iterables.filter(result, Predicates.not(Predicates.equalTo(mResourceFactory.wildcardRole()))));
    }

    /**
     * Retrieve all effective permissions of the given user. Requires read access to the given user.
     * @param theUser the user
     * @return the effective permissions of the user
     * @throws SecurityManagerException
     * @throws DrasatorSecurityException
     */
    private ImmutableCollection<PermissionResource> effectiveUserPermissions(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // The delegate does the resolution; this layer only requires READ on the user.
        ShiroUtils.require(ActionType.READ, theUser);
        return mSystemSecurityManager.effectiveUserPermissions(theUser);
    }

    private void delete(Role theRole, boolean force) throws SecurityManagerException, DrasatorSecurityException {
        // Role deletion is gated by the same editable flag as role creation, but no count is
        // checked.
        if (!mLicenseLimit.isRolesEditable()) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Deleting roles not allowed by the license"));
        }

        // DELETE on the role itself, not on the wildcard role, is required.
        ShiroUtils.require(ActionType.DELETE, theRole);

        mSystemSecurityManager.delete(theRole, force);
    }

    private ImmutableCollection<RoleAssignment> roleAssignments(Role theRole) throws SecurityManagerException, DrasatorSecurityException {
        // Listing all holders of a role is open only to superusers, even if the caller holds the
        // role.
        ShiroUtils.requireSuperuser();
        return mSystemSecurityManager.roleAssignments(theRole);
    }

    private ImmutableCollection<RoleAssignment> roleAssignments(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // READ on the user lets a caller list their own assignments or those of users they own.
        ShiroUtils.require(ActionType.READ, theUser);
        return mSystemSecurityManager.roleAssignments(theUser);
    }

    private void setSuperuser(User theUser, boolean theSuperuser) throws SecurityManagerException, DrasatorSecurityException {
        // Changing the superuser flag always needs superuser rights.
        ShiroUtils.requireSuperuser();

        // Only demotion is checked against the last-superuser rule; promotion always passes.
        if (!theSuperuser && isOnlyEnabledSuperUser(theUser)) {
            throw new OperationNotSupportedException("The last super user cannot be converted into a regular user.");
        }

        mSystemSecurityManager.setSuperuser(theUser, theSuperuser);
    }

    /**
     * Returns {@code true} if the given {@code user} is the only enabled
     * superuser, {@code false} otherwise.
     *
     * @param theUser the user to check
     * @return {@code true} if the given user is the only enabled superuser
     * @throws SecurityManagerException
     */
    private boolean isOnlyEnabledSuperUser(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // A null user fails at once with NullPointerException.
        Preconditions.checkNotNull(theUser);

        // if the target user is not a superuser this is trivially false
        if (!mSystemSecurityManager.isSuperUser(theUser)) {
            return false;
        }

        Collection<User> superusers = Sets.newHashSet();

        // iterate through all users, if a user is a superuser, is enabled, and has a password set then
        // that user has admin access to the system and should be added to superusers
        for (User aUser : ImmutableList.copyOf(Iterables.filter(mSystemSecurityManager.users(), Predicates.not(Predicates.equalTo(mResourceFactory.wildcardUser()))))) {
            // A superuser counts only if enabled and with a non-empty encrypted password. Example:
            // A enabled with a password and B disabled gives {A}, so the result is true for A.
            if (mSystemSecurityManager.isSuperUser(aUser) && mSystemSecurityManager.isUserEnabled(aUser) && !Strings.isNullOrEmpty(mSystemSecurityManager.encryptedPassword(aUser))) {
                superusers.add(aUser);
            }
        }

        // if the only enabled superuser is the given user then we return true
        return superusers.size() == 1 && superusers.contains(theUser);
    }

    private void delete(RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
        // Revoking an assignment needs REVOKE on the role and every action the role carries on its
        // objects.
        ShiroUtils.require(ActionType.REVOKE, theRoleAssignment.role());
        for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(theRoleAssignment.role())) {
            ShiroUtils.require(aPermission.action(), aPermission.object());
        }
        mSystemSecurityManager.delete(theRoleAssignment);
    }

    private void delete(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // The license flag is checked before any authorization check.
        if (!mLicenseLimit.isUsersEditable()) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Deleting users not allowed by the license"));
        }

        // DELETE is checked before the last-superuser rule, so an unauthorized caller gets an
        // authorization error rather than OperationNotSupportedException.
        ShiroUtils.require(ActionType.DELETE, theUser);

        if (isOnlyEnabledSuperUser(theUser)) {
            throw new OperationNotSupportedException("The last super user cannot be deleted");
        }

        mSystemSecurityManager.delete(theUser);
    }

    private ImmutableCollection<User> users() throws SecurityManagerException, DrasatorSecurityException {
        ImmutableCollection<User> result;
        try {
            // Same fallback as roles(): a failed superuser check switches to a list built from the
            // caller's own view.
            ShiroUtils.requireSuperuser();
            result = mSystemSecurityManager.users();
        } catch (DrasatorAuthorizationException e) {
            User subjectUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());
            ImmutableSet.Builder<User> builder = ImmutableSet.builder();
            // The caller is always in the list, even without any permission on themselves.
            builder.add(subjectUser);
            // adding all users which are mentioned as direct object of some permission related to the subject user
            for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(subjectUser)) {
                if (aPermission.object().type() == CoreResourceType.USER) {
                    // Users named as objects of the caller's permissions are added; the cast
                    // relies on type USER meaning a User instance.
                    builder.add((User) aPermission.object());
                }
            }
            result = builder.build();
        }
        // The wildcard user is removed so callers see only concrete users.
        return ImmutableList.copyOf(Iterables.filter(result, Predicates.not(Predicates.equalTo(mResourceFactory.wildcardUser()))));
    }

    private void setPassword(User theUser, char[] theNewPassword) throws SecurityManagerException, DrasatorSecurityException {
        // Users are matched to the caller by name.
        if (theUser.name().equals(ShiroUtils.getAuthenticatedUsername())) {
            ShiroUtils.require(ActionType.READ, theUser);
        } else {
            ShiroUtils.require(ActionType.WRITE, theUser);
        }
        mSystemSecurityManager.setPassword(theUser, theNewPassword);
    }

    private boolean isSuperUser(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // READ on the user is needed to learn whether they are a superuser.
        ShiroUtils.require(ActionType.READ, theUser);
        return mSystemSecurityManager.isSuperUser(theUser);
    }

    private boolean isUserEnabled(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        ShiroUtils.require(ActionType.READ, theUser);
        // READ on the user is needed to learn whether they are enabled.
        return mSystemSecurityManager.isUserEnabled(theUser);
    }

    private void setUserEnabled(User theUser, boolean theEnabled) throws SecurityManagerException, DrasatorSecurityException {
        // Enabling or disabling any user, oneself included, needs superuser rights.
        ShiroUtils.requireSuperuser();

        // Only disabling is checked, so the last enabled superuser with a password cannot be
        // switched off; enabling always passes.
        if (!theEnabled && isOnlyEnabledSuperUser(theUser)) {
            throw new OperationNotSupportedException("The last super user cannot be disabled.");
        }

        mSystemSecurityManager.setUserEnabled(theUser, theEnabled);
    }
}
