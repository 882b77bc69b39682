/*
 * Implements the "logs" admin subcommand. It turns parsed command-line options into an Options
 * bundle for a log request and reports where the result was saved. The airlift parser fills the
 * public fields before performSecure runs. performSecure then rejects the one forbidden option
 * pair, resolves the set of log types and parses the line limit. It makes a single getLogs call on
 * the supplied admin connection, which returns a Path that is printed to standard output.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.util.report.LogRetriever;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@Command (name = "logs",
          description = "Retrieves server logs and returns them in a zip file.",
          discussion = "This command is similar to diagnostic report but does not include any configuration or system files in its output. " +
                       "Also, this command requires a running Drasator server to retrieve the logs. If the provided server URL is a " +
                       "cluster, log files from every cluster member will be included in the zip file.",
          examples =
                  {
                          "* Retrieves default Drasator logs.",
                          "    $ drasator-admin --server http://example.com:5820 server logs",
                          "",
                          "* Retrieves all Drasator logs including rotated (archived) logs.",
                          "    $ drasator-admin --server http://example.com:5820 server logs --all --rotated",
                          "",
                          "* Retrieves only the last 1K lines from default set of logs.",
                          "    $ drasator-admin --server http://example.com:5820 server logs --lines 1k",
                          "",
                          }
)
public class ServerLogs extends SecureDrasatorAdminCommand<Void> {

    // Passed through unchanged, so it is null when the option is omitted and the file name is
    // chosen on the retrieval side.
    @Option (name = {"-o", "--output"},
             title = "outputFile",
             description = "The path to the report output file. By default, the command will create a file called " +
                           "drasator-report_YYYY-MM-DD_hh-mm-ss.zip in your current directory. When using this parameter, you must specify a full file " +
                           "path.")
    public String outputFile;

    // Kept as text so readable counts such as "1k" can be given. It is converted to an int only
    // inside performSecure, and null means no line limit was requested.
    @Option (name = {"-n", "--lines"},
             title = "number",
             description = "The maximum number of lines from the end of each log file to return. Rotated log files cannot be " +
                           "returned if this option is used. Only the last N lines from the most recent log files will be returned.")
    public String lineCount = null;

    @Option (name = {"-r", "--rotated"},
             description = "Include rotated (archived) logs in the output.")
    public boolean rotateLogs = false;

    @Option (name = {"-a", "--all"},
             description = "Include all log types in the output. This is a shortcut to include all log types in '--log-types' option. " +
                           "This option will not cause rotated logs to be included.")
    public boolean allLogs = false;

    // Names are matched against the log type enum in performSecure, ignoring case. An empty set
    // means the default types are used.
    @Option (name = {"-t", "--types"},
             title = "type",
             arity = Integer.MAX_VALUE,
             description = "Specify the exact type of log files to include in the output. Multiple log files can be specified. " +
                           "Allowed values are [drasator, starrocks, audit, gc, sdu_usage]. By default, 'drasator', 'starrocks', " +
                           "and 'gc' logs are returned. The 'drasator' logs contain the logs from the Java layer including zookeeper. " +
                           "The 'starrocks' logs contain the logs from the C++ layer including RocksDB. The 'gc' logs are the " +
                           "standard JVM garbage-collection logs. The 'audit' logs contain server operations in a structured format. " +
                           "The 'sdu_usage' logs contain SDU (Drasator Unit) usage events.")
    public Set<String> logTypeNames = Sets.newHashSet();

    @Inject
    public ServerLogs(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws Exception {

        // Checked before any server call, so a conflicting command line fails at once with a CLI
        // error and no retrieval is attempted.
        if (lineCount != null && rotateLogs) {
            throw new CliException("The options '--lines' and '--rotated' cannot be used together.");
        }

        // Precedence is --all first, then explicit --types, then the default value of the
        // LOG_TYPES option. Each name is upper-cased and looked up with Enum.valueOf, so "audit"
        // is looked up as AUDIT, and a name with no matching constant throws
        // IllegalArgumentException. Duplicate names collapse into one entry in the resulting set.
        Set<LogRetriever.LogType> logTypes = allLogs ? EnumSet.allOf(LogRetriever.LogType.class) :
                                             logTypeNames.isEmpty() ?
                                             LogRetriever.Options.LOG_TYPES.getDefaultValue() :
                                             logTypeNames.stream().map((name) -> LogRetriever.LogType.valueOf(name.toUpperCase()))
                                                         .collect(Collectors.toSet());

        // Shadows the field. The text is parsed by Numbers.fromReadable and narrowed with
        // intValue, so a value beyond int range is truncated rather than rejected. When the option
        // is absent the result stays null.
        Integer lineCount = Optional.ofNullable(this.lineCount).map(Numbers::fromReadable)
                                    .map(Number::intValue).orElse(null);

        // Every setting is put into the bundle, including null for an omitted output file or line
        // count. rotateLogs is passed separately from the type set, so --all alone never adds
        // rotated logs.
        Options options = Options.create()
                                 .set(LogRetriever.Options.OUTPUT_FILE, outputFile)
                                 .set(LogRetriever.Options.LINE_COUNT, lineCount)
                                 .set(LogRetriever.Options.INCLUDE_ROTATED_LOGS, rotateLogs)
                                 .set(LogRetriever.Options.LOG_TYPES, logTypes);

        // Both fetching and writing the logs happen behind getLogs. The command only reports the
        // returned path.
        Path file = theConn.getLogs(options);
        System.out.println("Logs saved to output file: " + file);
    }

}
