/*
 * Renders the server status map as a two-part text report. The first part is an alphabetically
 * ordered list of labeled server-wide values. The second, printed only when any database reports
 * query metrics, is a table with one row per database. performSecure fetches the map and
 * printStatus does the work: it sorts keys into either the database set or the labeled line map,
 * adds memory lines derived from used/max pairs, and then prints. Helpers format memory sizes and
 * possibly missing values, giving "N/A" for absent ones.
 */
package com.selrobex.drasator.cli.impl;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.Column;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.dataexporter.Columns;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.time.DurationFormatUtils;

@Command(name = "status",
         description = "Retrieves the current status information from the Drasator DBMS",
         examples =
                 {
                         "* Get the DBMS current status information",
                         "    $ drasator-admin server status",
                 }
)
public final class ServerStatus extends SecureDrasatorAdminCommand<Void> {
    @Inject
    public ServerStatus(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        printStatus(theConn.currentStatus(true));
    }

    public static void printStatus(Map<String,Object> theStatus) {
        // Order the output
        Map<String,String> lineMap = Maps.newTreeMap();
        // Sorted set of database names, so each database appears once however many of its metrics
        // are in the map.
        TreeSet<String> dbs = Sets.newTreeSet();
        // Arrange DBs last
        String dbPrefix = "databases";
        // Pattern delimiter
        Splitter splitter = Splitter.on('.');

        for (String propName : theStatus.keySet()) {
            if (propName.startsWith(dbPrefix)) {
                // The database name is the second dot-separated segment; for a key such as
                // databases.myDb.something this gives myDb. A key with no dot yields null.
                String db = Iterables.get(splitter.splitToList(propName), 1, null);
                // A database is listed only when the key is exactly its queries metric. That is
                // also the one entry the table later requires to be present. Every other database
                // key is skipped here and read directly when rows are built.
                if (db != null && propName.equals(MetricsNaming.Database.queries(db))) {
                    dbs.add(db);
                }
                continue;
            }

            Object value = theStatus.get(propName);
            String propLabel = get(propName);
            // Skip properties that have no label of their own
            if (propLabel.equals(propName)) continue;
            String propValue;
            // Uptime is taken as milliseconds and spelled out in words with leading zero units
            // dropped. For example, 90061000 becomes "1 day 1 hour 1 minute 1 second".
            if (MetricsNaming.Kernel.systemUptime().equals(propName)) {
                propValue = DurationFormatUtils.formatDurationWords((Long) value, true, false);
            }
            else if (MetricsNaming.Kernel.systemCpuUsage().equals(propName)) {
                // CPU usage arrives as a fraction, so 0.1234 prints as "12.34 %".
                propValue = String.format("%3.2f %%", 100.0 * ((Double) value));
            } else {
                propValue = value.toString();
            }

            lineMap.put(propLabel, propValue);
        }

        // Added after the loop under its own label, with the size rendered by Memory.readable. No
        // line is added when the map has no RSS value.
        Long memoryRss = (Long) theStatus.get(MetricsNaming.Kernel.memRss());
        if (null != memoryRss) {
            lineMap.put(get("dbms.memory.rss"), formatMem(memoryRss));
        }

        // Each of the four memory pairs adds a line only when both its used and max values are
        // present and max is positive.
        formatMemUsage(lineMap,
            "dbms.memory.heap",
            theStatus,
            MetricsNaming.Kernel.memHeapUsed(),
            MetricsNaming.Kernel.memHeapMax());

        formatMemUsage(lineMap,
            "dbms.memory.native",
            theStatus,
            MetricsNaming.Kernel.memNativeUsed(),
            MetricsNaming.Kernel.memNativeMax());

        formatMemUsage(lineMap,
            "dbms.memory.heap.query.blocks",
            theStatus,
            MetricsNaming.Kernel.memHeapQueryBlocksUsed(),
            MetricsNaming.Kernel.memHeapQueryBlocksMax());

        formatMemUsage(lineMap,
            "dbms.memory.native.query.blocks",
            theStatus,
            MetricsNaming.Kernel.memNativeQueryBlocksUsed(),
            MetricsNaming.Kernel.memNativeQueryBlocksMax());

        // TODO This formatting needs to get moved elsewhere.
        lineMap.forEach((k, v) -> System.out.printf("%-25s: %s%n", k, v));
        // The table is printed only if at least one database passed the queries-key test.
        // Otherwise output ends after the labeled lines.
        if (!dbs.isEmpty()) {
            System.out.printf("%-25s:%n", "Databases");
            // There are eleven columns: name, connections, a five-column transaction group and a
            // four-column query group. Their order must match the argument order of addRow below.
            List<Column> columns = Arrays.asList(Columns.string("Database"),
                                                 Columns.integer("Connections"),
                                                 Columns.merge("Transactions",
                                                               Columns.integer("Open"),
                                                               Columns.integer("Total"),
                                                               Columns.string("Avg. Size", AlignType.TOP_RIGHT),
                                                               Columns.decimal("Avg. Time (s)", 3),
                                                               Columns.decimal("Rate/sec", 3)),
                                                 Columns.merge("Queries",
                                                               Columns.integer("Running"),
                                                               Columns.integer("Total"),
                                                               Columns.decimal("Avg. Time (s)", 3),
                                                               Columns.decimal("Rate/sec", 3)));

            TextTabularOutput table = new TextTabularOutput(System.out, columns);
            // Rows follow TreeSet order, so databases appear alphabetically.
            for (String db : dbs) {
                // queryTimer is present because the name came from that key. A missing txTimer or
                // txSize becomes an empty map, and a missing txSize makes Avg. Size show "N/A".
                Map queryTimer = (Map) theStatus.get(MetricsNaming.Database.queries(db));
                Map txTimer = (Map) theStatus.getOrDefault(MetricsNaming.Database.txTimer(db), ImmutableMap.of());
                Map txSize = (Map) theStatus.getOrDefault(MetricsNaming.Database.txSize(db), ImmutableMap.of());
                // Timer maps are read through their count, mean and mean_rate keys. Connection,
                // open transaction and running query counts are read straight from the status map
                // and may be null.
                table.addRow(db,
                             theStatus.get(MetricsNaming.Database.openConnections(db)),
                             theStatus.get(MetricsNaming.Database.openTransactions(db)),
                             txTimer.get("count"),
                             readable(txSize.get("mean")),
                             txTimer.get("mean"),
                             txTimer.get("mean_rate"),
                             theStatus.get(MetricsNaming.Database.runningQueries(db)),
                             queryTimer.get("count"),
                             queryTimer.get("mean"),
                             queryTimer.get("mean_rate"));
            }
            // Nothing is written for the table until this call, after all rows are added.
            table.output();
        }
    }

