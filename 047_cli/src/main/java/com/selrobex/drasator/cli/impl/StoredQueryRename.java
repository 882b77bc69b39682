/*
 * Renames a stored query. It takes the old and new name as positional arguments, rejects a missing
 * or empty one with a CliException, delegates to StoredQueries.rename and prints a confirmation.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.List;

@Command(
        name = "rename",
        description = "Renames a stored query",
        discussion = "Stores the existing query under a new name.",
        examples = {
        "* Renames the given query:",
        "    $ drasator-admin stored rename oldName newName",
})
public final class StoredQueryRename extends SecureDrasatorAdminCommand<Void> {

    // Only the first two values are read; any extra ones are ignored.
    @Arguments(required = true, description = "old name and new name", title =
    { "oldName", "newName" })
    public final List<String> mArgs = Lists.newArrayList();

    @Inject
    public StoredQueryRename(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws Exception {

        // A missing argument becomes null, so the same null-or-empty test below covers both an
        // absent and an empty name.
        String oldName = mArgs.size() > 0 ? mArgs.get(0) : null;
        String newName = mArgs.size() > 1 ? mArgs.get(1) : null;

        // The old name is checked first, so with no arguments the no-name message wins.
        if (Strings.isNullOrEmpty(oldName)) {
            throw new CliException(get("stored.no.name"));
        }
        if (Strings.isNullOrEmpty(newName)) {
            throw new CliException(get("stored.no.new.name"));
        }

        StoredQueries queries = theConn.getStoredQueries();
        // Any failure in rename propagates out and skips the confirmation line.
        queries.rename(oldName, newName);

        System.out.println(get("stored.renamed", "query"));
    }

}
