/*
 * Prints the data sources known to the server as a text table with name, shared, online and type
 * columns, followed by a count line that is printed even when there are no sources.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Collection;

/**
 * <p>
 * Lists registered data sources
 * </p>
 */
@Command(name="list",
         description="Lists registered data sources.",
         examples = {"* Lists all shared data sources",
                     "    $ drasator-admin data-source list"})
public final class DataSourceList extends SecureDrasatorAdminCommand<Void> {

	@Inject
	public DataSourceList(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // The admin connection is viewed through its virtual-graph interface, which supplies the
        // data source listing.
        final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);
        final Collection<DataSourceInfo> sources = aConn.getDataSourceInfos();

        // With no sources the table and its trailing blank line are skipped, so the whole output
        // is just "0 data sources".
        if (!sources.isEmpty()) {
            final TextTabularOutput aTable = new TextTabularOutput(System.out, "Data Source", "Shared", "Online", "Type");
            // Cell order matches the header order given to the table: name, shared flag, online
            // flag, type.
            sources.forEach(ds -> aTable.addRow(ds.getEntityName(), ds.isSharable(), ds.isAvailable(), ds.getType()));
            aTable.output();

            System.out.println();
        }

        // Printed in every case; with three sources this reads "3 data sources".
        System.out.format("%d data sources%n", sources.size());
	}
}
