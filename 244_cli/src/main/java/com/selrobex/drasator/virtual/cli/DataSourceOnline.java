/*
 * Asks the server to bring a named data source online, then reports the outcome by reading the
 * source's state back rather than relying on the online call itself. Success or failure is decided
 * solely by the availability flag of the freshly fetched info.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

/**
 * <p>
 * Online a data source if possible
 * </p>
 */
@Command(name="online",
         description="Online a data source.",
         discussion="Online a data source. When Drasator restarts, data sources that cannot be loaded will be listed " +
                    "(drasator-admin data-source list) as offline. Use this command to retry loading an offline data source. " +
                    "If successful, all virtual graphs that use the data source will be brought online as well.",
         examples = { "* Online a data source named myDataSource", "    $ drasator-admin data-source online myDataSource"})
public final class DataSourceOnline extends SecureDrasatorAdminCommand<Void> {

    // Single required positional argument naming the data source; the same name is used for the
    // online request, the follow-up lookup and both messages.
    @Arguments(description = "Name of the data source to online",
               title = "name",
               required = true)
    public String mName;

    @Inject
    public DataSourceOnline(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

        aConn.onlineDataSource(mName);

        // Read after the online request so the message reflects the state the server reports now;
        // an exception from either call propagates and no message is printed.
        final DataSourceInfo info = aConn.getDataSourceInfo(mName);

        // An attempt that does not throw but leaves the source unavailable ends in the else
        // branch, printing a failure message instead of raising an error.
        if (info.isAvailable()) {
            System.out.format("Successfully brought online data source %s%n", mName);
        }
        else {
            System.out.format("Failed to bring online data source %s%n", mName);
        }
    }
}
