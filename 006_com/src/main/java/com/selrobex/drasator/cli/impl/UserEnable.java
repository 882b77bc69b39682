/*
 * Marks one existing user as enabled through the admin connection's user manager and prints a
 * confirmation. A user the server does not know becomes a CLI error that names that user.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

/**
 * <p>Enable a user so that login can be permitted.</p>
 *
 */
@Command(name="enable",
         description="Enables a user.",
         discussion="Enables a user so that the username can be used for login. ",
         examples={"* Enable the user 'bob':", "    $ drasator-admin user enable bob"})
public final class UserEnable extends SecureDrasatorAdminCommand<Void> {

	// The pattern admits names whose first character is a letter or underscore, followed by
	// letters, digits, underscores or hyphens, so "bob_2" fits and "2bob" does not.
	@Arguments(title="username", description="User name", required=true)
	@Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	public String mUsername;

	@Inject
	public UserEnable(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		try {
			getAdminConnection().getUserManager().setUserEnabled(mUsername, true);

			// Printed only after setUserEnabled returns, so no confirmation appears when that call
			// throws.
			System.out.println(get("user.enable.success", mUsername));
		}
		catch (ResourceNotFoundException e) {
			// The not-found exception is replaced by the message looked up under no.such.user for
			// the given name.
			throw new CliException(get("no.such.user", mUsername));
		}
	}

}
