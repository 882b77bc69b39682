/*
 * Removes the user-managed encryption password through an admin connection. performSecure takes
 * the current password from the -E option or, when that is missing or empty, from an interactive
 * prompt through the inherited reader. It then passes the password to the connection. A failure
 * while reading the prompt is rethrown as a DrasatorException.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;

/***
 * Command line class to remove the user managed encryption password.
 */
@Command(name = "remove-password",
         description = "Remove the user managed password for encrypting the data.",
         discussion = "This command will remove the encryption password by decrypting all of the Drasator managed encryption" +
                      "keys using the passed in password.  The encryption keys will then be stored in Drasator unencrypted.",
         examples = {"Remove the user managed password for encryption:",
	                 "$ drasator-admin encryption remove-password -E <current password>>",
	                 ""
         }
)

public class RemoveEncryptionPassword extends SecureDrasatorAdminCommand<Void> {
	/**
	 * Password to access keys.
	 */
	@Option(name = {"-E", "--enc-password"},
	        description = "The current encryption password.",
	        title = "password")
	public String mEncPassword = null;

	@Inject
	public RemoveEncryptionPassword(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		try {
			char[] aPassword;
			// An empty -E value is handled like a missing one, so the user is prompted rather than
			// an empty password being sent.
			if (mEncPassword == null || mEncPassword.isEmpty()) {
				String prompt = "Current Password: ";
				aPassword = mReader.readPassword(prompt);
			} else {
				// Both branches end with a char array, so the call below is the same whichever
				// source supplied the password.
				aPassword = mEncPassword.toCharArray();
			}
			// The char array is turned back into a String because the connection method takes one.
			theConn.removeEncryptionPassword(String.valueOf(aPassword));
		}
		catch (IOException ioex) {
			// Wrapping the prompt's IOException keeps this method's only checked exception as
			// DrasatorException.
			throw new DrasatorException(ioex);
		}
	}
}
