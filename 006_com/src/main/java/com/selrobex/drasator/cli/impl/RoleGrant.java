/*
 * Grants one permission to a role. The action option is resolved to an ActionType and the object
 * string is split into a resource type and a resource name, and both go to the permission manager
 * together with the role. Validation runs first on the action and then on the resource, before any
 * server call, so an invalid value never reaches the server.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

@Command(name = "grant",
         description = "Grants a permission to a role.",
         discussion = "Grants the specified permission to the role.  Only one action (-a/--action) can be specified per role grant.",
         examples = { "* Grant the 'aRoleName' role the 'create' permission over db:*, ie, the permission to create databases",
                      "    $ drasator-admin role grant -n aRoleName -a create -o db:*" })
public final class RoleGrant extends SecureDrasatorAdminCommand<Void> {

    // Also embedded in the action option's help text, so the accepted names show up in usage
    // output.
    public static final String PERMISSION_ACTIONS = "[read,write,create,delete,grant,revoke,execute,all]";

    // Declared as a list, so repeating -a collects several values; only the first is used.
    @Option(required = true,
            name = {"-a", "--action"},
            arity = 1,
            description = "Action to be permitted: " + PERMISSION_ACTIONS + ".",
            title = "action" )
    public List<String> mAction;

    @Arguments(required = true,
               description = "Role to which the permission is to be added.",
               title = "role name")
    public String mRole;

    @Option(required = true,
            name = { "-o", "--object" },
            description = "Target resource (user:username, db:databasename).",
            title = "obj")
    public String mObject;

    @Inject
    public RoleGrant(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure() throws DrasatorSecurityException, CliException {
        // Guards against a list that exists but holds no values.
        if (mAction.isEmpty()) {
            throw new CliException("role.grant.missing.action");
        }

        // The null default cannot be returned here, because the list was just checked to be
        // non-empty.
        final String aFirst = Iterables.getFirst(mAction, null);

        // Extra actions are not rejected; the user is told which one will be applied, so "-a read
        // -a write" grants only read.
        if (mAction.size() > 1) {
            System.out.println(get("role.grant.multiple.values", aFirst));
        }

        final ActionType aActionType = getActionType(aFirst);

        // A null from getActionType means the name is not a known action.
        if (aActionType == null) {
            throw new CliException(get("role.grant.invalid.action", mAction));
        }

        // The object text, such as "db:myDb", is parsed twice: once here for its type and once
        // below for its name.
        final SecurityResourceType aResourceType = getResourceType(mObject);

        if (aResourceType == null) {
            throw new CliException(get("role.grant.invalid.resource.type", mObject));
        }

        final String aResourceName = getResourceName(mObject);

        try {
            getAdminConnection().getPermissionManager().addRolePerm(mRole, aActionType, aResourceType, aResourceName);
            System.out.println(get("role.grant.success"));
        }
        catch (ResourceNotFoundException e) {
            // A missing role or resource is reported with the server's own message.
            throw new CliException(e.getMessage());
        }
        catch (ResourceExistsException e) {
            // Granting a permission the role already holds is turned into a message naming the
            // role.
            throw new CliException(get("role.grant.permission.already.exists", mRole));
        }
    }
}
