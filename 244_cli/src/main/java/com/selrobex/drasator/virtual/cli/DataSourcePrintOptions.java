/*
 * Implements the "data-source options" command. It asks the virtual graph admin connection for the
 * stored options of the named data source and writes them to standard output in the Properties
 * text format, with a header naming the data source.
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
 * Print the configuration options of a data source.
 */
@Command(name = "options", description = "Prints the configuration options of a registered data source.",
		examples = {"* Prints the configuration options of a registered data source",
					"    $ drasator-admin data-source options myDataSource"})
public final class DataSourcePrintOptions extends SecureDrasatorAdminCommand<Void> {
    // The single required positional argument, used both as the lookup key and in the header
    // comment of the output.
    @Arguments(
            required = true,
            description = "Name of the data source",
            title = "name")
    public String mName;

    @Inject
    public DataSourcePrintOptions(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        try {
            final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);
            // The data source lookup goes through the virtual graph view of the admin connection,
            // as in the add command.
            final Properties aOptions = aConn.getDataSourceOptions(mName);
            // Properties.store writes the given text as a leading '#' comment line, then a
            // timestamp comment, then one escaped key=value line per entry. It does not close
            // System.out.
            aOptions.store(System.out, "Configuration options for the data source " + mName);
        }
        catch (Exception e) {
            // DrasatorException and unchecked exceptions are rethrown as-is. An IOException from
            // writing the output is wrapped in CliException.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new CliException(e);
        }
    }
}
