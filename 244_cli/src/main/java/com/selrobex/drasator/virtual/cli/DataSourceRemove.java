/*
 * Implements the "data-source remove" command. It calls removeDataSource on the virtual graph
 * admin connection with the given name and force flag, and reports the boolean outcome on standard
 * output. Unlike the add and options commands it has no catch block, so any exception from the
 * connection reaches the caller unchanged.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * Drop a data source.
 */
@Command(name = "remove", description = "Removes a registered data source.",
         examples = {"* Remove a registered data source named myDataSource",
                     "    $ drasator-admin data-source remove myDataSource",
                     "",
                     "* Remove a registered data source named myDataSource and all the virtual graphs that use it",
                     "    $ drasator-admin data-source remove --force myDataSource"})
public final class DataSourceRemove extends SecureDrasatorAdminCommand<Void> {
    // Passed straight through to removeDataSource; false unless -f or --force is given.
    @Option(name = {"-f", "--force"},
            title = "remove virtual graphs",
            description = "Whether to remove any virtual graphs that use the data source")
    public boolean mForce = false;

    // The data source name, given as the single required positional argument.
    @Arguments(
            required = true,
            description = "Name of the data source to remove",
            title = "name")
    public String mName;

    @Inject
    public DataSourceRemove(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);
        // A false result is not treated as an error: the command still completes normally and only
        // prints a different message.
        final boolean aRemoved = aConn.removeDataSource(mName, mForce);

        if (aRemoved) {
            System.out.format("Successfully removed data source %s%n", mName);
        }
        else {
            System.out.format("Data source does not exist: %s%n", mName);
        }
    }
}
