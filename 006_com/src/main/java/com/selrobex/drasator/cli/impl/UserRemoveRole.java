/*
 * Takes one role away from a user through the user manager's deleteUserRole and prints a
 * confirmation naming both. When that call raises ResourceNotFoundException, the exception's own
 * message becomes the CLI error.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * <p>Remove a role from a particular user.</p>
 *
 */
@Command(name="removerole",
         description="Removes a role from a user.",
         discussion="Removes a role from a user effectively removing all permissions granted to the user via the role.",
         examples = {"* Remove the 'writer' role from the user 'bob':", "    $ drasator-admin user removerole --role writer bob"})
public final class UserRemoveRole extends SecureDrasatorAdminCommand<Void> {

	// Role and username share one pattern: the first character is a letter or underscore, then
	// letters, digits, underscores or hyphens follow.
	@Option(name={"-R", "--role"}, title="role", description="Role to be removed.", required=true)
	@Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	public String mRole;

	@Arguments(title="username", description="User whose role is to be removed.", required=true)
	@Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	public String mUsername;

	@Inject
	public UserRemoveRole(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure() throws DrasatorAuthorizationException, DrasatorSecurityException, CliException {
		try {
			getAdminConnection().getUserManager().deleteUserRole(mUsername, mRole);
			// The role is passed to the message before the username.
			System.out.println(get("user.remove.role.success", mRole, mUsername));
		}
		catch (ResourceNotFoundException e) {
			// The exception's own text is reused here, not a fixed no.such.user message, so it can
			// describe whichever lookup failed.
			throw new CliException(e.getMessage());
		}
	}
}
