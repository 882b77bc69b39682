/*
 * Drops one cached dataset, named by its IRI, through the CacheAdminConnection view of the admin
 * connection. A fixed confirmation is printed afterwards and is reached only if dropCache returns
 * without throwing.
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

@Command(name = "drop",
        description = "Drop a cached dataset.",
        examples = {"* Drop a cached dataset by name",
                    "    $ drasator-admin cache drop cache://virtual-name"})
public class CacheDropCommand extends SecureDrasatorAdminCommand<Void> {

    // Only the first element is used as the IRI of the dataset to drop.
    @Arguments(description = "The IRI used to identify the cached dataset which will be dropped.",
               required = true, title = "name")
    public List<String> mArgs = Lists.newArrayList();

    @Inject
    public CacheDropCommand(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        CacheAdminConnection cacheConn = theConn.as(CacheAdminConnection.class);

        // The name string is turned into an IRI before being passed on; a DrasatorException from
        // the call propagates and skips the message below.
        cacheConn.dropCache(Values.iri(mArgs.get(0)));
        System.out.println("Dropped cached dataset");
    }
}
