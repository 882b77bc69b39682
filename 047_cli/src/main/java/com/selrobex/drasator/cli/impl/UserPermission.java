/*
 * Command that lists every permission a user holds, grouped by where it comes from. It fetches the
 * user's direct permissions and then the permissions of each role the user has, keeps only the
 * non-empty groups in a map keyed by source, and hands that map to outputPermissionStrings from
 * the Permission superclass. When no group has any permission a single localized "no permissions"
 * line is printed instead, and an unknown user becomes a CliException.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

@Command(
        name = "permission",
        description = "List a user's permissions",
        discussion = "Lists all of a user's permissions to perform a specific actions against resources within Drasator.",
        examples = {"* List a users's permissions",
                    "  $ drasator-admin user permission theUserName"}
)
public final class UserPermission extends Permission {

    @Arguments(
            required = true,
            description = "User whose permissions are to be listed.",
            title = "username"
    )
    public String mPermissionUsername;

    @Inject
    public UserPermission(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        try {
            // Keys are sources: the user's own permissions under the bracketed user name, each
            // role's permissions under the role name; as a HashMap it has no defined order.
            Map<String, Collection<com.selrobex.drasator.security.Permission>> aPermissionsBySource = Maps.newHashMap();
            final Set<com.selrobex.drasator.security.Permission> aUserPermissions = Sets.newHashSet(theConn.getPermissionManager().getUserPerms(mPermissionUsername));
            // Brackets keep the user's own group apart from a role that happens to share the
            // user's name, e.g. user "admin" becomes "[admin]" next to role "admin".
            final String aUserSource = "[" + mPermissionUsername + "]";
            // Empty groups are skipped so that an empty map means the user has no permissions from
            // any source.
            if (!aUserPermissions.isEmpty()) {
                aPermissionsBySource.put(aUserSource, aUserPermissions);
            }
            // Copying into a set drops duplicate role names, so each role is queried once.
            final Set<String> aRoles = Sets.newHashSet(theConn.getUserManager().getUserRoles(mPermissionUsername));
            for (final String aRole : aRoles) {
                final Set<com.selrobex.drasator.security.Permission> aRolePerms = Sets.newHashSet(theConn.getPermissionManager().getRolePerms(aRole));
                if (!aRolePerms.isEmpty())
                    aPermissionsBySource.put(aRole, aRolePerms);
            }

            // Covers both a user with no roles and one whose roles all grant nothing.
            if (aPermissionsBySource.isEmpty()) {
                System.out.println(get("user.no.permissions", mPermissionUsername));
            } else {
                outputPermissionStrings(aPermissionsBySource, true);
            }
        }
        catch (ResourceNotFoundException e) {
            // Either the user lookup or the role lookup throwing not-found ends in the same
            // no-such-user message.
            throw new CliException(get("no.such.user", mPermissionUsername));
        }
    }
}
