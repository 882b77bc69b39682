/*
 * Asks the server to refresh its cached table metadata for one table of a data source, or for all
 * of them. parseArguments runs first, validates the one-or-two element argument list and copies it
 * into mName and mTable. mTable is null when only a name is given. That null both tells the server
 * to refresh every table and selects the broader success message.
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
 * Refresh the metadata for one or all tables accessible to a data source.
 * </p>
 */
@Command(name = "refresh-metadata", 
         description = "Refresh the metadata for one or all tables that are accessible to a data source.",
         discussion = "Refresh the metadata for one or all tables that are accessible to a data source. As a " +
                      "data source is used by virtual graphs, the data source retains (caches) metadata on the " +
                      "tables that are accessed. This metadata includes the set of accessible tables as well as " + 
                      "column-level metadata such as column names and types and constraints such as primary and " +
                      "foreign keys. If this metadata changes after a data source has been accessed, it may not " +
                      "be visible to the data source, even after a server restart (though it would be visible " +
                      "to new data sources). Use this command to cause the metadata to be refreshed and all the " +
                      "dependent virtual graphs to be reloaded.", 
         examples = { "* Refresh metadata for table myTable in schema mySchema for data source myDataSource", 
                      "    $ drasator-admin data-source refresh-metadata myDataSource mySchema.myTable", 
                      "", 
                      "* Refresh metadata for all tables accessed through myDataSource", 
                      "    $ drasator-admin data-source refresh-metadata myDataSource" })
public final class DataSourceRefreshMetadata extends SecureDrasatorAdminCommand<Void> {

    // Marked required, so the parser demands at least one value; parseArguments still checks both
    // the lower and the upper bound.
    @Arguments(description = "The name of the data source and optionally the name of the table to refresh " +
                             "metadata for. If table is not provided, metadata for all tables " +
                             "accessible to the data source are refreshed. Example table formats " +
                             "(case-sensitive): catalog.schema.table, schema.table, table", 
               title = { "name", "[table]" }, 
               required = true)
    public final List<String> mArgs = Lists.newArrayList();

    // Outputs of parseArguments; each call replaces both values.
    public String mName, mTable;


    @Inject
    public DataSourceRefreshMetadata(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // Validation happens before any server request, so a wrong argument count fails without
        // contacting the server.
        parseArguments();

        final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

        // Errors from the server propagate, so neither success message is printed.
        aConn.refreshMetadata(mName, mTable);

        if (mTable == null) {
            System.out.format("Successfully refreshed metadata for all tables accessible to data source %s%n", mName);
        }
        else {
            System.out.format("Successfully refreshed metadata for table %s from data source %s%n",mTable,mName);
        }
    }

    private void parseArguments() {
        if (mArgs.size() < 1) {
            throw new IllegalArgumentException("Data source name argument missing");
        }

        // Three arguments such as ds, s and t raise an error ending "Found 3 arguments: [ds, s,
        // t]".
        if (mArgs.size() > 2) {
            throw new IllegalArgumentException("At most two arguments are supported (name, table). Found " +
                                     mArgs.size() + " arguments: " + mArgs);
        }

        mName = mArgs.get(0);
        // A single argument leaves mTable null; with two, the second is passed on unchanged, so
        // "mySchema.myTable" reaches the server as one string.
        mTable = mArgs.size() == 2 ? mArgs.get(1) : null;
    }
}
