/*
 * Changes the password of either the logged-in user or a named target user through the admin
 * connection's user manager. The new password comes from -N after trimming, or from two prompts
 * through the injected reader that must match exactly. An empty result is rejected before any call
 * to the server. The server's rejection of the password or of the user is reported with localized
 * messages.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Arrays;

@Command(name = "passwd",
         description = "Changes user password.",
         discussion = "Sets a new password for a user, either the current user or a user as specified on the command line. Passwords must be at least four (4) and at most twenty (20) characters long and cannot contain whitespaces.",
         examples = {"* Change the password of the current user, john:",
                     "    $ drasator-admin user passwd --username john",
                     "",
                     "* Change the password of a specific user, bob:",
                     "    $ drasator-admin user passwd --username admin bob"})
public final class Passwd extends SecureDrasatorAdminCommand<Void> {

	// When absent or empty, performSecure falls back to mUsername from the base command.
	@Arguments(description = "User whose password is to be changed, if different from current user.", title = "target user")
	@Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	public String mTargetUsername = null;

	@Option(name = {"-N", "--new-password"},
	        description = "New password for user. If not provided, the user will be prompted to enter it.",
	        title = "new password")
	@Pattern(regex = "(.)*")
	public String mNewPassword = null;

	@Inject
	public Passwd(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		String aUsername = null;

		final boolean aNoTargetUsername = mTargetUsername == null || mTargetUsername.isEmpty();
		if (aNoTargetUsername) {
			aUsername = mUsername;
		}
        else {
			aUsername = mTargetUsername;
		}

		char[] aNewPassword = null;

		final boolean aNoPassword = mNewPassword == null || mNewPassword.isEmpty();
		if (aNoPassword) {
			// Prompting twice and comparing with Arrays.equals requires both answers to match in
			// length and in every character.
			aNewPassword = CliUtil.readPassword(mReader, get("passwd.new.password", aUsername));
			char[] aNewPasswordRepeat =
			        CliUtil.readPassword(mReader, get("passwd.new.password.confirm", aUsername));
			if (!Arrays.equals(aNewPassword, aNewPasswordRepeat)) {
				throw new CliException(get("passwd.confirmation.no.match"));
			}
		}
        else {
			// Leading and trailing spaces are dropped, so "   " becomes an empty array and is
			// rejected below.
			aNewPassword = mNewPassword.trim().toCharArray();
		}

		// Covers both paths: an empty prompt answer or a -N value of only whitespace stops here
		// without contacting the server.
		if (aNewPassword.length == 0) {
			throw new CliException(get("passwd.empty.password"));
		}

		try {
			getAdminConnection().getUserManager().changePassword(aUsername, aNewPassword);

			System.out.println(get("passwd.success", aUsername));
		}
		catch (IllegalPasswordException e) {
			throw new CliException(get("passwd.invalid"));
		}
		catch (IllegalArgumentException e) {
			// An IllegalArgumentException from changePassword is not mapped to a user message; it
			// is raised as an AssertionError instead of a CliException.
			throw new AssertionError("This should not have happened.");
		}
		catch (ResourceNotFoundException e) {
			// The message names the chosen user, which is either the target argument or the
			// logged-in user.
			throw new CliException(get("passwd.no.such.user", aUsername));
		}
	}
}
