/*
 * Admin command that removes one virtual graph by name through the virtual-graph admin interface
 * and prints whether anything was removed.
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

/**
 * Remove registered virtual graphs
 *
 */
@Command(name = "remove", description = "Removes a registered virtual graph.", examples = {
    "* Remove a registered virtual graph named myGraph", 
    "    $ drasator-admin virtual remove myGraph"})
public final class VirtualGraphRemove extends SecureDrasatorAdminCommand<Void> {

    @Arguments(required = true, description = "Name of the virtual graph to remove", title = "name")
    public String mName;

    @Inject
    public VirtualGraphRemove(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        // The removal call is available only on this virtual-graph view of the connection, not on
        // the plain AdminConnection.
        VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

        // A false result is reported as a graph that does not exist rather than as an error, so an
        // unknown name prints a message and returns normally; exceptions from removeGraph are not
        // caught here and propagate as thrown.
        boolean aRemoved = aConn.removeGraph(mName);
        if (aRemoved) {
            System.out.format("Successfully removed virtual graph %s%n", mName);
        } else {
            System.out.format("Virtual graph does not exist: %s%n", mName);
        }
    }
}
