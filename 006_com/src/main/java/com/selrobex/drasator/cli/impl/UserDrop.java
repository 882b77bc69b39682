/*
 * Deletes the named user through the user manager and prints a success message. A missing user and
 * an operation the server refuses each become a CliException. Unlike the missing-user case, the
 * refusal message carries the server's own text.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

@Command(name="remove",
         description = "Removes a user.")
public final class UserDrop extends SecureDrasatorAdminCommand<Void> {

	/**
	 * The name must start with a letter or underscore and continue with letters, digits,
	 * underscores or hyphens.
	 */
	@Arguments(required = true,
			description = "User to be removed.",
			title = "username")
	@Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	public String mDropUsername;
	
	@Inject
	public UserDrop(final PasswordReader theReader) {
		super(theReader);
	}


	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		try{
			getAdminConnection().getUserManager().deleteUser(mDropUsername);
			System.out.println(get("user.drop.success", mDropUsername));			
		}
		catch(ResourceNotFoundException e){
			// A missing user is reported by name.
			throw new CliException(get("user.drop.no.such.user", mDropUsername));
		}
		catch(OperationNotSupportedException e){
			// The refusal message passes on the exception's text instead of the user name.
			throw new CliException(get("user.drop.not.permitted", e.getMessage()));
		}
	}

}
