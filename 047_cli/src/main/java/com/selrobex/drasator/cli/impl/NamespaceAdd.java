/*
 * Adds or replaces a namespace prefix mapping in the database whose name connectionString returns
 * from mDbName. execute reads the two required option values, calls add on the connection's
 * namespace info and prints a message chosen by the boolean result.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

@Command(name = "add",
         description = "Adds a new namespace prefix in the database, overriding any previous mapping for the prefix.")
public final class NamespaceAdd extends NamespaceCommand<Void> {

    @Option(name = "--prefix",
            description = "Namespace prefix to be added.",
            required = true,
            title = "prefix")
    public String mPrefix;

    @Option(name = "--uri",
            description = "Namespace URI to be added.",
            required = true,
            title = "namespace")
    public String mNamespace;

    @Inject
    public NamespaceAdd(PasswordReader theReader) {
        super(theReader);
    }

    /**
     * Any exception, including a DrasatorException, is wrapped in a new DrasatorException.
     * NamespaceRemove rethrows DrasatorException unchanged instead.
     */
    @Override
    public void execute(Connection theConn) throws DrasatorException {
        // Both option values are copied into locals before the try, so the same values feed the
        // add call and the printed message.
        final String aPrefix = mPrefix;
        final String aNamespace = mNamespace;
        try {
            NamespacesInfo aNamespaces = theConn.namespaces();
            boolean aResult = aNamespaces.add(aPrefix, aNamespace);
            // The result only picks the message key, namespace.add.success or namespace.add.fail.
            // A false result prints the failure message with the prefix and does not throw.
            String aMsg = "namespace.add." + (aResult ? "success" : "fail");
            System.out.println(get(aMsg, aPrefix));
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    protected String connectionString() {
        // The connection target is the inherited database name field, the same one the list and
        // remove commands return.
        return mDbName;
    }
}
