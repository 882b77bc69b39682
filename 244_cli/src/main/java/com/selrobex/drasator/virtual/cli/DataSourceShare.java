/*
 * Asks the server to make a named data source sharable, then prints a confirmation naming it. The
 * command holds no state beyond the parsed name, and all of its work is the single shareDataSource
 * call on the virtual-graph view of the admin connection.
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
 * <p>
 * Share a private data source.
 * </p>
 */
@Command(name="share",
         description="Share a private data source.",
         discussion="When a virtual graph is created without specifying a data source name, a private data source is created " + 
                    "for that and only that virtual graph. This command makes such a data source available " +
                    "to other virtual graphs, as well as decouples the data source life cycle from the life cycle of " +
                    "the original virtual graph.",
         examples = { "* Share a data source named myDataSource", "    $ drasator-admin data-source share myDataSource"})
public final class DataSourceShare extends SecureDrasatorAdminCommand<Void> {

    // Required single positional argument; it is sent to the server as typed and echoed in the
    // success message.
    @Arguments(description = "Name of the data source to make sharable",
               title = "name",
               required = true)
    public String mName;

    @Inject
    public DataSourceShare(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // The virtual-graph view of the connection supplies shareDataSource; the plain admin
        // connection is used only to obtain it.
        final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

        // The success message prints only if this call returns; any DrasatorException propagates
        // and the message is skipped.
        aConn.shareDataSource(mName);

        System.out.format("Successfully shared data source %s%n", mName);
    }
}
