/*
 * Grants one permission directly to a user. The action text and the object string are converted
 * into an action type, a resource type and a resource name by inherited helpers. An unrecognized
 * action or resource type aborts before any server call. The permission is then built for the user
 * with an empty extra-argument array and added through the permission manager, and server errors
 * for a missing resource or an existing grant become CLI errors.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

@Command (name = "grant",
          description = "Grants a permission to a user.",
          discussion = "Grants a user permission to perform a specific action against a resource within Drasator.",
          examples = {
                       "* Grant a user the read permission to a database",
                       "  $ drasator-admin user grant -a read -o db:myDb theUserName"
          })
public final class UserGrant extends SecureDrasatorAdminCommand<Void> {

    @Option (name = {"-a", "--action"},
              description = "Action to be permitted: [read,write,create,delete,grant,revoke,execute,all].",
              title = "action", required = true
    )
    @Pattern (regex = "(create|delete|read|write|revoke|grant|execute|all)")
    public String mAction;

    @Option (name = {"-o", "--object"},
              description = "Target resource (user:username, db:databasename).",
              title = "obj", required = true
    )
    @Pattern (regex = "([A-Za-z_]{1}[A-Za-z0-9_/\\-\\@\\.]*|\\*|((user|role|db|named-graph|metadata|admin|virtual-graph|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_#\\-\\@\\.]*)))*)(\\\\[^\\\\]+)?)"
    )
    public String mObject;

    @Arguments (required = true, description = "User to be granted the permission.",
                title = "username"
    )
    @Pattern (regex = "[A-Za-z_]{1}[A-Za-z0-9_/\\-\\@\\.]*")
    public String mGrantUsername;

    @Inject
    public UserGrant(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // The action is checked before the object, so if both are invalid only the action error is
        // reported.
        ActionType aActionType = getActionType(mAction);
        if (aActionType == null) {
            throw new CliException(get("grant.invalid.action", mAction));
        }
        SecurityResourceType aResourceType = getResourceType(mObject);
        if (aResourceType == null) {
            throw new CliException(get("grant.invalid.resource.type", mObject));
        }
        String aResourceName = getResourceName(mObject);

        try {
            // The empty array means the permission is built from the user, action, resource type
            // and name alone.
            theConn.getPermissionManager().addUserPerm(Permissions.create(mGrantUsername, aActionType, aResourceType, aResourceName, new String[0]));
            System.out.println(get("grant.success"));
        } catch (ResourceNotFoundException e) {
            // The server's own message is passed through unchanged, so it names whatever was not
            // found.
            throw new CliException(e.getMessage());
        } catch (ResourceExistsException e) {
            // A grant that already exists is reported as an error, not silently accepted.
            throw new CliException(get("grant.permission.already.exists", "User", mGrantUsername));
        }
    }
}
