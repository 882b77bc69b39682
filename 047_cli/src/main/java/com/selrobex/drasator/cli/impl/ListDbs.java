/*
 * Lists every database name the admin connection reports, sorted, either as a one-column text
 * table on standard output or, when there are none, as a single message looked up by key.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@Command(name = "list",
         description = "Lists all databases.")
public final class ListDbs extends SecureDrasatorAdminCommand<Void> {
    /**
     * Create a new {@link ListDbs}.
     */
    @Inject
    public ListDbs(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // The names are copied into a new list so that sorting never changes whatever collection
        // the connection returned.
        List<String> aDatabases = new LinkedList<>(theConn.list());

        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(aDatabases);

        // An empty result prints the message alone rather than an empty table with only a header.
        if (aDatabases.isEmpty()) {
            System.out.println(get("list.no.databases"));
        } else {
            TextTabularOutput aTable = new TextTabularOutput(System.out, new String[]{"Databases"});

            for (String aDatabase : aDatabases) {
                aTable.addRow(aDatabase);
            }

            aTable.output();
        }
    }
}
