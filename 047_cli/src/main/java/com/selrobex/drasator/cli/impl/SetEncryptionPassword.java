/*
 * Sets the server's encryption password over an admin connection. The password comes from -E, or,
 * when that is absent or empty, from two prompts through the PasswordReader passed to the base
 * class, and both entries must match. The password is sent only after it has been obtained and,
 * for prompts, confirmed. An IOException from reading the prompts is rethrown as a
 * DrasatorException.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;
import java.util.Arrays;

@Command(name = "set-password",
         description = "Set a user managed password for encryption.",
         discussion = "When using Drasator to encrypt data at rest it is recommended that the admin manage a password that must be used to unlock the encrypted data.  Drasator will not store this password nor maintain the ability to reset it,  it is a secret only known to the administrator of the server.  This command will set that password.\n\nOnce set it must be provided to Drasator when the server is started.\n\nNote that data encryption will not occur until Drasator has been told to create a new key.  See the new-key command.",
         examples = {"Set a user managed password for encryption:",
                     "$ drasator-admin encryption set-password -E <password>",
                     ""})
public class SetEncryptionPassword extends SecureDrasatorAdminCommand<Void> {

    // Null and the empty string are treated alike. Either one makes performSecure prompt for the
    // password.
    @Option(name = {"-E", "--enc-password" }, title = "password", description = "The password to use for encrypting the keys that will be used for encryption.")
    public String mEncPassword = null;

    @Inject
    public SetEncryptionPassword(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            char[] aNewPassword;
            boolean aNoPassword = mEncPassword == null || mEncPassword.isEmpty();
            if (aNoPassword) {
                // no password was on the command line, read from prompt
                String prompt = "Password: ";
                // mReader is not declared in this class. It is inherited from the base class,
                // which receives the reader through the constructor.
                aNewPassword = mReader.readPassword(prompt);
                char[] aNewPasswordRepeat = mReader.readPassword(prompt);
                // Compares the two arrays element by element. A mismatch throws before anything is
                // sent, so the server password is left unchanged.
                if (!Arrays.equals(aNewPassword, aNewPasswordRepeat)) {
                    throw new CliException(get("passwd.confirmation.no.match"));
                }
            }
            else {
              aNewPassword = mEncPassword.toCharArray();
            }

            // The char array is turned into a String because setEncryptionPassword takes a String.
            // The same path is used for both the prompted and the command-line password.
            theConn.setEncryptionPassword(String.valueOf(aNewPassword));
        }
        catch (IOException ioex) {
            throw new DrasatorException(ioex);
        }
    }
}
