/*
 * Builds a diagnostics zip, either locally through DiagnosticsReport or by having the server
 * generate it, and then moves the result to the output path. The option fields below go straight
 * into the DiagnosticsReport constructor. performSecure first decides between local and remote
 * mode. In local mode with a connection, it adds server metrics and every database's metadata to
 * the report. An existing report at the target path is renamed to ".old" before the new file is
 * moved in. Lists of added and failed source files are printed afterwards, and a dry run skips
 * only the move and the final "Created" line.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.OptionalSecureDrasatorAdminCommand;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricOptions;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a report in a zip file that can be used for debugging purposes related to a sudden
 * system crash.
 */
@Command(name = "report", description = "Gathers information for bug reports",
         examples = {
             "* Gather up information from the system and create a zip file that can be used for debugging.",
             "    $ drasator-admin diagnostics report",
             "", 
             "* Do a dry run and include the properties file for <myDB>.",
             "    $ drasator-admin diagnostics report -n -i $DRASATOR_HOME/<myDB>/index.metadata", 
             "", 
             "* Exclude drasator.log and create a file with a specific file name in $DRASATOR_HOME", 
             "    $ drasator-admin diagnostics report -x $DRASATOR_HOME/drasator.log -o $DRASATOR_HOME/filesForDrasator.zip",
             "", 
             "* Retrieve the report from a remote server.", 
             "    $ drasator-admin --server http://example.xom:5820 diagnostics report --remote",
             ""
         }
)
public class CrashReport extends OptionalSecureDrasatorAdminCommand<Void> {

