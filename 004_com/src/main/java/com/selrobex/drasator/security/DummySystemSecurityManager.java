/*
 * A do-nothing SystemSecurityManager that Guice provides as a singleton. Every method that changes
 * users, roles, role assignments, permissions or passwords returns at once without storing
 * anything, so no call affects a later one. Queries answer from no data. Methods that return sets,
 * collections, strings or the password change time return null, and every boolean check returns
 * false. No state is kept, so the methods may be called in any order.
 */
package com.selrobex.drasator.security;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Guice makes at most one instance per injector, and the private injected constructor leaves
 * injection as the way to obtain it.
 */
@Singleton
public class DummySystemSecurityManager implements SystemSecurityManager {

    @Inject
    private DummySystemSecurityManager(){
    }

    /**
     * The listener is not kept, so it is never notified; no change ever happens that could be
     * reported.
     */
    public void addListener(SecurityChangedListener theListener) {
    }

    @Override
    public void add(User theUser) throws SecurityManagerException, DrasatorSecurityException {
    }

    /**
     * Like the other add overloads, this ignores the user and the password array; the array is
     * neither read nor cleared.
     */
    public void add(User theUser, char[] thePassword) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void add(User theUser, PasswordData thePassword) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void setPassword(User theUser, PasswordData thePassword) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void add(Role theRole) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void add(RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void add(PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void delete(User theUser) throws SecurityManagerException, DrasatorSecurityException {
    }

    /**
     * The force flag is ignored along with the role.
     */
    @Override
    public void delete(Role theRole, boolean force) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void delete(RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void delete(PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
    }

    /**
     * The bulk deletes below also do nothing; the existence checks answer false before and after
     * them alike.
     */
    public void deleteAllUsers() throws SecurityManagerException, DrasatorSecurityException {
    }

    public void deleteAllRoles(boolean force) throws SecurityManagerException, DrasatorSecurityException {
    }

    public void deleteAllRoleAssignments() throws SecurityManagerException, DrasatorSecurityException {
    }

    public void deleteAllPermissions() throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public ImmutableSet<User> users() throws SecurityManagerException, DrasatorSecurityException {
        // Returns null rather than an empty set, so a caller that iterates the result has to check
        // for null first.
        return null;
    }

    @Override
    public ImmutableSet<Role> roles() throws SecurityManagerException, DrasatorSecurityException {
        return null;
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        return null;
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(Role theRole) throws SecurityManagerException, DrasatorSecurityException {
        return null;
    }

    public ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException, DrasatorSecurityException {
        return null;
    }

    @Override
    public ImmutableSet<PermissionResource> permissionsOf(PermissionSubject theSubject) throws SecurityManagerException, DrasatorSecurityException {
        // Null for any subject, so no subject is shown to hold any permission.
        return null;
    }

    public ImmutableSet<PermissionResource> permissionsOver(PermissionObject theObject) throws SecurityManagerException, DrasatorSecurityException {
        return null;
    }

    @Override
    public ImmutableSet<PermissionResource> effectiveUserPermissions(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // Null for any user, as with the other permission queries.
        return null;
    }

    @Override
    public String encryptedPassword(User theUser) throws SecurityManagerException, DrasatorSecurityException {
      // Both password queries return null, so no stored form of a password is available for any
      // user.
      return null;
    }

    @Override
    public String sha1Password(User theUser) throws SecurityManagerException, DrasatorSecurityException {
      return null;
    }

    @Override
    public Long passwordChangedTime(User theUser) throws SecurityManagerException, DrasatorSecurityException {
      // The boxed Long return type lets this method give null.
      return null;
    }

    /**
     * Nothing is cached, so there is nothing to reload.
     */
    @Override
    public void refresh() throws SecurityManagerException {
    }

    @Override
    public boolean userExists(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // False for every user, even one just passed to add, since add stores nothing.
        return false;
    }

    public boolean roleExists(Role theRole) throws SecurityManagerException, DrasatorSecurityException {
        return false;
    }

    @Override
    public boolean roleAssignmentExists(RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
        return false;
    }

    public boolean permissionExists(PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
        return false;
    }

    public ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException, DrasatorSecurityException {
        return null;
    }

    @Override
    public boolean isSuperUser(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // No user is a superuser, and setSuperuser below does not change that.
        return false;
    }

    @Override
    public boolean isUserEnabled(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // Every user counts as disabled, and setUserEnabled does not change the answer.
        return false;
    }

    public boolean verifyPassword(User theUser, char[] thePassword) throws SecurityManagerException, DrasatorSecurityException {
        // Rejects every password for every user, including one just set with setPassword.
        return false;
    }

    @Override
    public void setPassword(User theUser, char[] theNewPassword) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void setUserEnabled(User theUser, boolean theEnabled) throws SecurityManagerException, DrasatorSecurityException {
    }

    @Override
    public void setSuperuser(User theUser, boolean theSuperuser) throws SecurityManagerException, DrasatorSecurityException {
    }

    /**
     * No resources are held, so there is nothing to release.
     */
    public void dispose() {
    }
}
