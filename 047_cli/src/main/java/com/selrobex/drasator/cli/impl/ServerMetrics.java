/*
 * Implements the "metrics" admin subcommand. It turns four boolean flags into metric request
 * options and fetches the current status map through the admin connection. It then hands that map,
 * with any positional regex patterns, to MetricsPrinter for output on standard output. The flags
 * shape only the request sent to the server. The patterns are never sent and go only to the
 * printer, after the whole map has been fetched.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.metrics.MetricOptions;
import com.selrobex.drasator.util.report.MetricsPrinter;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;
import java.util.Map;

@Command(name = "metrics",
         description = "Retrieves server metrics",
         discussion = "Reports server metrics. Metrics "
                      + "are organized using a dot-delimited namespace system. Top-level "
                      + "namespaces include: admin.threads (thread management for admin "
                      + "HTTP operations), com.drasator.http.server.<port> (HTTP "
                      + "statistics), user.threads (thread management for user HTTP "
                      + "operations), databases.<dbname> (metrics for specific databases), "
                      + "dbms (process and memory metrics), system (system info). See "
                      + "https://www.drasator.com/docs/#_metrics_in_drasator_7 for descriptions of "
                      + "specific metrics.",
         examples =
                 {
                         "* Display all metrics:",
                         "$ drasator-admin server metrics",
                         "",
                         "* Display dbms.credentials.cache.size metric:",
                         "$ drasator-admin server metrics dbms.credentials.cache.size",
                         "",
                         "* Display dbms.credentials.cache.size metric and metrics matching "
                                 + "the pattern dbms.mem.*:",
                         "$ drasator-admin server metrics dbms.credentials.cache.size \"dbms"
                                 + ".mem.*\"",
                         "",
                         "* Display metrics matching dbms.mem.* and dbms.memory.*:",
                         "$ drasator-admin server metrics \"dbms.mem.*\" \"dbms.memory.*\"",
                         "",
                         "* Get the thread dump from the server:",
                         "$ drasator-admin server metrics --threads \"jvm.threads\"",
                         ""
                 }
)
public final class ServerMetrics extends SecureDrasatorAdminCommand<Void> {

    // Stored inverted. performSecure sends its negation as the DATABASES option, so the default
    // false requests database metrics.
    @Option(name = "--no-databases",
            description = "Do not include database-specific metrics and instead only return server-wide metrics. By default"
                          + "database details will be shown.",
            arity = 0)
    protected boolean noDB = false;

    @Option(name = "--threads",
            description = "Include the thread dump from the server.",
            arity = 0)
    protected boolean threads = false;

    // Sent as its own option independently of threads. This command does not check the two flags
    // together.
    @Option(name = "--locks",
            description = "locked monitors and locked synchronizers in the thread "
                          + "dump. Takes effect only if --threads is provided.",
            arity = 0)
    protected boolean locks = false;

    @Option(name = "--samples",
            description = "Include detailed sample information for each meter and histogram.",
            arity = 0)
    protected boolean samples = false;

    // Has no initializer, so it stays null unless patterns are given on the command line. The
    // value is passed to the printer as is.
    @Arguments(title = "Selected Metrics",
               description = "Display only metrics, matching the specified patterns.",
               usage = "<space-separated metric name regex patterns> (see command examples)")
    public List<String> selectedMetricPatterns;

    @Inject
    public ServerMetrics(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        // Each flag maps to exactly one MetricOptions key, and all four are always set, so the
        // request states every choice explicitly.
        Options options = Options.create()
                .set(MetricOptions.DATABASES, !noDB)
                .set(MetricOptions.THREADS, threads)
                .set(MetricOptions.LOCKS, locks)
                .set(MetricOptions.SAMPLES, samples);

        // One status request returns the full metric map, which is then printed in a single pass.
        printMetrics(theConn.currentStatus(options), selectedMetricPatterns);
    }


    // Static and dependent only on its arguments, so it can print any metric map, not only one
    // fetched by this command. Output always goes to System.out.
    public static void printMetrics(Map<String,Object> theMetrics, List<String> theSelectedMetricPatterns) throws DrasatorException {
        MetricsPrinter.printMetrics(System.out, theMetrics, theSelectedMetricPatterns);
    }
}
