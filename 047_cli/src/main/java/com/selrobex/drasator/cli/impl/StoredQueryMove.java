/*
 * Admin command that takes an old full path and a new path as positional arguments. It rejects
 * either one when missing or empty, passes both to StoredQueries.move on the connection, and
 * prints a confirmation once the move returns.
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
        name = "move",
        description = "Moves a stored query",
        discussion = "Stores the existing query or directory under a new path.",
        examples = {
        "* Moves the given query:",
        "    $ drasator-admin stored move old/path/queryName new/path",
        "", 
        "* Moves the directory to another path:",
        "    $ drasator-admin stored move old/path some/other/path",
})
public final class StoredQueryMove extends SecureDrasatorAdminCommand<Void> {

    // Positional values land here in command-line order; only the first two are read and any
    // further values are ignored.
    @Arguments(required = true, description = "old full path and new path", title =
    { "oldFullPath", "newPath" })
    public final List<String> mArgs = Lists.newArrayList();

    @Inject
    public StoredQueryMove(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws Exception {

        // The size checks turn a missing argument into null instead of an index error, so the
        // checks below can report it with a message.
        String oldName = mArgs.size() > 0 ? mArgs.get(0) : null;
        String newName = mArgs.size() > 1 ? mArgs.get(1) : null;

        // The old path is checked first, so with no arguments at all the no-name message is shown.
        if (Strings.isNullOrEmpty(oldName)) {
            throw new CliException(get("stored.no.name"));
        }
        if (Strings.isNullOrEmpty(newName)) {
            throw new CliException(get("stored.no.new.name"));
        }

        // The move itself is left to the server side. Any exception from it propagates out of
        // performSecure, which declares Exception, and the confirmation is then not printed.
        StoredQueries queries = theConn.getStoredQueries();
        queries.move(oldName, newName);

        System.out.println(get("stored.moved", "query"));
    }

}
