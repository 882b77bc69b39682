/*
 * Grants the calling user a set of permissions on a named resource, and removes every user and
 * role permission on that resource, with both jobs run inside a super-user context built from the
 * kernel's security manager. Subclasses supply two pieces: toResourceName turns a plain name into
 * the resource string, and grantPerms chooses which actions to add. grant and revoke both convert
 * the name first and then run their work in that context. A failure comes back as an
 * ExecutionException, and it is unwrapped the same way in both methods.
 */
package com.selrobex.drasator.virtual.security;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Throwables;

public abstract class AbstractPermissionGrantRevokeImpl {
    protected final Kernel mKernel;
    protected final CoreResourceType mResourceType;

    public AbstractPermissionGrantRevokeImpl(Kernel kernel, CoreResourceType resourceType) {
        this.mKernel = kernel;
        this.mResourceType = resourceType;
    }

    /**
     * Must give the same string for the same name on every call, because revoke finds what grant
     * added only by comparing this string.
     */
    protected abstract String toResourceName(final String name);

    public void grant(String name) {
        final String resource = toResourceName(name);

        try {
            // The username is read before the super-user block runs, while the caller's identity
            // is still current, so the permissions go to the caller.
            final String aUser = ShiroUtils.getAuthenticatedUsername();

            ShiroUtils.<Object>createSuperUser(mKernel.getSecurityManager()).execute(() -> {
                grantPerms(aUser, resource);
                return null;
            });
        }
        catch (ExecutionException e) {
            // A DrasatorException raised inside the block is rethrown as is; any other cause is
            // wrapped in a new DrasatorException.
            Throwables.throwIfInstanceOf(e.getCause(), DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    public abstract void grantPerms(String aUser, String resource);

    public void revoke(final String name) {
        final String resource = toResourceName(name);

        try {
            ShiroUtils.<Object>createSuperUser(mKernel.getSecurityManager()).execute(() -> {
                // A user permission matches only when its resource type equals this instance's
                // type and its first resource name equals the converted name; any later resource
                // names are not compared.
                for (String u : mKernel.getUserManager().getAllUsers()) {
                    for (Permission aPerm : mKernel.getPermissionManager().getUserPerms(u)) {
                        if (aPerm.getResourceType().equals(mResourceType) &&
                            aPerm.getResourceNames().get(0).equals(resource)) {
                            mKernel.getPermissionManager().deleteUserPerm(aPerm);
                        }
                    }
                }

                // Role permissions are matched by the same test as user permissions, so a revoke
                // clears the resource for users and roles alike.
                for (String aRole : mKernel.getRoleManager().getAllRoles()) {
                    for (Permission aPerm : mKernel.getPermissionManager().getRolePerms(aRole)) {
                        if (aPerm.getResourceType().equals(mResourceType) &&
                            aPerm.getResourceNames().get(0).equals(resource)) {
                            mKernel.getPermissionManager().deleteRolePerm(aPerm);
                        }
                    }
                }

                return null;
            });
        }
        catch (ExecutionException e) {
            Throwables.throwIfInstanceOf(e.getCause(), DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Adds this instance's resource type, so subclasses pass only the action and the resource.
     */
    protected void grantOrNoop(String aUser, ActionType permission, String resource, Kernel kernel) {
        PermissionGrantRevoke.grantOrNoop(aUser, mResourceType, permission, resource, kernel);
    }
}