    // Formats a possibly missing size. Null gives "N/A". A Number is truncated to a long before
    // Numbers.readable, so 1234.9 is handled as 1234. Anything else prints via toString.
    private static String readable(Object number) {
        if (number == null) {
            return "N/A";
        }
        return number instanceof Number ? Numbers.readable(((Number)number).longValue()) : number.toString();
    }

    // Writes one line, labeled by the lookup of theProp, in the form "used (max-label: max)". %4s
    // pads each size to at least four characters. Nothing is written when either value is missing
    // or max is zero or negative, so an absent pair leaves no line.
    private static void formatMemUsage(Map<String,String> theMap, String theProp, Map<String,Object> theStatus, String theUsed, String theMax) {
        Long used = (Long) theStatus.get(theUsed);
        Long max = (Long) theStatus.get(theMax);
        if (null != used && null != max && max > 0) {
            String value = String.format("%4s (%s: %4s)",
                                         formatMem(used),
                                         get("dbms.memory.max"),
                                         formatMem(max));
            theMap.put(get(theProp), value);
        }
    }

    // Returns "N/A" for null and otherwise the value as a readable memory size from
    // Memory.readable.
    private static String formatMem(Long theMem) {
        return (theMem == null) ? "N/A" : Memory.readable(theMem);
    }

}
