/*
 * Asks the server to refresh row-count estimates for one table of a data source, or for all of its
 * tables. performSecure first calls parseArguments, which checks the positional list and copies it
 * into mName and mTable. mTable stays null when no table is given; that null is passed to the
 * server and also selects which success message is printed.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.List;

/**
 * <p>
 * Refresh the row-count estimates for one or all tables located by a data source.
 * </p>
 */
@Command(name = "refresh-counts", description = "Refresh the row-count estimates for one or all tables that are accessible to a data source.",
         discussion = "Refresh the row-count estimates for one or all tables that are accessible to a data source. " +
                      "When a virtual graph is loaded, it queries the data source for approximate table and index " +
                      "sizes. If the size of one or more tables change after the virtual graph is loaded, these " +
                      "estimates become stale, potentially leading to suboptimal query plans. Use this " +
                      "command to refresh these estimates.",
         examples = { "* Refresh counts for table myTable in schema mySchema for data source myDataSource", 
                      "    $ drasator-admin data-source refresh-counts myDataSource mySchema.myTable", 
                      "", 
                      "* Refresh counts for all tables accessed through myDataSource", 
                      "    $ drasator-admin data-source refresh-counts myDataSource" })
public final class DataSourceRefreshCounts extends SecureDrasatorAdminCommand<Void> {

    // Not marked required, so an empty list reaches parseArguments, which rejects it.
    @Arguments(description = "The name of the data source and optionally the name of the table to refresh " +
                             "counts for. If table is not provided, estimates for all tables accessible to " +
                             "the data source are refreshed. Example table formats (case-sensitive): " +
                             "catalog.schema.table, schema.table, table", 
               title = { "name", "[table]" })
    public final List<String> mArgs = Lists.newArrayList();

    // Filled from mArgs by parseArguments, which overwrites any earlier values.
    public String mName, mTable;

    @Inject
    public DataSourceRefreshCounts(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        // Must run first, because mName and mTable are read only after it has set them.
        parseArguments();

        final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

        // A null table asks for all tables accessible to the source; a server error propagates and
        // no message is printed.
        aConn.refreshCounts(mName, mTable);

        if (mTable == null) {
            System.out.format("Successfully refreshed counts for all tables accessible to data source %s%n",mName);
        }
        else {
            System.out.format("Successfully refreshed counts for table %s from data source %s%n",mTable,mName);
        }
    }

    // Accepts one or two arguments: ["ds"] gives mName "ds" and mTable null, and ["ds", "s.t"]
    // gives mTable "s.t". Zero arguments, or three or more, throw IllegalArgumentException, and
    // the three-or-more message lists what was found.
    private void parseArguments() {
        if (mArgs.size() < 1) {
            throw new IllegalArgumentException("Data source name argument missing");
        }

        if (mArgs.size() > 2) {
            throw new IllegalArgumentException("At most two arguments are supported (name, table). Found " + 
                                     mArgs.size() + " arguments: " + mArgs);
        }

        mName = mArgs.get(0);
        mTable = mArgs.size() == 2 ? mArgs.get(1) : null;
    }
}
