/*
 * Deletes stored queries from the command line: either the one whose name is given, or every
 * stored query when the all flag is set. The secure admin base class supplies the admin connection
 * and calls performSecure, which checks the argument combination, then calls clear or remove on
 * the connection's stored queries and prints a message looked up through get.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

@Command(
        name = "remove",
        description = "Removes a stored query",
        discussion = "Removes a stored query from the system.",
        examples = {
                "* Removes the given query:",
                "    $ drasator-admin stored remove myQuery",
        }
)
public final class StoredQueryRemove extends SecureDrasatorAdminCommand<Void> {
    // Optional so that the all flag can be used on its own; performSecure decides whether a name
    // is required.
    @Arguments(required = false, description = "Name of the stored query to delete.", title = "name")
    public String mName;

    // Arity 0 makes this a bare switch that takes no value.
    @Option(name = {"-a", "--all"},
            description = "Remove all flag. If this flag is set, all stored queries will be removed.",
            type = OptionType.COMMAND,
            arity = 0)
    protected boolean mAll = false;

    @Inject
    public StoredQueryRemove(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        final StoredQueries queries = theConn.getStoredQueries();
        if (mAll) {
            // Giving both a name and the all flag is rejected before anything is removed.
            if (mName != null) {
                throw new CliException(get("stored.remove.all.error", "query"));
            }

            try {
                queries.clear();
                System.out.println(get("stored.removed.all", "queries"));
            }
            catch (DrasatorException e) {
                throw new CliException(get("stored.removed.all.error", "queries"));
            }
        }
        else {
            // Without --all, a name is required and is passed to remove as given.
            if (mName == null) {
                throw new CliException(get("stored.no.name"));
            }
            queries.remove(mName);
            System.out.println(get("stored.removed", "query"));
        }
    }
}
