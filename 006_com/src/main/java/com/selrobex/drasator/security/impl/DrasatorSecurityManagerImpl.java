/*
 * Exposes user, role, permission and generic-resource administration by name. Each method turns
 * names into URI-based resource objects through the factory, hands them to a security manager, and
 * converts results back to strings with SecurityUtils. Failures from the persistence layer reach
 * the caller as DrasatorAuthorizationException. Several methods also filter other
 * DrasatorException subtypes so that only their declared types escape. The unprotected manager
 * supplies the superuser flag in the two user permission listings and does every read and write in
 * setUserRoles, which runs its own SecurityUtils permission checks before it changes any
 * assignment.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecureSystemSecurityManager;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.URI;

/**
 * <p>
 * Implementation of the {@link DrasatorSecurityManager} interface.
 * </p>
 *
 */
public final class DrasatorSecurityManagerImpl implements DrasatorSecurityManager {
	/**
	 * Every public method builds its resources through mResourceFactory and delegates to mSSL, the
	 * protected layer. A PersistenceManagerException from the layer always reaches callers as a
	 * DrasatorAuthorizationException.
	 */
	private final SecurityResourceFactory<URI> mResourceFactory; // Security resource factory.
	private final SecureSystemSecurityManager<URI> mSSL; // Security layer to invoke.
	/**
	 * Used only for the superuser lookups in getUserPerms and getEffectiveUserPerms and for all
	 * reads and writes in setUserRoles; every other method goes through mSSL.
	 */
	private final SystemSecurityManager<URI> mSystemSM; // Unprotected security manager.

