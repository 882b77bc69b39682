/*
 * Removes either a single stored function by name or, with --all, every stored function, using the
 * admin connection's stored function collection. Exactly one of the two must be chosen. Giving
 * both a name and --all, or giving neither, raises a CliException before anything is removed.
 * Removing a function does not touch other functions that call it.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

/**
 * Removes a stored function.
 * 
 */
@Command(name = "remove",
         description = "Removes a stored function",
         discussion = "Removes a new stored function from the system. If there is another stored function that uses the removed function it will NOT be removed. The functions that depend on the removed function will trigger an error during runtime when they are used next time.",
         examples     = {"* Removes a stored function:",
                         "    $ drasator-admin function remove permutation"})
public final class StoredFunctionRemove extends SecureDrasatorAdminCommand<Void> {

    // Not required, so that --all can be used on its own; the check in performSecure enforces the
    // rules instead.
    @Arguments(required = false,
               description = "Name of the stored function to delete.",
               title = "name")
    public String mName;

    // Arity 0 makes -a or --all a bare switch with no value.
    @Option(name = {"-a", "--all"},
            type = OptionType.COMMAND,
            description = "Remove all flag. If this flag is set, all stored functions will be removed.",
            arity = 0)
    protected boolean mAll = false;

    @Inject
    public StoredFunctionRemove(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        StoredFunctions aStoredFunctions = theConn.getStoredFunctions();
        if (mAll) {
            // Rejects a name combined with --all, so a command meant for one function cannot clear
            // all of them.
            if (mName != null) {
                throw new CliException(get("stored.remove.all.error", "function"));
            }

            // Clears the entire stored function collection at once, without removing the functions
            // one by one.
            aStoredFunctions.clear();
            System.out.println(get("stored.removed.all", "functions"));
        }
        else {
            // The name argument is optional, so mName is null when neither a name nor --all is given.
            if (mName == null) {
                throw new CliException("A function name or the --all flag must be given.");
            }
            // Unlike the overwrite path in the add command, a not-found error from remove is not
            // caught here, so an unknown name propagates to the caller.
            aStoredFunctions.remove(mName);
            System.out.println(get("stored.removed", "function"));
        }
    }
}
