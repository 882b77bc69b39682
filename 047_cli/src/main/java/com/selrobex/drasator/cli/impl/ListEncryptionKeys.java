/*
 * Prints the names of the encryption keys known to the server, one per line, for the list-keys
 * admin command. The command framework fills the two option fields from the command line.
 * performSecure turns them into one password and passes it to fileKeyList on the admin connection.
 * An IOException from reading the password or listing the keys is rethrown wrapped in a
 * DrasatorException.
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
import java.util.Collection;

@Command (name="list-keys",
          description="List all of the encryption keys.",
          discussion= "This command will list all of the keys that were created by the new-key command.  If an " +
                      "encryption password is in use it must be provided to this command.",
          examples={"List the encryption keys:", "$ drasator-admin encryption list-keys -E <password>", ""})
public class ListEncryptionKeys extends SecureDrasatorAdminCommand<Void> {

    @Option(description = "The current encryption password.", name = {"-E", "--enc-password"}, title = "password")
    public String mEncPassword = null;

    @Option(description = "Read the encryption password from the console.", name = {"-R", "--read-password"})
    public boolean readPw = false;

    @Inject
    public ListEncryptionKeys(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            // An empty -E value counts the same as no value, so -E "" together with -R still
            // prompts. A non-empty -E wins, and -R is then ignored without any prompt.
            final boolean aNoPassword = mEncPassword == null || mEncPassword.isEmpty();
            String aPassword;
            if (aNoPassword) {
                if (readPw) {
                    final String prompt = "Current Password: ";
                    aPassword = String.valueOf(mReader.readPassword(prompt));
                } else {
                    // When neither option is given, the empty string is sent as the password
                    // rather than null.
                    aPassword = "";
                }
            } else {
                aPassword = mEncPassword;
            }
            Collection<String> keys = theConn.fileKeyList(aPassword);
            keys.forEach(System.out::println);
        } catch (IOException ioex) {
            throw new DrasatorException(ioex);
        }
    }
}
