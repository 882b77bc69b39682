/*
 * Declares grant and revoke by name, plus a shared helper that adds one user permission and treats
 * an existing one as success.
 */
package com.selrobex.drasator.virtual.security;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ResourceExistsException;

public interface PermissionGrantRevoke {
    public void grant(String name);

    public void revoke(String name);

    /**
     * Catching ResourceExistsException makes a repeated grant a no-op, so calling grant twice for
     * the same user and resource does not fail.
     */
    static void grantOrNoop(final String aUser, final CoreResourceType resourceType, final ActionType permission, final String resource, Kernel kernel) {
        try {
            kernel.getPermissionManager().addUserPerm(Permissions.create(aUser, permission, resourceType, resource, new String[]{}));
        } catch (ResourceExistsException e) {

        }
    }
}
