package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets one or more server properties
 */
@Command (name = "get",
        description = "Gets the value of one or more server properties.",
        examples = {
                "* Get a server property:",
                "    $ drasator-admin property get ldap.role.mapping",
                "",
                "* Get all server properties set in drasator.properties:",
                "    $ drasator-admin property get",
                ""
        }
)
public class PropertyGet extends SecureDrasatorAdminCommand<Void> {

    // Optional; when it is omitted, mProperties stays empty.
    @Arguments (
            description = "The names of the server properties",
            title = "property"
    )
    public List<String> mProperties = new ArrayList<>();

    @Inject
    public PropertyGet(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure (AdminConnection theConn) throws Exception {
        List<String> aProps = new ArrayList<>();
        // A null or empty name leaves the list empty, which asks for every property set in
        // drasator.properties, as the second example shows.
        for (String aProperty : mProperties) {
            if (!Strings.isNullOrEmpty(aProperty)) {
                aProps.add(aProperty);
            }
        }


        // All requested names go to the server in a single call.
        final Metadata aPropValues = theConn.getProperty(aProps);

        MetadataIO.writeTable(aPropValues, System.out);
    }
}
