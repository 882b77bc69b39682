/*
 * Prints every namespace prefix stored in the database named by mDbName as a two-column table of
 * prefix and namespace IRI.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import io.airlift.command.Command;

@Command(name = "list",
        description = "Lists the namespace prefixes stored in database in a tabular format.")
public final class NamespaceList extends NamespaceCommand<Void> {

    @Inject
    public NamespaceList(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public final void execute(Connection theConn) throws DrasatorException {
        // There is no try block here, so any exception from reading the namespaces or adding rows
        // reaches the caller unwrapped, unlike in the add and remove commands.
        final Namespaces aNamespaces = theConn.namespaces();
        final String[] aColumns = {"Prefix", "Namespace"};
        TextTabularOutput aOutput = new TextTabularOutput(System.out, aColumns);
        for (Namespace aNamespace : aNamespaces) {
            aOutput.addRow(aNamespace.prefix(), aNamespace.iri());
        }
        // Called once after all rows are added; a database with no namespaces still reaches this
        // call with zero rows.
        aOutput.output();
    }

    @Override
    protected String connectionString() {
        return mDbName;
    }
}
