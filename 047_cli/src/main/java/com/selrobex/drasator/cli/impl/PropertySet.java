/*
 * Applies server property updates from the command line over an authenticated admin connection.
 * The arguments become a name-to-value map, each pair is sent in its own setProperty call, and
 * each reply message from the server is printed on its own line.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.List;
import java.util.Map;

/**
 * Set one or more server properties
 */
@Command (
        name = "set",
        description = "Sets one or more updatable server properties.",
        examples = {
                "* Set a specific server property:",
                "    $ drasator-admin property set example.server.property=true",
                ""
        }
)
public class PropertySet extends SecureDrasatorAdminCommand<Void> {
    @Arguments (
            description = "The name of the server property",
            title = "property"
    )
    public List<String> mProperties;

    @Inject
    public PropertySet(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws Exception {
        // Because the pairs are held in a map, a name given twice yields one entry and so only one
        // setProperty call.
        final Map<String, String> theNvPairs = CliUtil.readNameValuePairs(mProperties);

        for(Map.Entry<String, String> entry : theNvPairs.entrySet()) {
            // Properties are set one at a time, so if a call throws, the earlier pairs have
            // already been sent and the rest are never tried.
            final String aMsg = theConn.setProperty(entry.getKey(), entry.getValue());
            System.out.println(aMsg);
        }
    }
}
