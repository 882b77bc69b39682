/*
 * Prints a status table for cached datasets. performSecure either requests status for every
 * dataset (--all) or for the names given, converted to IRIs. It then adds one row per returned
 * CachedDatasetStatus to a five-column text table and prints the table.
 */
package com.selrobex.cache.cli;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.Values;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

@Command(name = "status",
        description = "Query the status of a cached dataset.",
        examples = {"* Print the status of a cached dataset by name",
                    "    $ drasator-admin cache status cache://virtual-name",
                    "",
                    "* Print the status of all cached datasets",
                    "    $ drasator-admin cache status -a"})
public class CacheStatusCommand extends SecureDrasatorAdminCommand<Void> {

    // Unlike the other cache commands, names are optional here, because --all can replace them.
    // Every name given is used, not just the first.
    @Arguments(description = "The IRI used to identify the cached dataset for which to return the status.",
            title = "name")
    public List<String> mArgs = Lists.newArrayList();

    @Option(name = {"-a", "--all"}, description = "Return status of all cached datasets", title = "all cached datasets")
    public boolean mAll = false;

    // The table is bound to standard output when the command object is built. Values in each
    // addRow call must follow the header order Name, Type, Target, Size, Last Refreshed.
    private TextTabularOutput mTable = new TextTabularOutput(System.out, "Name", "Type", "Target", "Size", "Last Refreshed");

    @Inject
    public CacheStatusCommand(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        CacheAdminConnection cacheConn = theConn.as(CacheAdminConnection.class);

        List<CachedDatasetStatus> statuses;
        // With --all, an empty name list is sent and any names given are ignored.
        if (mAll) {
            statuses = cacheConn.cacheStatus(Collections.emptyList());
        }
        else {
            // With neither names nor --all, this fails before any request is made.
            Preconditions.checkArgument(mArgs.size() > 0, "A cached dataset name or the --all flag must be provided");
            // Guava's Lists.transform returns a lazy view, so each name is converted to an IRI
            // when the list is read, not here.
            statuses = cacheConn.cacheStatus(Lists.transform(mArgs, name -> Values.iri(name)));
        }

        statuses.forEach(status -> mTable.addRow(status.getName(), status.getType(), status.getTargetName(),
                status.getSize(), status.getLastRefreshed()));
        // Output happens once, after all rows are added; with an empty status list only the header
        // is printed.
        mTable.output();
    }

}
