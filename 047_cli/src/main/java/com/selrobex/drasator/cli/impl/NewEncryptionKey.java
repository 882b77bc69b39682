/*
 * Asks the server, through the admin connection, to create a named encryption key for the new-key
 * command. performSecure resolves the password from the -E and -R options exactly as the list-keys
 * command does. It then passes that password, together with the key name argument, to
 * createNewEncryptionKey. The key name is the single required positional argument, and nothing is
 * printed on success.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;

@Command(name = "new-key",
         description = "Create a new key to be used for encryption.",
         discussion="This command instructs Drasator to create a new encryption key.  This key will be used to encrypt all" +
                    " newly added data.  Previously added data will not be encrypted with the new key.  They key itself is" +
                    " managed by Drasator and not available for the user to read.  When creating the key the user must give it" +
                    " a unique name.  If an encryption password is in place it must be provided with this command and it will" +
                    " be used to encrypt the new key before" +
                    "it is stored.",
         examples={"Create a new encryption key", "$ drasator-admin encryption new-key -E <password> <name>", ""})
public class NewEncryptionKey extends SecureDrasatorAdminCommand<Void> {
    @Option(description = "The current encryption password.", name = {"-E", "--enc-password"}, title = "password")
    public String mEncPassword = null;

    @Option(description = "Read the encryption password from the console.", name = {"-R", "--read-password"})
    public boolean readPw = false;

    // The name must start with a letter or underscore, followed by any mix of letters, digits,
    // underscore, slash, hyphen, at sign or dot. For example, key_1 and team/key-2 fit, while 1key
    // and -key do not.
    @Arguments(description = "Key name.", required = true, title = "keyname")
    @Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_/\\-\\@\\.]*")
    public String mKeyNameName;

    @Inject
    public NewEncryptionKey(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            // A null or empty -E falls through to the -R check; when both are absent, the empty
            // string is used as the password.
            final boolean aNoPassword = mEncPassword == null || mEncPassword.isEmpty();
            String aPassword;
            if (aNoPassword) {
                if (readPw) {
                    final String prompt = "Current Password: ";
                    // This branch is reached only with -R and no usable -E, and the prompt text is
                    // the same as in list-keys.
                    aPassword = String.valueOf(mReader.readPassword(prompt));
                } else {
                    aPassword = "";
                }
            } else {
                aPassword = mEncPassword;
            }
            // The new key is stored under mKeyNameName with the chosen password. An IOException
            // from this call becomes a DrasatorException.
            theConn.createNewEncryptionKey(aPassword, mKeyNameName);
        } catch (IOException ioex) {
            throw new DrasatorException(ioex);
        }
    }
}
