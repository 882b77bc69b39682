/*
 * Parses the action and the type:name target given on the command line, builds a permission for
 * the named user and asks the server's permission manager to add it, then prints a success
 * message. The action is first limited by the option's regex and then converted. A null result
 * stops the command before any server call. Each security exception from the server is turned into
 * a CliException with a localized message, so the caller sees one error type.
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
import com.selrobex.drasator.security.ResourceInvalidNameException;
import com.selrobex.drasator.security.ResourceInvalidTypeException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Splitter;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * <p>Command to grant a user permission to the administrative system</p>
 *
 */

@Command(name = "grant",
        description = "Grants a permission to a user.",
        discussion = "Grants a user permission to perform a specific action against a resource within Drasator.",
        examples = {"* Grant a user the read permission to a database",
                "  $ drasator-admin user grant -a read -o db:myDb theUserName"})
public final class UserGrant extends SecureDrasatorAdminCommand<Void> {

    // Besides matching the regex, the value must also convert to a non-null ActionType in
    // performSecure. The regex allows the same eight words that the description lists.
    @Option(required = true,
            name = {"-a", "--action"},
            description = "Action to be permitted: [read,write,create,delete,grant,revoke,execute,all].",
            title = "action")
    @Pattern(regex = "(create|delete|read|write|revoke|grant|execute|all)")
    public String mAction;

    // Expected in type:name form, such as db:myDb; the same string is passed to both
    // getResourceType and getResourceName.
    @Option(required = true,
            name = {"-o", "--object"},
            description = "Target resource (user:username, db:databasename).",
            title = "obj")
    public String mObject;

    @Arguments(required = true,
            description = "User to be granted the permission.",
            title = "username")
    public String mGrantUsername;

    @Inject
    public UserGrant(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        // parse the action type. verify it is a valid actionType
        ActionType aActionType = getActionType(mAction);

        // A null ActionType is treated as an invalid action and reported with the raw input, so no
        // permission request is sent.
        if (aActionType == null) {
            throw new CliException(get("grant.invalid.action", mAction));
        }

        SecurityResourceType aResourceType = getResourceType(mObject);

        String aResourceName = getResourceName(mObject);

        try {
            // The resource name is split on backslashes into a list, so a\b becomes ["a", "b"] and
            // a name with no backslash becomes a one-element list.
            theConn.getPermissionManager().addUserPerm(Permissions.create(mGrantUsername, aActionType, aResourceType, Splitter.on('\\').splitToList(aResourceName)));
            // Printed only after addUserPerm returns without throwing.
            System.out.println(get("grant.success"));
        } catch (ResourceNotFoundException e) {
            // The server's own message is passed through unchanged, unlike the other cases below.
            throw new CliException(e.getMessage());
        } catch (ResourceExistsException e) {
            // A grant of a permission the user already holds ends here.
            throw new CliException(get("grant.permission.already.exists", "User", mGrantUsername));
        } catch (ResourceInvalidTypeException e) {
            // Uses aResourceType.id() so the message shows the type as parsed from the object
            // option.
            throw new CliException(get("grant.invalid.resource.type", aResourceType.id()));
        } catch (ResourceInvalidNameException e) {
            throw new CliException(get("grant.invalid.resource.name", aResourceName));
        }
    }
}
