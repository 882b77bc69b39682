/*
 * Implements the metadata get admin command, which reads configuration option values for one
 * database over an authenticated admin connection and prints them as a table on standard output.
 * The names given with -o are each mapped through MetaProperties.get to property objects, and when
 * none are given every known property is requested instead. The database name is the inherited
 * mDatabase, and the connection arrives in performSecure from the secure base class.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

@Command(name = "get",
        description = "Gets the value of one or more database configuration options.",
        examples = {"* Get a specific property of myDB:",
                "    $ drasator-admin metadata get -o virtual.transparency myDB",
                "",
                "* Get all properties of myDB:",
                "    $ drasator-admin metadata get myDB",
                ""})
public final class Get extends DrasatorAdminSecureDatabase<Void> {

    @Option(name = {"-o", "--option"},
            description = "Gets the value of one or more database configuration options. If no arguments are provided, " +
                    "all known configuration options will be printed to STDOUT. Only the option names should be " +
                    "provided. Multiple configuration options should be space separated: '-o option1 option2'.",
            title       = "options")
    public List<String> mOptions;

    public boolean mIsServerProperty = false;

    @Inject
    public Get(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        Iterable<MetaProperty<?>> aOptions;

        // A null list (flag absent) and an empty list both count as no selection, so either one
        // falls back to all properties.
        boolean aHasOptions = (mOptions != null && !mOptions.isEmpty());

        if (!aHasOptions) {
            aOptions = MetaProperties.allProperties();
        }
        else {
            // The Guava transform is lazy, so copying it into a list runs every name lookup once,
            // up front, before the connection is used.
            aOptions = Lists.newArrayList(Iterables.transform(mOptions, (option) -> MetaProperties.get(option)));
        }

        // A single request fetches the values of all chosen properties for the named database.
        Metadata aOptionValues = theConn.get(mDatabase, aOptions);

        MetadataIO.writeTable(aOptionValues, System.out);
    }
}
