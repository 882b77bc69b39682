/*
 * Builds a cluster-wide diagnostics archive through the admin connection and moves it to a local
 * path. performSecure wraps the include, exclude and no-system options in a DiagnosticsReport and
 * asks the ClusterAdminConnection for the generated file. It then picks a destination name,
 * timestamped by default, sets aside any file already at that name, moves the report there and
 * prints the name.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDiagnosticAdminCommand;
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

@Command(name = "diagnostics-report", description = "Generate cluster diagnostic report zip")
public class ClusterDiagnosticsReport extends SecureDiagnosticAdminCommand<Void> {

    @Option(name = {"-o", "--output"},
            title = "The file location where the zip file containing the report will be written.",
            description = "The path to the report output file. By default, the command will create "
                    + "a file called drasator-report_YYYY-MM-DD_hh-mm-ss.zip "
                    + "in your current directory. When using this parameter, you must specify a full file path.")
    public String mName;

    @Option(name = {"-i", "--include"},
            title = "Additional files to include in the report.",
            description = "This option allows you to include a list of additional specific files. "
                    + "By default, the command includes any .log files in $DRASATOR_HOME, including drasator.log, "
                    + "zookeeper.log and starrocks.log, as well as audit.log and access.log if have them. It will "
                    + "also include drasator.properties. "
                    + "In some cases the default set (which can be seen with the --dry-run option) "
                    + "will not include all the needed information for a specific system. "
                    + "If you know of something relevant within $DRASATOR_HOME that should be included in the zip file, "
                    + "this option can be used to include it. "
                    + "This option can be specified multiple times.")
    public List<String> mIncludes;

    @Option(name = {"-x", "--exclude"},
            title = "Specific files to exclude from the report.",
            description = "This option allows you to black list files from the report. "
                    + " It can be handy if you have secrets in your drasator.properties file. "
                    + "It can be specified multiple times.")
    public List<String> mExcludes;

    @Option(name = {"-s", "--no-system"},
            title = "Do not include system data.",
            description = "This switch prevents system data like /var/log/kern.log from "
                    + "being included in the report. For a complete list of what is included "
                    + "in the report file use the --dry-run option.")
    public boolean mNoSystem = false;

    @Inject
    public ClusterDiagnosticsReport(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws Exception {
        ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);

        // The report is generated before a destination is chosen, so a failure during generation
        // leaves any existing output file untouched.
        DiagnosticsReport aDiagnosticsReport = new DiagnosticsReport(mIncludes, mExcludes, false, mNoSystem, false);
        File aFile = aPackAdminConnection.generateClusterDiagnosticReport(aDiagnosticsReport);
        if (mName == null) {
            // The pattern uses the local clock and a 24-hour hour field. Two runs within the same
            // second therefore produce the same name, and the second run renames the first file to
            // .old.
            SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            mName = "drasator-report_" + aSimpleDateFormat.format(new Date()) + ".zip";
        }
        // A relative name resolves against the process's working directory, which is also where
        // the default name lands.
        Path aTestFile = Paths.get(mName);
        // An existing file is kept by adding ".old" to its name, replacing any earlier
        // ".old" file.
        if(Files.exists(aTestFile)) {
            Files.move(aTestFile,Paths.get(mName+".old"),StandardCopyOption.REPLACE_EXISTING);
        }
        // This move passes no REPLACE_EXISTING option, so it depends on the rename above having
        // cleared the target; if the target still exists, Files.move throws
        // FileAlreadyExistsException.
        Files.move(aFile.toPath(),aTestFile);
        System.out.println("Created the file: " + mName);
    }
}
