/*
 * Removes one namespace prefix mapping from the database named by mDbName. execute calls remove on
 * the connection's namespace info and prints a success or failure message keyed on the returned
 * boolean. A false result is reported as text rather than thrown.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * <p>Removes an existing namespace prefix from the specified database.</p>
 */
@Command(name = "remove",
         description = "Removes an existing namespace prefix from a database.")
public final class NamespaceRemove extends NamespaceCommand<Void> {

    @Option(name = "--prefix",
            description = "Namespace prefix to be removed.",
            required = true,
            title = "prefix")
    public String mPrefix;

    @Inject
    public NamespaceRemove(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(Connection theConn) throws DrasatorException {
        String aPrefix = mPrefix;
        try {
            NamespacesInfo aNamespaces = theConn.namespaces();
            boolean aResult = aNamespaces.remove(aPrefix);
            // Builds the key namespace.remove.success or namespace.remove.fail, which the
            // inherited get receives together with the prefix.
            String aMsg = "namespace.remove." + (aResult ? "success" : "fail");
            System.out.println(get(aMsg, aPrefix));
        }
        catch (Exception e) {
            // A DrasatorException is rethrown unchanged, and only other exceptions are wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    protected String connectionString() {
        // The connection target is the inherited database name field, the same one the add and
        // list commands return.
        return mDbName;
    }
}