    /**
     * Class logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CrashReport.class);
    
    // When left null, performSecure fills in a time-stamped default name; Paths.get resolves any
    // relative value against the working directory.
    @Option(name={"-o", "--output"}, title = "outputFile", description = "The path to the report output file. By default, the command will create a file called " +
            "drasator-report_YYYY-MM-DD_hh-mm-ss.zip in your current directory. When using this parameter, you must specify a full file path.")
    public String mName;
    
    // Passed unchanged to DiagnosticsReport, which decides how these paths are collected.
    @Option(name={"-i", "--include"}, title = "fileToInclude", description = "This option allows you to include a list of additional specific files. By default, the command " + 
            "includes any .log files in $DRASATOR_HOME, including drasator.log, zookeeper.log and starrocks.log, as well as audit.log and " + 
            "access.log if have them. It will also include drasator.properties. In some cases the default set (which can be seen with the " + 
            "--dry-run option) will not include all the needed information for a specific system. If you know of something relevant within " +
            "$DRASATOR_HOME that should be included in the zip file, this option can be used to include it. This option can be specified" + 
            " multiple times.")
    public List<String> mIncludes;
    
    // Passed unchanged to DiagnosticsReport together with the inclusions above.
    @Option(name={"-x", "--exclude"}, title = "fileToExclude", description = "This option allows you to exclude files from the report. It can be handy if you have secrets in " +
           "your drasator.properties file. It can be specified multiple times.")
    public List<String> mExcludes;
    
    // When set, the report is also checked afterwards for whether the home could be copied, and a
    // message is printed if it could not.
    @Option(name={"-d", "--databases"}, description = "Include everything under DRASATOR_HOME in the report")
    public boolean mDrasatorHome = false;
    
    @Option(name={"-s", "--no-system"}, description = "This switch prevents system data like /var/log/kern.log from being included in the report. For" + 
            " a complete list of what is included in the report file use the --dry-run option.")
    public boolean mNoSystem = false;
    
    // On a dry run the report file is still obtained, but it is neither moved nor announced as
    // created; only the added and failed lists are printed.
    @Option(name={"-n", "--dry-run"}, description = "This option will scan your system for relevant data but not actually create a zip file. It " + 
            "is useful for trying to audit what files will be copied into the final report. ")
    public boolean mDryRun = false;
    
    // performSecure can also force this to true for non-local server URLs, whatever was passed on
    // the command line.
    @Option(name={"--remote"}, description = "This option will cause this command to connect to a server and retrieve the diagnostics report " + 
            "from the server. The configuration option 'diagnostics.allowIP' should be set in the drasator.properties to specify the IP " + 
            "address of the machine from which this command can be executed. By default, this option is set to 127.0.0.1 so the Drasator " +
            "server will not allow remote clients to execute this command.  When --remote is not supplied, the command will collect the " + 
            "information from the local file system.")
    public boolean mRemote = false;
       
    @Inject
    public CrashReport(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws Exception {

        final DiagnosticsReport aDiagnosticsReport = new DiagnosticsReport(mIncludes, mExcludes, mDrasatorHome, mNoSystem, mDryRun);
        final String aServerURL = getServerURL(mServerURL);

        // check if the server is remote
        if (aServerURL != null && !(aServerURL.contains("localhost") || aServerURL.contains("127.0.0.1"))) {
            mRemote = true;
        }

        // check the possibility of a remote connection for remote server
        if (mRemote && theConn == null) {
            // Remote mode needs a live admin connection, so this fails before any report work is
            // done.
            throw new CliException("Remote server is not accessible at " + getServerURL(mServerURL) +
                    ", check your connection parameters or run this command on the server machine without the --remote option.");
        }

        // for local case
        if (!mRemote && theConn != null) {
            // Metrics are requested with thread information included.
            aDiagnosticsReport.setMetrics(theConn.currentStatus(Options.of(MetricOptions.THREADS, true)));

            // Keys come from the database list, so each database maps to all of its metadata
            // properties; a duplicated name would make toMap throw.
            final Map<String, Metadata> aDbConfigs = theConn.list().stream()
                    .collect(Collectors.toMap(Function.identity(),
                            db -> theConn.get(db, MetaProperties.allProperties())));

            aDiagnosticsReport.setDbConfigs(aDbConfigs);
        }

        // In remote mode the file comes from the server, and the local report only carries the
        // options to it. Otherwise createZip builds the file, without metrics or database configs
        // when no connection exists.
        final File aFile = mRemote ? theConn.generateDiagnosticReport(aDiagnosticsReport) : aDiagnosticsReport.createZip();

        // set to default name if the user didn't set it
        if (mName == null) {
            // The default name uses the local clock with 24-hour hours, so two runs within the
            // same second produce the same name.
            SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            mName = "drasator-report_" + aSimpleDateFormat.format(new Date()) + ".zip";
        }
        
        if (!mDryRun) {
            // move to final location
            Path aTestFile = Paths.get(mName);
            // An existing report is kept as name + ".old", replacing any earlier ".old" file.
            if (Files.exists(aTestFile)) {
                Files.move(aTestFile, Paths.get(mName + ".old"), StandardCopyOption.REPLACE_EXISTING);
            }
            // Files.move without options fails if the target exists, which is why the old report
            // has to be renamed first.
            Files.move(aFile.toPath(), aTestFile);
        }
        
        // Both lists are printed after the move, so a dry run still shows which files would be
        // gathered.
        for (String fileName : aDiagnosticsReport.getAddedSourceFiles()) {
            System.out.println("Adding " + fileName);
        }
        
        for (String fileName : aDiagnosticsReport.getFailedSourceFiles()) {
            System.err.println("Failed to add the file " + fileName);
        }

        // The flag reports whether the home directory was copied; when it was not, the user is
        // told to stop the server and run again.
        if (mDrasatorHome && !aDiagnosticsReport.isGotHome()) {
            System.out.println("Drasator appears to be running because the home is locked. We cannot copy the databases while it is running so we are skipping them. Please stop the Drasator server and re-run this command.");
        }
        
        // The "Created" line is printed only when the file was actually moved into place.
        if (!mDryRun) {
            System.out.println("Created the file: " + mName);        
        }
    }
}
