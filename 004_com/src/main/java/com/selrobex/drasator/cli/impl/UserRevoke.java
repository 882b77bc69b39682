/*
 * Removes one permission that was granted directly to a user. The action and object strings are
 * converted into an action type, a resource type and a resource name by inherited helpers, and an
 * unrecognized action or resource type aborts before the server is contacted. The permission is
 * then built with an empty extra-argument array and deleted through the permission manager. Server
 * errors are mapped to localized CLI messages.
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

@Command (name = "revoke",
          description = "Revokes user permission.",
          discussion = "Revoke a permission held by a user.",
          examples = {
                       " * Revoke the write permission for user over a database",
                       "   $ drasator-admin user revoke -a write -o db:theDb theUser"
          })
public final class UserRevoke extends SecureDrasatorAdminCommand<Void> {

    @Option (name = {"-a", "--action"},
              description = "Action to be permitted: [read,write,create,delete,grant,revoke,execute,all].",
              title = "action", required = true
    )
    public String mAction;

    @Option (name = {"-o", "--object"},
              description = "Target resource (user:username, db:databasename).",
              title = "obj", required = true
    )
    @Pattern (regex = "([A-Za-z_]{1}[A-Za-z0-9_/\\-\\@\\.]*|\\*|((user|role|db|named-graph|metadata|admin|virtual-graph|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_#\\-\\@\\.]*)))*)(\\\\[^\\\\]+)?)"
    )
    public String mObject;

    @Arguments (required = true, description = "User whose permission is to be revoked.",
                title = "username"
    )
    @Pattern (regex = "[A-Za-z_]{1}[A-Za-z0-9_/\\-\\@\\.]*")
    public String mRevokeUsername;

    @Inject
    public UserRevoke(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // The action is validated first, so when both action and object are invalid only the
        // action error is shown.
        ActionType aActionType = getActionType(mAction);
        if (aActionType == null) {
            throw new CliException(get("revoke.invalid.action", mAction));
        }
        SecurityResourceType aResourceType = getResourceType(mObject);
        if (aResourceType == null) {
            throw new CliException(get("revoke.invalid.resource.type", mObject));
        }
        String aResourceName = getResourceName(mObject);

        try {
            // The permission must be built with the same fields as the one granted, with an empty
            // extra-argument array, for this delete call.
            theConn.getPermissionManager().deleteUserPerm(Permissions.create(mRevokeUsername, aActionType, aResourceType, aResourceName, new String[0]));
            System.out.println(get("revoke.success"));
        } catch (ResourceNotFoundException e) {
            // The server's message is passed through unchanged.
            throw new CliException(e.getMessage());
        } catch (ResourceExistsException e) {
            // This exception type is reported with the message for a permission that does not
            // exist.
            throw new CliException(get("revoke.permission.not.exist"));
        }
    }
}
