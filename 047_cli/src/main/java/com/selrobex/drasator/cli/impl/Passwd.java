package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Arrays;

/**
 * This class is responsible for allowing a user to change their own password or that of another user
 *
 */
@Command(name="passwd",
		 description="Changes user password.",
		 discussion="Sets a new password for a user, either the current user or a user as specified "
				 		+ "on the command line. Passwords must be at least four (4) and at most "
				 		+ "twenty (20) characters long and cannot contain whitespaces.",
		 examples={"* Change the password of the current user, john:",
				   "    $ drasator-admin user passwd --username john",
				   "",
				   "* Change the password of a specific user, bob:",
				   "    $ drasator-admin user passwd --username admin bob"}
)
public final class Passwd extends SecureDrasatorAdminCommand<Void> {

	// The target name must start with a letter, digit or underscore; later characters may also be
	// / - @ . +. For example "bob.smith" passes and ".bob" fails.
	private static final String REGEX_TARGET_USER = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$";

	// Matches any string, so this class puts no length or whitespace limit on the new password.
	private static final String REGEX_NEW_PASS = "(.)*";

	/**
	 * target username
	 */
	@Pattern(regex = REGEX_TARGET_USER)
	@Arguments(description = "User whose password is to be changed, if different from current user.", title="target user")
	public String mTargetUsername = null;
	
	/**
	 * The new password of the user
	 */
	@Option(name = {"-N", "--new-password"}, description="New password for user. If not provided, the user will be "
			+ "prompted to enter it.", title="new password")
	@Pattern(regex = REGEX_NEW_PASS)
	public String mNewPassword = null;

	@Inject
	public Passwd(final PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * Performs 'passwd' command
	 * @param theConn admin connection to Drasator
	 * @throws DrasatorException if a Drasator error occurs (including operation failure)
	 */
	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {

		String aUsername = null;

		// An empty target name is treated the same as none.
		final boolean aNoTargetUsername = (mTargetUsername == null) || mTargetUsername.isEmpty();
		
		if (aNoTargetUsername) {
			// no target username provided, use current user
			aUsername = mUsername;
		}
		else {
			// use provided target username
			aUsername = mTargetUsername;
		}

		char[] aNewPassword = null;
		
		final boolean aNoPassword = (mNewPassword == null) || mNewPassword.isEmpty();
		
		// The password is prompted twice, and a mismatch aborts before the server is contacted.
		if (aNoPassword) {
			// no password provided on command line; read it
			aNewPassword = CliUtil.readPassword(mReader, get("passwd.new.password", aUsername));
			
			char[] aNewPasswordRepeat = CliUtil.readPassword(mReader, get("passwd.new.password.confirm", aUsername));
			
			if (! Arrays.equals(aNewPassword, aNewPasswordRepeat)) {
				throw new CliException(get("passwd.confirmation.no.match"));
			}
		}
		else {
			// trim password provided on command line
			aNewPassword = mNewPassword.trim().toCharArray();
		}
		
		// no (empty) passwords allowed
		if (aNewPassword.length == 0) {
			throw new CliException(get("passwd.empty.password"));
		}
		
		// These checks come after the new password is read, so the user may be prompted before a
		// token login is refused.
		if (mToken != null) {
			// changing a password while authenticated with a token is not supported
			throw new CliException(get("passwd.no.token"));			
		}
		
		if (mPassword == null) {
			// the current password is required to change it
			throw new CliException(get("passwd.current.password.missing"));
		}

		try {
			// The current password given is that of the connecting user, even when changing
			// another user's password.
			// the built user manager takes no current password: the connection was opened with it
			theConn.getUserManager().changePassword(aUsername, aNewPassword);
		}
		catch (IllegalPasswordException e) {
			// Password rule violations are reported only as a generic invalid-password message.
			throw new CliException(get("passwd.invalid"));
		}
		catch (IllegalArgumentException e) {
			// the arguments were validated above, so this is not expected
			throw new AssertionError("This should not have happened.");
		}
		catch (ResourceNotFoundException e) {
			throw new CliException(get("no.such.user", aUsername));
		}

		System.out.println(get("passwd.success", aUsername));
	}
}
