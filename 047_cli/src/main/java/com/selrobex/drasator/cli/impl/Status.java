/*
 * Implements the per-database "status" admin subcommand. performSecure reads metadata properties
 * for the database named by mDatabase, fetches the server-wide status map and prints lines whose
 * labels are padded to a 21-character column. Gaps are filled with defaults such as "Offline" or
 * 0. getRunningQueryList adds the IDs of queries the query manager currently reports for that
 * database.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Command(name = "status",
         description = "Shows status information regarding the given database.",
         examples =
                 {
                         "* Show the status of the database 'myDb':",
                         "    $ drasator-admin db status myDb",
                 }
)
public final class Status extends DrasatorAdminSecureDatabase<Void> {

    @Inject
    protected Status(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {

        // Only these properties are requested, in a single metadata call for this database.
        Iterable<MetaProperty<?>> options = Arrays.asList(DatabaseOptions.CREATION_TIME,
                            DatabaseOptions.ONLINE,
                            IndexOptions.SIZE);

        Metadata optionValues = theConn.get(mDatabase, options);
        String FORMAT = "%-21s: ";
        System.out.format(FORMAT, "Database").println(mDatabase);
        Map<String, Object> status = theConn.currentStatus(true);
        // A missing state metric is shown as "Offline" rather than null.
        System.out.format(FORMAT, "Status").println(MoreObjects.firstNonNull(status.get(MetricsNaming.Database.state(mDatabase)), "Offline"));
        // String.valueOf keeps a missing size from throwing, so it prints as "null triples".
        System.out.format(FORMAT, "Approx. size").println(String.valueOf(optionValues.get(IndexOptions.SIZE)) + " triples");
        System.out.format(FORMAT, "Queries").println(getRunningQueryList(theConn, mDatabase));
        System.out.format(FORMAT, get("openConnections")).println(MoreObjects.firstNonNull(status.get(MetricsNaming.Database.openConnections(mDatabase)), 0));
        System.out.format(FORMAT, get("openTransactions")).println(MoreObjects.firstNonNull(status.get(MetricsNaming.Database.openTransactions(mDatabase)), 0));

        // The query timer map may be absent, in which case both query lines are left out. Inside
        // it, a missing mean or mean_rate prints as 0.00. The grouping flag in the format turns
        // 1234.5 into "1,234.50".
        Map<?,?> queryStats = (Map) status.get(MetricsNaming.Database.queries(mDatabase));
        if (null != queryStats) {
            System.out.format(FORMAT, get("avgQueryTime"))
                    .format("%,.2f s%n", MoreObjects.firstNonNull((Double) queryStats.get("mean"), 0.0));
            System.out.format(FORMAT, get("qps"))
                    .format("%,.2f queries/sec%n", MoreObjects.firstNonNull((Double) queryStats.get("mean_rate"), 0.0));
        }

        System.out.format(FORMAT, get("planCacheSize"))
                .format("%d%n", MoreObjects.firstNonNull((Long) status.get(MetricsNaming.Database.planCache(mDatabase) + ".size"), 0L));

        // NaN is the default for a missing ratio, and both a missing ratio and a NaN from the
        // server print as 0.00%. A ratio of 0.875 prints as "87.50%".
        Double ratio = MoreObjects.firstNonNull((Double) status.get(MetricsNaming.Database.planCache(mDatabase) + ".ratio"), Double.NaN);
        System.out.format(FORMAT, get("planCacheRatio"))
                .format("%,.2f%%%n", 100.0 * (ratio.isNaN() ? 0.0 : ratio));
    }

    // Scans every query the manager reports and keeps the IDs whose database name matches exactly,
    // so names differing only in case do not match. Returns the list in List.toString form, such
    // as "[a, b]", or "None running" when empty.
    private String getRunningQueryList(AdminConnection theConn, String theDatabase) throws DrasatorException {
        List<String> queries = Lists.newArrayList();
        for (QueryInfo info : theConn.getQueryManager().getAllQueries()) {
            if (info.getDBName().equals(theDatabase)) {
                queries.add(info.getID());
            }
        }
        return queries.isEmpty() ? "None running" : queries.toString();
    }
}
