/*
 * Removes one permission from a user, mirroring the grant command. The action and object options
 * are resolved to an action type, a resource type and a resource name, and each is checked for
 * null before any server call. They are then passed with the username to the permission manager's
 * deleteUserPerm. Not-found errors keep their own message, and ResourceExistsException is reported
 * with the user.revoke.permission.not.exist message.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * Revoke user permissions.
 * 
 * 
 */
@Command(name="revoke",
         description="Revokes user permission.")
public final class UserRevoke extends SecureDrasatorAdminCommand<Void> {

	/**
	 * The value is resolved by getActionType in performSecure, and text it cannot map ends the
	 * command with user.revoke.invalid.action.
	 */
	@Option(required=true,
	        name={"-a", "--action"},
			description = "Action to be permitted: [read,write,create,delete,grant,revoke,execute,all].",
			title="action")
	public String mAction;

	/**
	 * Same object syntax as grant: "db:myDb", "user:*" and "*" all fit.
	 */
	@Option(required=true,
	        name={"-o", "--object"},
			description = "Target resource (user:username, db:databasename).",
			title="obj")
	@Pattern(regex = "([A-Za-z_]{1}[A-Za-z0-9_-]*|\\*|((user|role|db|named-graph|metadata|admin|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)))*))")
	public String mObject;

	@Arguments(description = "User whose permission is to be revoked.",
	           required=true,
	           title="username")
	@Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	public String mRevokeUsername;

	@Inject
	public UserRevoke(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		ActionType aActionType = getActionType(mAction);
		if (aActionType == null) {
			throw new CliException(get("user.revoke.invalid.action", mAction));
		}

		// A null resource type stops the command here, before the server is contacted.
		SecurityResourceType aResourceType = getResourceType(mObject);
		if (aResourceType == null) {
			throw new CliException(get("user.revoke.invalid.resource.type", mObject));
		}

		// The name comes from the same object text as the type, so both describe one resource.
		String aResourceName = getResourceName(mObject);

		try {
			getAdminConnection().getPermissionManager().deleteUserPerm(mRevokeUsername, aActionType, aResourceType, aResourceName);
			System.out.println(get("user.revoke.success"));
		}
		catch (ResourceNotFoundException e) {
			throw new CliException(e.getMessage());
		}
		catch (ResourceExistsException e) {
			throw new CliException(get("user.revoke.permission.not.exist"));
		}
	}
}
