/*
 * Works like the grant command in reverse: it parses the action and the type:name target, builds
 * the matching permission for the named user and asks the server's permission manager to delete
 * it. Unlike grant, the action option has no regex, so the null check on the converted ActionType
 * is the only check on the action before the server call. Server-side security exceptions are
 * rewrapped as CliException with localized messages, and the type and name errors reuse the grant
 * message keys.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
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

@Command(name = "revoke",
        description = "Revokes user permission.",
        discussion = "Revoke a permission held by a user.",
        examples = {" * Revoke the write permission for user over a database",
                "   $ drasator-admin user revoke -a write -o db:theDb theUser"})
public final class UserRevoke extends SecureDrasatorAdminCommand<Void> {

    // Accepted as free text; an unrecognized word is caught only after conversion in
    // performSecure.
    @Option(required = true,
            name = {"-a", "--action"},
            description = "Action to be permitted: [read,write,create,delete,grant,revoke,execute,all].",
            title = "action")
    public String mAction;

    // Same type:name form as for grant, such as db:theDb; both resource parsers read this string.
    @Option(required = true,
            name = {"-o", "--object"},
            description = "Target resource (user:username, db:databasename).",
            title = "obj")
    public String mObject;

    @Arguments(required = true,
            description = "User whose permission is to be revoked.",
            title = "username")
    public String mRevokeUsername;

    @Inject
    public UserRevoke(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        // parse the action type. verify it is a valid actionType
        ActionType aActionType = getActionType(mAction);

        // Stops with the raw input in the message when the action cannot be converted, before the
        // server is contacted.
        if (aActionType == null) {
            throw new CliException(get("revoke.invalid.action", mAction));
        }

        SecurityResourceType aResourceType = getResourceType(mObject);

        String aResourceName = getResourceName(mObject);

        try {
            // Backslashes split the resource name into a list, so a\b gives ["a", "b"] and a plain
            // name gives a single element.
            theConn.getPermissionManager().deleteUserPerm(Permissions.create(mRevokeUsername, aActionType, aResourceType, Splitter.on('\\').splitToList(aResourceName)));
            // Reached only when deleteUserPerm returns normally.
            System.out.println(get("revoke.success"));
        } catch (ResourceNotFoundException e) {
            throw new CliException(e.getMessage());
        } catch (ResourceExistsException e) {
            // A ResourceExistsException is reported with the revoke.permission.not.exist message,
            // which names neither the user nor the resource.
            throw new CliException(get("revoke.permission.not.exist"));
        } catch (ResourceInvalidTypeException e) {
            // Reports the type as parsed from mObject, through the grant message key.
            throw new CliException(get("grant.invalid.resource.type", aResourceType.id()));
        } catch (ResourceInvalidNameException e) {
            throw new CliException(get("grant.invalid.resource.name", aResourceName));
        }
    }

}