    /**
     * Constructs a new implementation of {@link DrasatorSecurityManager} that
     * enables protected calls into the security persistence layer.
     *
     * @param theSecurityLayer the {@link SecureSystemSecurityManager} to use.
     * @param theNonSecuredSecurityManager the unprotected {@link SystemSecurityManager} to use.
     * @param theResourceFactory the {@link SecurityResourceFactory} to use.
     */
    @Inject
    @VisibleForTesting
    public DrasatorSecurityManagerImpl(final SecureSystemSecurityManager<URI> theSecurityLayer,
            final SystemSecurityManager<URI> theNonSecuredSecurityManager,
            final SecurityResourceFactory<URI> theResourceFactory) {

        // The three collaborators are stored as given, with no null checks, so a null argument
        // shows up only as a NullPointerException the first time a method uses it.
        mSSL = theSecurityLayer;

        mResourceFactory = theResourceFactory;

        mSystemSM = theNonSecuredSecurityManager; // For special cases.
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#addRolePerm(java.lang.String, com.selrobex.drasator.security.ActionType, com.selrobex.drasator.security.SecurityResourceType, java.lang.String)
     */
    @Override
    public void addRolePerm(final String theRolename, final ActionType theActionType,
            final SecurityResourceType theResourceType,
            final String theResourceName) throws ResourceExistsException,
            ResourceNotFoundException, DrasatorAuthorizationException,
            DrasatorSecurityException {

        try {
            // The permission is built inside the try, but only PersistenceManagerException is
            // converted, so a failure from the factory or from the cast in getRolePermission
            // reaches the caller unchanged.
            mSSL.add(getRolePermission(theRolename, theActionType, theResourceType,
                    theResourceName));
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#deleteRolePerm(java.lang.String, com.selrobex.drasator.security.ActionType, com.selrobex.drasator.security.SecurityResourceType, java.lang.String)
     */
    @Override
    public void deleteRolePerm(final String theRolename, final ActionType theActionType,
            final SecurityResourceType theResourceType,
            final String theResourceName) throws ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {

        try {
            // Uses the same builder as addRolePerm, so an add and a later delete describe the
            // permission from the same four inputs.
            mSSL.delete(getRolePermission(theRolename, theActionType, theResourceType,
                    theResourceName));
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#addUserPerm(java.lang.String, ActionType, com.selrobex.drasator.security.SecurityResourceType, java.lang.String)
     */
    @Override
    public void addUserPerm(final String theUsername, final ActionType theActionType,
            final SecurityResourceType theResourceType,
            final String theResourceName) throws ResourceExistsException,
            ResourceNotFoundException, DrasatorAuthorizationException,
            DrasatorSecurityException {

        try {
            // Mirrors addRolePerm, except that getUserPermission makes the subject a user rather
            // than a role.
            mSSL.add(getUserPermission(theUsername, theActionType, theResourceType,
                    theResourceName));
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#addGenericSecurityResource(com.selrobex.drasator.security.GenericSecurityResourceType, java.lang.String)
     */
    @Override
    public void addGenericSecurityResource(final GenericSecurityResourceType theResourceType,
            final String theResourceName) throws ResourceExistsException,
            DrasatorAuthorizationException,
            DrasatorSecurityException {

        // Built before the try, so an exception from the factory passes to the caller without
        // being converted.
        final GenericSecurityResource<URI> theResource = mResourceFactory
                .createGenericSecurityResource(theResourceType,
                        theResourceName);

        try {
            mSSL.add(theResource);
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#deleteGenericSecurityResource(com.selrobex.drasator.security.GenericSecurityResourceType, java.lang.String)
     */
    @Override
	public void deleteGenericSecurityResource(
			GenericSecurityResourceType theResourceType,
			final String theResourceName) throws ResourceExistsException,
			DrasatorAuthorizationException, ResourceNotFoundException,
			DrasatorSecurityException {
        // As in addGenericSecurityResource, the resource is built outside the try and is then
        // deleted rather than added.
        final GenericSecurityResource<URI> theResource = mResourceFactory
                .createGenericSecurityResource(theResourceType,
                        theResourceName);

        try {
            mSSL.delete(theResource);
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
	}

	/* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#deleteUserPerm(java.lang.String, ActionType, com.selrobex.drasator.security.SecurityResourceType, java.lang.String)
     */
    @Override
    public void deleteUserPerm(final String theUsername, final ActionType theActionType,
            final SecurityResourceType theResourceType,
            final String theResourceName) throws ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {

        try {
            // Mirrors deleteRolePerm, with a user subject built by getUserPermission.
            mSSL.delete(getUserPermission(theUsername, theActionType, theResourceType,
                    theResourceName));
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#getUserPerms(java.lang.String)
     */
    @Override
    public Collection<String> getUserPerms(final String theUsername) throws ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {

        // Lists only the permissions held directly by the user (permissionsOf), unlike
        // getEffectiveUserPerms.
        final User<URI> theUser = mResourceFactory.createUser(theUsername);

        try {

            // The collection returned by getPermissionStrings must accept add, because the
            // superuser marker may be appended to it below.
            final Collection<String> result = SecurityUtils.getPermissionStrings(mSSL
                    .permissionsOf(theUser));

            // The superuser status is read from mSystemSM rather than from the permission list,
            // and it is shown as one extra string; for a non-superuser the result holds only the
            // converted permissions.
            if (mSystemSM.isSuperUser(theUser)) { // Add superuser permission for indication.

                result.add(SecurityUtils.getSuperuserPermissionString());
            }

            return result;
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (final DrasatorSecurityException e) {
            // Declared types pass through unchanged. Any other DrasatorSecurityException is
            // wrapped, so callers only ever see the declared exceptions.
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);

            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#getEffectiveUserPerms(java.lang.String)
     */
    @Override
    public Collection<String> getEffectiveUserPerms(final String theUsername)
            throws ResourceNotFoundException,
            DrasatorAuthorizationException {

        final User<URI> theUser = mResourceFactory.createUser(theUsername);

        try {

            // Asks the layer for effectiveUserPermissions instead of permissionsOf; the superuser
            // marker and the exception filtering that follow match getUserPerms.
            final Collection<String> result = SecurityUtils.getPermissionStrings(mSSL
                    .effectiveUserPermissions(theUser));

            if (mSystemSM.isSuperUser(theUser)) { // Add superuser permission for indication.

                result.add(SecurityUtils.getSuperuserPermissionString());
            }

            return result;
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (final DrasatorSecurityException e) {
            // This method declares no DrasatorSecurityException, so every other subtype must be
            // wrapped here for the code to compile.
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);

            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#getRolePerms(java.lang.String)
     */
    @Override
    public Collection<String> getRolePerms(final String theRoleName) throws ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {

        // The role object is made before the try, so errors from the factory are not converted.
        final Role<URI> theRole = mResourceFactory.createRole(theRoleName);

        try {
            // Unlike the two user listings, no superuser string is appended for a role.
            return SecurityUtils.getPermissionStrings(mSSL.permissionsOf(theRole));
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#addRole(java.lang.String)
     */
    @Override
    public void addRole(final String theRoleName) throws ResourceExistsException,
            DrasatorAuthorizationException {
        final Role<URI> theRole = mResourceFactory.createRole(theRoleName);

        try {
            // A duplicate role is reported by the layer and passes through as
            // ResourceExistsException via the filter below.
            mSSL.add(theRole);
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (final DrasatorException e) {
            // Only ResourceExistsException and DrasatorAuthorizationException are rethrown as they
            // are; any other DrasatorException becomes a DrasatorAuthorizationException, so the
            // throws clause holds.
            Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);

            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#deleteRole(java.lang.String, boolean)
     */
    @Override
    public void deleteRole(final String theRoleName, final boolean isForce) throws ResourceNotFoundException,
            ResourceInUseException,
            DrasatorAuthorizationException {

        final Role<URI> theRole = mResourceFactory.createRole(theRoleName);

        try {
            // isForce is passed to the layer unchanged, and this class takes no decision on roles
            // that are still assigned.
            mSSL.delete(theRole, isForce);
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (final DrasatorException e) {

            // ResourceNotFoundException, ResourceInUseException and DrasatorAuthorizationException
            // escape unchanged, so a caller can tell a missing role from one that is still in use;
            // every other subtype is wrapped.
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
            Throwables.propagateIfInstanceOf(e, ResourceInUseException.class);
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);

            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#getAllRoles()
     */
    @Override
    public Collection<String> getAllRoles() throws DrasatorAuthorizationException, DrasatorSecurityException {

        try {
            // Converts the role objects from the layer to their string names.
            return SecurityUtils.getStrings(mSSL.roles());
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#getUsersWithRole(java.lang.String)
     */
    @Override
    public Collection<String> getUsersWithRole(final String theRoleName) throws ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {

        final Role<URI> theRole = mResourceFactory.createRole(theRoleName);

        try {

            // A hash set, so a user who appears in several assignments of the role is listed once,
            // as judged by the user type's equals and hashCode.
            final Collection<User<URI>> users = Sets.newHashSet();

            for (final RoleAssignment<URI> aRoleAssignment : mSSL.roleAssignments(theRole)) {
                users.add(aRoleAssignment.user());
            }

            // An empty set is returned when the layer reports no assignments for the role.
            return SecurityUtils.getStrings(users);
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#addUser(java.lang.String, boolean, char[])
     */
    @Override
    public void addUser(final String theUsername, final boolean theSuperuser,
            final char[] thePassword) throws ResourceExistsException,
            DrasatorAuthorizationException, ResourceNotFoundException,
            IllegalPasswordException, OperationNotSupportedException {
        final User<URI> aUser = mResourceFactory.createUser(theUsername);

        try {
            // The user and password are stored first; the superuser flag can only be set once the
            // user exists.
            mSSL.add(aUser, thePassword);

            // setSuperuser runs only after the add has succeeded and only when the flag is true;
            // false makes no second call.
            if (theSuperuser) { // If superuser set flag.

                mSSL.setSuperuser(aUser, theSuperuser);
            }
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (final DrasatorException e) {
            // Five declared subtypes pass through unchanged, in this order; any other
            // DrasatorException is wrapped as DrasatorAuthorizationException.
            Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
            Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);

            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#deleteUser(java.lang.String)
     */
    @Override
    public void deleteUser(final String theUsername) throws ResourceNotFoundException,
            DrasatorAuthorizationException, OperationNotSupportedException {
        final User<URI> theUser = mResourceFactory.createUser(theUsername);

        try {
            // The layer decides whether the user may be deleted; OperationNotSupportedException
            // from it is rethrown unchanged below.
            mSSL.delete(theUser);
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        } catch (final DrasatorException e) {
            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
            Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);

            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#getAllUsers()
     */
    @Override
    public Collection<String> getAllUsers() throws DrasatorAuthorizationException, DrasatorSecurityException {
        try {
            // Same conversion as getAllRoles, applied to the user objects.
            return SecurityUtils.getStrings(mSSL.users());
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#changePassword(java.lang.String, char[])
     */
    @Override
    public void changePassword(final String theUsername,
            final char[] theNewPassword) throws ResourceNotFoundException,
            IllegalPasswordException, DrasatorAuthorizationException,
            DrasatorSecurityException {

        final User<URI> theUser = mResourceFactory.createUser(theUsername);

        try {
            // The password array is passed to the layer as it is; it is neither copied nor cleared
            // here.
            mSSL.setPassword(theUser, theNewPassword);
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#getUserRoles(java.lang.String)
     */
    @Override
    public Collection<String> getUserRoles(final String theUsername) throws ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {

        final User<URI> theUser = mResourceFactory.createUser(theUsername);

        try {

            // A hash set, so a role that appears in more than one assignment for this user is
            // listed once.
            final Collection<Role<URI>> roles = Sets.newHashSet();

            for (final RoleAssignment<URI> aRoleAssignment : mSSL.roleAssignments(theUser)) {
                roles.add(aRoleAssignment.role());
            }

            return SecurityUtils.getStrings(roles);
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#setUserRoles(java.lang.String, java.util.Collection)
     */
    @Override
    public void setUserRoles(final String theUsername,
            final Collection<String> theRoles)
                    throws DrasatorSecurityException, ResourceNotFoundException,
                    DrasatorAuthorizationException {

        // Unlike the other methods, the factory calls sit inside the try too, though only
        // PersistenceManagerException is converted.
        try {
            // Resolve user id
            final User<URI> theUser = mResourceFactory.createUser(theUsername);

            // Resolve role ids.
            final Set<Role<URI>> aRoles = Sets.newHashSet();
            // Repeated names collapse in the set. An empty theRoles gives an empty target, so
            // every role the user now holds is scheduled for removal.
            for (final String aRole : theRoles) {
                aRoles.add(mResourceFactory.createRole(aRole));
            }

            // Get the user's existing roles.
            final Set<Role<URI>> aExistingRoles = Sets.newHashSet();

            // The current assignments are read through mSystemSM, so this lookup does not go
            // through the mSSL layer.
            for (final RoleAssignment<URI> aRoleAssignment : mSystemSM.roleAssignments(theUser)) {
                aExistingRoles.add(aRoleAssignment.role());
            }

            // Check to see if admin has the GRANT permission for all roles
            // to be added.
            final Set<Role<URI>> rolesToAdd = Sets.newHashSet(aRoles);
            // Set difference against the target. With existing {A, B} and requested {B, C},
            // rolesToAdd is {C}, aRemovedRoles below is {A}, and B is not touched or checked.
            rolesToAdd.removeAll(aExistingRoles);

            for (final Role<URI> aAddedRole : rolesToAdd) {
                // Adding a role needs GRANT on that role, and every permission the role carries is
                // also checked with its own action and object.
                SecurityUtils.checkPermission(ActionType.GRANT, aAddedRole);

                for (final Permission<URI> aPermission : mSystemSM.permissionsOf(aAddedRole)) {
                    SecurityUtils.checkPermission(aPermission.action(), aPermission.object());
                }
            }

            // Check to see if admin has the REVOKE permission for all roles
            // to be removed.
            final Set<Role<URI>> aRemovedRoles = Sets.newHashSet(aExistingRoles);
            aRemovedRoles.removeAll(aRoles);

            for (final Role<URI> aRemovedRole : aRemovedRoles) {
                // The symmetric check for removal: REVOKE on the role plus each of its
                // permissions.
                SecurityUtils.checkPermission(ActionType.REVOKE, aRemovedRole);

                for (final Permission<URI> aPermission : mSystemSM.permissionsOf(aRemovedRole)) {

                    SecurityUtils.checkPermission(aPermission.action(), aPermission.object());
                }
            }

            // Now assign the user the additional roles.
            for (final Role<URI> aAddedRole : rolesToAdd) {
                // Writes begin only after every check has passed, so a check that throws leaves
                // the assignments unchanged. Adds run before deletes.
                mSystemSM.add(mResourceFactory.createRoleAssignment(theUser, aAddedRole));
            }

            // Revoke the old roles.
            for (final Role<URI> aRemovedRole : aRemovedRoles) {
                // Removals go through mSystemSM as well, one assignment at a time for the roles in
                // aRemovedRoles.
                mSystemSM.delete(mResourceFactory.createRoleAssignment(theUser, aRemovedRole));
            }
        } catch (final PersistenceManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#addUserRole(java.lang.String, java.lang.String)
     */
    @Override
    public void addUserRole(final String theUsername, final String theRoleName) throws ResourceExistsException,
            ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {

        final User<URI> theUser = mResourceFactory.createUser(theUsername);
        final Role<URI> theRole = mResourceFactory.createRole(theRoleName);
        // The user, role and assignment are all built before the try, so factory errors are not
        // converted; only the add through mSSL is wrapped.
        final RoleAssignment<URI> theRoleAssignment = mResourceFactory.createRoleAssignment(theUser,
                theRole);

        try {
            mSSL.add(theRoleAssignment);
        } catch (final PersistenceManagerException mse) {
            throw new DrasatorAuthorizationException(mse);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#deleteUserRole(java.lang.String, java.lang.String)
     */
    @Override
    public void deleteUserRole(final String theUsername, final String theRoleName) throws ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {

        final User<URI> theUser = mResourceFactory.createUser(theUsername);
        final Role<URI> theRole = mResourceFactory.createRole(theRoleName);
        // Builds the same kind of assignment as addUserRole, from the same two names, for the
        // delete through mSSL.
        final RoleAssignment<URI> theRoleAssignment = mResourceFactory.createRoleAssignment(theUser,
                theRole);

        try {
            mSSL.delete(theRoleAssignment);
        } catch (final PersistenceManagerException mse) {
            throw new DrasatorAuthorizationException(mse);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#isSuperUser(java.lang.String)
     */
    @Override
    public boolean isSuperUser(final String theUsername)
            throws ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {
        final User<URI> theUser = mResourceFactory.createUser(theUsername);

        try {
            // Reads the flag through mSSL, whereas the permission listings read it through
            // mSystemSM.
            return mSSL.isSuperUser(theUser);
        } catch (final PersistenceManagerException mse) {
            throw new DrasatorAuthorizationException(mse);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#isUserEnabled(java.lang.String)
     */
    @Override
    public boolean isUserEnabled(final String theUsername)
            throws ResourceNotFoundException,
            DrasatorAuthorizationException, DrasatorSecurityException {

        final User<URI> theUser = mResourceFactory.createUser(theUsername);

        try {
            // Only a PersistenceManagerException is converted; other declared exceptions from the
            // layer pass through unchanged.
            return mSSL.isUserEnabled(theUser);
        } catch (final PersistenceManagerException mse) {
            throw new DrasatorAuthorizationException(mse);
        }
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.DrasatorSecurityManager#setUserEnabled(java.lang.String, boolean)
     */
    @Override
    public void setUserEnabled(final String theUsername, final boolean theEnabled)
            throws ResourceNotFoundException,
            DrasatorAuthorizationException, OperationNotSupportedException,
            DrasatorSecurityException {
        final User<URI> theUser = mResourceFactory.createUser(theUsername);

        try {
            // Only a PersistenceManagerException is converted; OperationNotSupportedException and
            // the other declared types from the layer pass through unchanged.
            mSSL.setUserEnabled(theUser, theEnabled);
        } catch (final PersistenceManagerException mse) {
            throw new DrasatorAuthorizationException(mse);
        }

    }

    /**
     * Returns the Role to Permission mapping for the given parameters.
     *
     * @param theName the role name
     * @param theActionType the action type
     * @param theResourceType the resource type
     * @param theResourceName the resource name
     * @return the permission
     */
    private Permission<URI> getRolePermission(final String theName,
        final ActionType theActionType, final SecurityResourceType theResourceType,
        final String theResourceName) {
        // Builds the permission from three parts: the role as subject, the action, and the object
        // named by type and name.
        final Role<URI> theSubject = mResourceFactory.createRole(theName);
        // The cast assumes the factory returns a PermissionObject for this resource type; if it
        // does not, a ClassCastException is raised before any manager is called.
        final PermissionObject<URI> theObject = (PermissionObject<URI>) mResourceFactory.createNamedResource(
                theResourceType, theResourceName);

        return mResourceFactory.createPermission(theSubject, theActionType, theObject);
    }

    /**
     * Returns the User to Permission mapping for the given parameters.
     *
     * @param theName the user name
     * @param theActionType the action type
     * @param theResourceType the resource type
     * @param theResourceName the resource name
     * @return the permission
     */
    private Permission<URI> getUserPermission(final String theName,
        final ActionType theActionType, final SecurityResourceType theResourceType,
        final String theResourceName) {
        // Same as getRolePermission, except that the subject is a user; the object is cast to
        // PermissionObject in the same way.
        final User<URI> theSubject = mResourceFactory.createUser(theName);
        final PermissionObject<URI> theObject = (PermissionObject<URI>) mResourceFactory.createNamedResource(
                theResourceType, theResourceName);

        return mResourceFactory.createPermission(theSubject, theActionType, theObject);
    }
}
