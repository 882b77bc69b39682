/*
 * Command that fetches configuration option values of one database over an admin connection and
 * prints them with MetadataCliUtils.write. Without -o names it asks for every known option,
 * otherwise only the named ones. The --non-default flag drops values equal to an option's default
 * or system default before printing.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

@Command(name = "get",
         description = "Gets the value of one or more database configuration options.",
         examples = {
                 "* Get a specific property of myDB:",
                 "    $ drasator-admin metadata get -o virtual.transparency -- myDB",
                 "",
                 "* Get all properties of myDB:",
                 "    $ drasator-admin metadata get myDB",
                 "",
         })
public final class MetadataGet extends DrasatorAdminSecureDatabase<Void> {

    // Integer.MAX_VALUE arity lets -o take all following tokens, which is why the example puts --
    // before the database name.
    @Option(name = { "-o", "--option" },
            description = "Gets the value of one or more database configuration options. " +
                          "If no arguments are provided, all known configuration options will be " +
                          "printed to STDOUT. Only the option names should be provided. Multiple " +
                          "configuration options should be space separated: '-o option1 option2'.",
            title = "options",
            arity = Integer.MAX_VALUE)
    public List<String> mOptions;

    @Option(name = { "--output-format" }, description = MetadataCliUtils.OUTPUT_FORMAT_DESC)
    public String outputFormat = null;

    @Option(name = "--non-default", description = "Print only the options that has value different than the default", arity = 0)
    public boolean mNonDefault = false;

    @Inject
    public MetadataGet(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws Exception {
        // A missing -o and an empty list both mean all known options.
        final boolean aHasOptions = mOptions != null && !mOptions.isEmpty();
        final Iterable<MetaProperty<?>> aOptions;

        if (!aHasOptions) {
            aOptions = MetaProperties.allProperties();
        }
        else {
            // Copied into a list so each name is looked up once, since Iterables.transform alone
            // gives a lazy view that redoes the lookup on every pass.
            aOptions = Lists.newArrayList(Iterables.transform(mOptions, option -> MetaProperties.get(option)));
        }

        // One call fetches all requested values for mDatabase, which is declared in the base
        // class.
        Metadata aOptionValues = theConn.get(mDatabase, aOptions);

        if(mNonDefault) {
          aOptionValues = MetadataCliUtils.filterDefaultOptions(aOptionValues);
        }

        MetadataCliUtils.write(aOptionValues, outputFormat);
    }
}
