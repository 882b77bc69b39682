/*
 * Command that sets configuration options of one database over an admin connection. Values from an
 * optional properties file and from -o key=value pairs are merged into one Metadata; each entry
 * that is a ConfigProperty is then sent with its own set call and the server's reply is printed.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.nio.file.Paths;
import java.util.List;

@Command(name = "set",
         description = "Sets one or more configuration options for database.",
         examples = {
                 "* Set a specific property of myDB:",
                 "    $ drasator-admin metadata set -o virtual.transparency=true -- myDB",
                 ""
         })
public final class MetadataSet extends DrasatorAdminSecureDatabase<Void> {

    // Starts as an empty list so the emptiness check in performSecure works when -o is absent.
    @Option(name = { "-o", "--option" },
            description = "One or more configuration options to set for a database. Each option is a " +
                          "'key=value' pair; multiple options are separated by whitespaces, " +
                          "e.g., '-o \"option1=value1 option2=value2\"'. ",
            title = "options",
            arity = Integer.MAX_VALUE)
    public List<String> mOptions = Lists.newArrayList();

    @Option(name = { "-c", "--config" },
            title = "config",
            description = "Database configuration file containing one or more configuration options to set. " +
                          "Options specified explicitly on the command line with -o, --options override " +
                          "those specified in the configuration file. The configuration file " +
                          "should be in Java properties format.")
    public String mConfigFile;

    @Inject
    public MetadataSet(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws Exception {
        String aMsg = "";

        // At least one source is required; a config file with no entries still passes and sets
        // nothing.
        if (mOptions.isEmpty() && mConfigFile == null) {
            throw new CliException("No configuration option specified");
        }

        // The file is read as properties whatever its extension.
        final Metadata aOptions = mConfigFile == null
                                ? Metadata.create()
                                : MetadataCliUtils.read(Paths.get(mConfigFile), MetadataCliUtils.MetadataFormat.PROPERTIES);

        // The -o pairs are applied after the file has been read, into the same Metadata.
        CliUtil.readOptions(mOptions, aOptions);

        // Only ConfigProperty entries are sent; one set call per option, so a failure part way
        // leaves the earlier calls already made.
        for (ConfigProperty<Object> aOption : Iterables.filter(aOptions, ConfigProperty.class)) {
            aMsg = theConn.set(mDatabase, aOption, aOptions.get(aOption));
            // Each reply is printed as soon as its set call returns.
            System.out.println(aMsg);
        }
    }
}
