/*
 * Implements the "copy" admin command, which takes the source database as a positional argument
 * and the target name from the -c option. It checks that both names are non-blank, asks the admin
 * connection to copy the source to the target, and then prints a success message.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

@Command (
        name = "copy",
        description = "Copies an existing database.",
        discussion = "Copies a database exactly as-is to a new database with the specified name. " +
                     "All current settings and contents are preserved in the copy. The database " +
                     "to be copied must be offline, and the copy of the database will initially " +
                     "be offline as well.",
        examples = {"* Copy the database 'foo' to the database 'bar':",
                    "    $ drasator-admin db copy -c bar foo"}
)
public final class Copy extends SecureDrasatorAdminCommand<Void> {

    // Filled by the command parser from -c or --copy-to.
    @Option(name = {"-c", "--copy-to"},
            description = "Database to copy to.",
            title = "copy to",
            required = true)
    public String mCopyTo;

    @Arguments(description = "Database to copy from.",
               title = "source db",
               required = true)
    public String mSourceDb;

    // The injected reader only goes to the base class; the copy logic never uses it.
    @Inject
    public Copy(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        final String sourceName = mSourceDb;
        // Trimming makes a name of only spaces count as missing. The method then prints a message
        // and returns normally, so no copy is attempted.
        if (sourceName == null || sourceName.trim().equals("")) {
            System.out.println(get("copy.error.noname"));
            return;
        }

        final String newName = mCopyTo;
        // This is checked after the source, so when both names are blank only the source message
        // appears.
        if (newName == null || newName.trim().equals("")) {
            System.out.println(get("copy.error.nonewname"));
            return;
        }

        // Both names are passed untrimmed, so " foo" reaches copy with its leading space.
        theConn.copy(sourceName, newName);

        // Printed only if copy returns normally; a DrasatorException skips it.
        System.out.println(get("copy.success",  sourceName, newName));
    }
}
