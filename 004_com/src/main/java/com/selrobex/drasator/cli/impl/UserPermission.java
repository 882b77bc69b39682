/*
 * Lists every permission a user holds, both granted directly and inherited through roles. It
 * collects the user's direct permissions and, for each of the user's roles, that role's
 * permissions into one map keyed by source. Sources with no permissions are left out. It then
 * prints either a no-permissions message or the grouped permission strings through the inherited
 * output helper.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

@Command (name = "permission",
          description = "List a users permissions",
          discussion = "Lists all of a user permissions to perform a specific actions against resources within Drasator.",
          examples = {
                       "* List a users's permissions",
                       "  $ drasator-admin user permissions theUserName"
          })
public final class UserPermission extends Permission {

    @Arguments (required = true, description = "User whose permissions are to be listed.",
                title = "username"
    )
    @Pattern (regex = "[A-Za-z_]{1}[A-Za-z0-9_/\\-\\@\\.]*")
    public String mPermissionUsername;

    @Inject
    public UserPermission(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            // HashMap keys carry no ordering, so the map itself imposes no order on the sources.
            Map<String, Collection<com.selrobex.drasator.security.Permission>> aPermissionsBySource = Maps.newHashMap();
            // Copying into a HashSet removes duplicates within one source; the same permission
            // held directly and through a role still appears under both.
            Set<com.selrobex.drasator.security.Permission> aUserPermissions = Sets.newHashSet(theConn.getPermissionManager().getUserPerms(mPermissionUsername));
            // Square brackets mark the entry for direct grants, setting it apart from the plain
            // role-name keys.
            String aUserSource = "[" + mPermissionUsername + "]";
            if (!aUserPermissions.isEmpty()) {
                aPermissionsBySource.put(aUserSource, aUserPermissions);
            }

            // Role names are also put in a set, so a role returned twice is queried only once.
            Set<String> aRoles = Sets.newHashSet(theConn.getUserManager().getUserRoles(mPermissionUsername));
            for (String aRole : aRoles) {
                Set<com.selrobex.drasator.security.Permission> aRolePerms = Sets.newHashSet(theConn.getPermissionManager().getRolePerms(aRole));
                if (!aRolePerms.isEmpty()) {
                    aPermissionsBySource.put(aRole, aRolePerms);
                }
            }

            // Empty only when neither the user nor any of their roles holds a permission, since
            // empty sources were never added.
            if (aPermissionsBySource.isEmpty()) {
                System.out.println(get("user.no.permissions", mPermissionUsername));
            } else {
                outputPermissionStrings(aPermissionsBySource, true);
            }
        } catch (ResourceNotFoundException e) {
            // A not-found error from any of the lookups, including a role lookup, is reported as
            // the user not existing.
            throw new CliException(get("no.such.user", mPermissionUsername));
        }
    }
}
