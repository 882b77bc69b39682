/*
 * Admin command that reads the configuration options of one named virtual graph and prints them to
 * standard output. The inherited performSecure hook receives an AdminConnection, narrows it to the
 * virtual-graph admin interface, fetches that graph's Properties and writes them out in Properties
 * text form.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.Properties;

/**
 * Print the options of a registered virtual graph.
 *
 */
@Command(name = "options", description = "Prints the configuration options of a registered virtual graph.", examples = {
        "* Prints the configuration options of a registered virtual graph", 
        "    $ drasator-admin virtual options myGraph"
})
public final class VirtualGraphPrintOptions extends SecureDrasatorAdminCommand<Void> {

    // Required positional argument, so the command line parser rejects a call that gives no graph
    // name.
    @Arguments(required = true, description = "Name of the virtual graph", title = "name")
    public String mName;

    @Inject
    public VirtualGraphPrintOptions(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

            Properties aOptions = aConn.getOptions(mName);

            // Properties.store writes the comment as a header line, then a timestamp line, then
            // one escaped key=value line per option; it can throw an IOException.
            aOptions.store(System.out, "Configuration options for the virtual graph " + mName);
        } catch (Exception e) {
            // DrasatorException, unchecked exceptions and errors pass through as they are. Other
            // checked exceptions, such as an IOException from store, become a CliException.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new CliException(e);
        }
    }
}
