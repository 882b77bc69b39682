/*
 * Implements the role revoke command, the counterpart of grant. It resolves a single -a action and
 * the -o object into a permission for the named role and deletes that permission through the
 * permission manager. Caught security exceptions become CLI errors, and the invalid type and
 * invalid name cases reuse the grant message keys.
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

@Command(name = "revoke", description = "Revokes a permission associated to a role.")
public final class RoleRevoke extends SecureDrasatorAdminCommand<Void> {

	/**
	 * Unlike grant, this takes only one action string, so there is no first-value selection and no
	 * notice.
	 */
	@Option(required = true,
			name = {"-a", "--action"},
			description = "Action to be revoked: [read,write,create,delete,grant,revoke,execute,all].",
			title = "action")
	public String mAction;

	@Option(required = true,
			name = {"-o", "--object"},
			description = "Target resource (user:username, db:databasename).",
			title = "obj")
	public String mObject;

	@Arguments(required = true, description = "Role whose permission is to be revoked.", title = "role name")
	public String mRolename;

	@Inject
	public RoleRevoke(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(AdminConnection theConn) throws DrasatorException {

		// An unrecognized action word yields null and stops the command before the object is
		// parsed or the server is contacted.
		final ActionType aActionType = getActionType(mAction);

		if (aActionType == null) {
			throw new CliException(get("revoke.invalid.action", mAction));
		}

		final SecurityResourceType aResourceType = getResourceType(mObject);

		final String aResourceName = getResourceName(mObject);
		try {
			// The resource name is split on backslashes exactly as in grant, so a\b becomes [a,
			// b].
			theConn.getPermissionManager()
			       .deleteRolePerm(Permissions.create(mRolename,
			                                              aActionType,
			                                              aResourceType, Splitter.on('\\').splitToList(aResourceName)));
			System.out.println(get("revoke.success"));
		}
		catch (ResourceNotFoundException e) {
			throw new CliException(e.getMessage());
		}
		catch (ResourceExistsException e) {
			throw new CliException(get("revoke.permission.not.exist", mRolename));
		}
		catch (ResourceInvalidTypeException e) {
			throw new CliException(get("grant.invalid.resource.type",
			                     aResourceType.id()));
		}
		catch (ResourceInvalidNameException e) {
			throw new CliException(get("grant.invalid.resource.name", aResourceName));
		}
	}
}
