/*
 * Changes the server's user-managed encryption password over an admin connection, taking the
 * current and new passwords from the -E and -N options or, when an option is null or empty,
 * prompting through the injected PasswordReader. A prompted new password must be entered twice and
 * match, else a CliException with a localized message is thrown. Reader failures are rethrown as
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

/**
 * <p>(admin) Change the user managed password for encryption.</p>
 *
 */
@Command(name = "change-password",
        description = "Change the user managed password for encryption.",
        discussion = "Drasator will not store this password nor maintain the ability to reset it, " +
                " it is a secret only known to the administrator of the server. Drasator will require" +
                " the new password when the server is started.",
                examples = {"Change the user managed password for encryption:",
                            "$ drasator-admin encryption change-password -E <current password> -N <new password>",
                            ""
      }
)
public class ChangeEncryptionPassword extends SecureDrasatorAdminCommand<Void> {

    @Option(name = {"-E", "--enc-password"},
            description = "The current encryption password.",
            title = "password")
    public String mEncPassword = null;

    @Option(name = {"-N", "--new-enc-password"},
            description = "The new password to use for encrypting the keys that will be used fro encryption.",
            title = "password")
    public String mNewEncPassword = null;

    @Inject
    public ChangeEncryptionPassword(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            // An empty -E value is treated like an absent one, so the user is prompted instead of
            // an empty password being sent.
            char[] aPassword = mEncPassword == null || mEncPassword.isEmpty()
                    ? mReader.readPassword("Current Password: ")
                    : mEncPassword.toCharArray();

            char[] aNewPassword;

            final boolean aNoNewPassword = mNewEncPassword == null || mNewEncPassword.isEmpty();
            // Only a prompted new password is confirmed; a value given with -N is used as typed,
            // with no second entry.
            if (aNoNewPassword) {
                char[] aNewPasswordRepeat;
                aNewPassword = mReader.readPassword("New Password: ");
                aNewPasswordRepeat = mReader.readPassword("New Password: ");
                // Compares the two entries character by character, so a typo in either prompt
                // stops the change before the server is contacted.
                if (!Arrays.equals(aNewPassword, aNewPasswordRepeat)) {
                    throw new CliException(get("passwd.confirmation.no.match"));
                }
            } else {
                aNewPassword = mNewEncPassword.toCharArray();
            }

            // The connection call takes Strings, so both char arrays are turned into Strings here;
            // in this method it is the only call that reaches the server.
            theConn.changeEncryptionPassword(String.valueOf(aPassword), String.valueOf(aNewPassword));
        } catch (IOException ePassword) {
            // A failure reading a password from the reader surfaces as a DrasatorException.
            throw new DrasatorException(ePassword);
        }
    }

}
