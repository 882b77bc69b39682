/*
 * Refreshes one cached dataset, named by its IRI, through the CacheAdminConnection view of the
 * admin connection. The message returned by refreshCache is printed unchanged.
 */
package com.selrobex.cache.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.collect.Lists;
import com.drasator.stark.Values;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.List;

import javax.inject.Inject;

@Command(name = "refresh",
        description = "Refresh a cached dataset.",
        examples = {"* Refresh a cached graph or query by name",
                    "    $ drasator-admin cache refresh cache://virtual-name"})
public class CacheRefreshCommand extends SecureDrasatorAdminCommand<Void> {

    // Only the first element is read, as the IRI of the dataset to refresh; any further names are
    // ignored.
    @Arguments(description = "The IRI used to identify the cached dataset which will be refreshed.",
               required = true, title = "name")
    public List<String> mArgs = Lists.newArrayList();

    @Inject
    public CacheRefreshCommand(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        CacheAdminConnection cacheConn = theConn.as(CacheAdminConnection.class);

        // Unlike drop, the printed text comes from the connection's return value rather than a
        // fixed string.
        final String msg = cacheConn.refreshCache(Values.iri(mArgs.get(0)));
        System.out.println(msg);
    }
}
