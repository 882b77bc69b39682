/*
 * Sets configuration options on one database. It turns the -o key=value strings into Metadata with
 * CliUtil.readOptions, then sends each ConfigProperty entry to mDatabase through the admin
 * connection and prints the message returned for each one.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

@Command(name = "set", description = "Sets one or more configuration options for database.", examples = {
        "* Set a specific property of myDB:",
        "    $ drasator-admin metadata set -o virtual.transparency=true -- myDB","" })
public final class Set extends DrasatorAdminSecureDatabase<Void> {

    // The maximum arity lets one -o collect several whitespace-separated key=value values into
    // this list.
    @Option(required = true,
            name = {"-o", "--option" },
            description = "One or more configuration options to set for a database. " + "Each option is a 'key=value' pair; multiple options are separated by whitespaces, e.g., '-o \"option1=value1 option2=value2\"'. ",
            title = "options",
            arity = Integer.MAX_VALUE)
    public List<String> mOptions = Lists.newArrayList();

    @Inject
    public Set(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
    	String aMsg = ""; 
        Metadata aOptions = CliUtil.readOptions(mOptions);
       
        // Filtering by class keeps only ConfigProperty keys, and the raw class makes the cast to
        // ConfigProperty<Object> unchecked. Each option is a separate set() call, so an exception
        // from one stops the loop and later options are not sent.
        for(ConfigProperty<Object> aOption : Iterables.filter(aOptions, ConfigProperty.class)) {
        	aMsg = theConn.set(mDatabase, aOption, aOptions.get(aOption));
        	System.out.println(aMsg);
        }
    }
}
