/*
 * Stands in for user, role, permission and generic-resource administration when authentication is
 * disabled, serving all four manager interfaces from one stateless singleton. Only isSuperUser
 * gives an answer. It compares the name with the constant account name of DummyRealm.DummyAccount,
 * so the single principal DummyRealm returns counts as a super user, and any other name, null
 * included, yields false. Every other method throws OperationNotSupportedException wrapping a new
 * UnsupportedOperationException, without reading its arguments, so there is no shared state and no
 * call order to respect. Callers that administer accounts must catch that exception rather than
 * expect empty results.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.UserManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;

/**
 * <p>Spoofed out UserManager & PermissionManager to ensure all users will all permissions when athentication has been disabled</p>
 */
@Singleton
public class DummySecurityManager implements UserManager, PermissionManager, RoleManager, DrasatorSecurityManager {
    
    /**
     * Guice may call this private constructor because of the annotation. With the class marked
     * singleton, the injector hands out one instance per injector, and other code cannot create
     * one with new.
     */
    @Inject
    private DummySecurityManager() {}

    /**
     * Always throws Not Surrported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorSecurityException, ResourceNotFoundException,
            DrasatorAuthorizationException {
        // OperationNotSupportedException is thrown although this throws clause does not list it,
        // so it must be unchecked or a subtype of a listed exception. The new password is never
        // checked against a policy or stored, and the array is left untouched, so clearing it
        // stays the caller's job.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Surrported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void deleteUser(final String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException,
            DrasatorAuthorizationException {
        // Even the anonymous name reaches this throw, and ResourceNotFoundException is never
        // raised here.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Surrported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public Collection<String> getAllUsers() throws DrasatorSecurityException, DrasatorAuthorizationException {
        // Listing code receives an exception, never an empty collection, so it must handle the
        // exception if it wants to show an empty list.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
    
    /**
     * Always throws Not Surrported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public Collection<String> getUserRoles(final String theUsername) throws DrasatorSecurityException,
                                                                   ResourceNotFoundException,
                                                                   DrasatorAuthorizationException {
        // Roles for the anonymous account are refused too, matching DummyAccount reporting no
        // roles. Its access rests on its single wildcard string permission instead.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always returns {@code true} for the anonymous user
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isSuperUser(final String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {

        // Anonymous IS a super user
        return DummyRealm.DummyAccount.USERNAME.equals(theUsername);
    }

    /**
     * Always throws Not Surrported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isUserEnabled(final String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
        // Unlike isSuperUser, this query does not single out the anonymous name, so asking whether
        // that user is enabled throws as well.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Surrported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException, ResourceNotFoundException,
            OperationNotSupportedException, DrasatorAuthorizationException {

        // The enabled flag is ignored, and the call has no effect apart from the exception.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorSecurityException,
                                                                                    ResourceNotFoundException,
                                                                                    DrasatorAuthorizationException {
        // Whatever the collection holds, including null or nothing, the outcome is the same
        // exception, and no roles are replaced.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
    
    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void addRolePerm(final String theRolename,
                            final ActionType theActionType,
                            final SecurityResourceType theResourceType,
                            final String theResourceName)
                                                         throws DrasatorSecurityException,
                                                                ResourceNotFoundException,
                                                                ResourceExistsException,
                                                                DrasatorAuthorizationException {
        
        // Role permission grants cannot be recorded. The action, resource type and name are not
        // validated, so ResourceNotFoundException and ResourceExistsException never arise from
        // this method.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void addUserPerm(final String theUsername,
                            final ActionType theActionType,
                            final SecurityResourceType theResourceType,
                            final String theResourceName)
                                                         throws DrasatorSecurityException,
                                                                ResourceNotFoundException,
                                                                ResourceExistsException,
                                                                DrasatorAuthorizationException {

        // Per-user grants are refused too, even for the anonymous name, whose access is fixed by
        // the realm's wildcard permission.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void deleteRolePerm(final String theRolename,
                               final ActionType theActionType,
                               final SecurityResourceType theResourceType,
                               final String theResourceName)
                                                            throws DrasatorSecurityException,
                                                                   ResourceNotFoundException,
                                                                   DrasatorAuthorizationException {
        // Removing a role permission throws rather than returning quietly, so a caller cannot
        // mistake the call for a completed revocation.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
    
    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void deleteUserPerm(final String theUsername,
                               final ActionType theActionType,
                               final SecurityResourceType theResourceType,
                               final String theResourceName)
                                                            throws DrasatorSecurityException,
                                                                   ResourceNotFoundException,
                                                                   DrasatorAuthorizationException {
        // Revoking a user permission likewise fails. The anonymous account's wildcard permission
        // in DummyRealm cannot be narrowed through this manager.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
    
    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public Collection<String> getEffectiveUserPerms(final String theUsername) throws DrasatorSecurityException,
                                                                             ResourceNotFoundException,
                                                                             DrasatorAuthorizationException {
        // Effective permissions are not reported here, even though DummyRealm grants the anonymous
        // account its wildcard string permission.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
    
    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public Collection<String> getRolePerms(final String theUsername)
                                                                 throws DrasatorSecurityException,
                                                                        ResourceNotFoundException,
                                                                        DrasatorAuthorizationException {
        // The parameter is named as a username but is never read, so the role-permission lookup
        // throws for any value.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
    
    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public Collection<String> getUserPerms(final String theUsername) throws DrasatorSecurityException,
                                                                             ResourceNotFoundException,
                                                                             DrasatorAuthorizationException {
        // Direct user permissions are not listed. The same exception type and cause come back as
        // for every other refused operation.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void addRole(final String theRole)
                         throws DrasatorSecurityException,
                                DrasatorAuthorizationException,
                                ResourceExistsException {
        // New roles cannot be created, and getAllRoles and getUsersWithRole refuse as well, so
        // roles can neither be added nor read back through this manager.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void deleteRole(final String theRole,
                           final boolean isForce)
                                                 throws DrasatorSecurityException,
                                                        ResourceNotFoundException,
                                                        ResourceInUseException,
                                                        DrasatorAuthorizationException {
        // The force flag makes no difference, because the removal is refused before any in-use
        // check. ResourceInUseException therefore never comes from here.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public Collection<String> getAllRoles() throws DrasatorSecurityException,
                                 DrasatorAuthorizationException {
        // Roles are not enumerated, so a caller building a role list gets this exception instead
        // of an empty collection.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public Collection<String> getUsersWithRole(final String theRole)
                                                                                 throws DrasatorSecurityException,
                                                                                        DrasatorAuthorizationException,
                                                                                        ResourceNotFoundException {
        // Membership queries fail for every role name, null included, since theRole is never
        // inspected.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
    
    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void addUser(final String theUsername,
                                    final boolean theSuper,
                                    final char[] thePW)
                                                       throws DrasatorSecurityException,
                                                              ResourceExistsException,
                                                              DrasatorAuthorizationException {
        // Creating a user, super or not, is refused. The password array is neither checked nor
        // kept, so no password policy check happens here.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
    
    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void addUserRole(final String theUserName,
                                    final String theRole)
                         throws DrasatorSecurityException,
                                            ResourceNotFoundException,
                                            DrasatorAuthorizationException {
        // Assigning a role fails whether or not the user or role would exist, because neither name
        // is looked up.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void deleteUserRole(final String theUserName,
                                    final String theRole)
                         throws DrasatorSecurityException,
                                            ResourceNotFoundException,
                                            DrasatorAuthorizationException {
        // Removing a role assignment is refused the same way, with nothing looked up beforehand.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void addGenericSecurityResource(final GenericSecurityResourceType theResourceType, final String theResourceName) throws ResourceExistsException, DrasatorAuthorizationException, DrasatorSecurityException {
        // Generic security resources cannot be registered, and ResourceExistsException is declared
        // but never thrown here.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Always throws Not Supported
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void deleteGenericSecurityResource(final GenericSecurityResourceType theResourceType, final String theResourceName) throws ResourceNotFoundException, DrasatorAuthorizationException, DrasatorSecurityException {
        // Unregistering a resource is refused as well. ResourceNotFoundException is declared but
        // never thrown, so callers only ever see the not-supported exception.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
}
