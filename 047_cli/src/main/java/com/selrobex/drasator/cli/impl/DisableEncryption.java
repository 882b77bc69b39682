/*
 * Admin command that turns off encryption for newly added data by passing the current encryption
 * password to the admin connection. The password comes from -E if it is non-empty, otherwise from
 * a prompt when -R is set, and otherwise is an empty string.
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

@Command (name = "disable", description = "Disable encryption for data added in the future.",
	discussion = "This command will stop Drasator from encrypting newly inserted data.  All "
		+ "previously added data will remain encrypted.  "
		+ "If an encryption password has been set it must be used with this command.  "
		+ "This command will not disable or change the encryption password.",
   examples = {"Disable encryption:", "$ drasator-admin encryption disable -E <current password>", ""})
public class DisableEncryption extends SecureDrasatorAdminCommand<Void> {

	@Option(name = {"-E", "--enc-password"}, 
			description = "The current encryption password.", 
			title = "password")
	public String mEncPassword = null;

	// readPw only matters when -E is absent or empty; with a non-empty -E no prompt happens.
	@Option(name = {"-R", "--read-password"},
			description = "Read the encryption password from the console.")
	public boolean readPw = false;

	@Inject
    public DisableEncryption(final PasswordReader theReader) {
        super(theReader);
    }

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		try {
			// An empty -E value counts as absent, so "-E '' -R" still prompts.
			boolean aNoPassword = mEncPassword == null || mEncPassword.isEmpty();
			String aPassword;
			
			if (aNoPassword) {
				if (readPw) {
					String prompt = "Current Password: ";
					char[] aPasswordChars = mReader.readPassword(prompt);
					aPassword = String.valueOf(aPasswordChars);
				} else {
					// With neither option given, an empty string is sent rather than null.
					aPassword = "";
				}
			} else {
				aPassword = mEncPassword;
			}
			
			// Only the chosen password, possibly empty, is sent; the flags themselves never reach
			// the connection.
			theConn.disableEncryption(aPassword);
		} catch (IOException ioex) {
			// I/O errors, such as a failed password read, are rethrown as DrasatorException.
			throw new DrasatorException(ioex);
		}
	}

}
