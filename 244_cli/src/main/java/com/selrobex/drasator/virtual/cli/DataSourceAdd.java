/*
 * Implements the "data-source add" admin command. It reads a Java properties file named by the
 * first argument, picks a data source name, and sends the name and properties over the virtual
 * graph admin connection. The flags pick the route: with overwrite set, the update call is made
 * and carries the force flag; otherwise the add call is made and force is not used. A checked
 * failure, such as a missing or unreadable file, ends up as a CliException.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.MoreFiles;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

/**
 * Register a data source.
 */
@Command(name = "add", description = "Registers a new data source.",
         examples = {"* Register a new data source named 'myDataSource', taking the name from the name of the properties file",
                     "    $ drasator-admin data-source add myDataSource.properties",
                     "",
                     "* Register a new data source named 'myDataSource', providing the name as an option",
                     "    $ drasator-admin data-source add --name myDataSource myProperties.properties",
                     "",
                     "* Update an existing data source that has no dependent virtual graphs",
                     "    $ drasator-admin data-source add --overwrite myDataSource.properties",
                     "",
                     "* Update an existing data source, refreshing all the dependent virtual graphs",
                     "    $ drasator-admin data-source add --overwrite --force myDataSource.properties"})
public final class DataSourceAdd extends SecureDrasatorAdminCommand<Void> {
    // Chooses between updateDataSource and addDataSource in performSecure. It is false by default,
    // so a plain run takes the add call.
    @Option(name = {"-o", "--overwrite"},
            title = "overwrite existing",
            description = "If the data source being added already exists, overwrite the existing copy with the new version")
    public boolean mOverwrite = false;

    // Null unless the option is given; when null, the name is taken from the properties file name
    // instead.
    @Option(name = {"-n", "--name"},
            title = "data source name",
            description = "Optional override of the data source name")
    public String mName;

    // Only read on the overwrite path, where it is passed to updateDataSource; without --overwrite
    // it has no effect.
    @Option(name = {"-f", "--force"},
            title = "reload dependent virtual graphs",
            description = "Whether to proceed if this data source has dependent virtual graphs")
    public boolean mForce = false;

    // Only the first entry is used, as the properties file path; any further entries are ignored.
    @Arguments(
            required = true,
            description = "The configuration file for the data source. If no --name option is " +
                          "provided, the name of the configuration file without the extension will " +
                          "be the name of the data source.",
            title = "options")
    public final List<String> mArgs = Lists.newArrayList();

    @Inject
    public DataSourceAdd(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        try {
            // The generic admin connection is viewed as the virtual graph admin connection, which
            // carries the data source calls used below.
            final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

            final Path aPropsFile = Paths.get(mArgs.get(0));
            final Properties aProps = new Properties();
            // try-with-resources closes the stream even when load fails; an IOException from
            // opening or reading reaches the catch below and is wrapped.
            try (InputStream aIn = Files.newInputStream(aPropsFile)) {
                aProps.load(aIn);
            }

            // Example: for "conf/myDataSource.properties" with no --name, the name is
            // "myDataSource". Only the last extension is dropped, so "a.b.properties" gives "a.b".
            final String aName = mName == null ? MoreFiles.getNameWithoutExtension(aPropsFile) : mName;
            
            if (mOverwrite) {
            	aConn.updateDataSource(aName, aProps, mForce);
            } else {
        	    aConn.addDataSource(aName, aProps);
            }

            // Printed once either call returns normally, so the same "added" message also follows
            // an update.
            System.out.format("Successfully added data source %s%n", aName);
        }
        catch (Exception e) {
            // DrasatorException and unchecked exceptions are rethrown unchanged. Checked ones, such
            // as IOException, become CliException.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new CliException(e);
        }
    }
}
