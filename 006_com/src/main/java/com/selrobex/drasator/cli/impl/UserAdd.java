/*
 * Creates a user, optionally as a superuser. The password comes from the -N option, or else the
 * injected reader prompts for it twice and both entries must match. Names over 64 characters and
 * empty passwords are refused before the user manager is called. A duplicate user and a password
 * the server rejects are reported as CliExceptions.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Arrays;

@Command(name="add",
         description = "Adds a new user.")
public final class UserAdd extends SecureDrasatorAdminCommand<Void> {

	/**
	 * With arity 0 the flag takes no value; its presence alone makes the new user a superuser.
	 */
	@Option(name = {"-s", "--superuser"},
	        description = "Superuser flag. If this flag is set, the new user will be a super user.",
	        arity = 0)
	public boolean mSuperUser = false;
	
	@Arguments(required = true,
	           description = "User name.",
	           title = "username")
	@Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	public String mAddUsername;
	
	/**
	 * The pattern accepts any text, so every supplied password passes the pattern check.
	 */
	@Option(name = {"-N", "--new-password"}, 
			description = "Password for new user. If not provided, the user will be prompted to enter it.",
			title = "password")
	@Pattern(regex = "(.)*")
	public String mPassword = null;
	
	@Inject
	public UserAdd(final PasswordReader theReader) {
		super(theReader);
	}


	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		try {
			if (mAddUsername.length() > 64) {
				throw new CliException(get("user.add.length.limit.exceeded", mAddUsername));
			}

			char[] aNewPassword = null;

			// An empty option value counts as absent, so passing an empty string to -N still leads
			// to the prompts.
			final boolean aNoPassword = mPassword == null || mPassword.isEmpty();

			if (aNoPassword) {
				
				aNewPassword = CliUtil.readPassword(mReader, get("passwd.new.password", mAddUsername));
				
				char[] aNewPasswordRepeat = CliUtil.readPassword(mReader, get("passwd.new.password.confirm", mAddUsername));
				
				// Arrays.equals compares the characters, so two separately read arrays with the
				// same content count as a match.
				if (!Arrays.equals(aNewPassword, aNewPasswordRepeat)) {
					throw new CliException(get("passwd.confirmation.no.match"));
				}
			}
			else {
				aNewPassword = mPassword.toCharArray();
			}		
			
			// This check runs after both routes, so a prompted password left blank both times
			// passes the match above but is refused here.
			if (aNewPassword.length == 0) {
				throw new CliException(get("passwd.empty.password"));
			}
			
			getAdminConnection().getUserManager().addUser(mAddUsername, mSuperUser, aNewPassword);
			System.out.println(get("user.add.success", mAddUsername));
		}
		catch (IllegalPasswordException e) {
			// The server's reason for rejecting the password is not shown; a fixed message is used
			// instead.
			throw new CliException(get("passwd.invalid"));	
		}
		catch (ResourceExistsException e) {
			throw new CliException(get("user.add.already.exists", mAddUsername));
		}
	}
}
