package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.Environment;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.google.common.io.MoreFiles;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Generate a zip file containing useful information for bug reports.
 */
@Command(name = "report",
         description = "Gathers information for bug reports",
         examples = {
                 "* Gather up information from the system and create a zip file that can be used for debugging.",
                 "    $ drasator-admin report"
         })

public class CrashReport implements DrasatorCommand<Void> {
    // Output zip path; when null, call() fills in a dated default name.
    @Option(name = {"-o", "--output"}, title = "The file location where the zip file containing the report will be written.",
            description = "The path to the report output file.")
    public String mName;

    @Option(name = {"-i","--include"},
            title = "Additional files to include in the report.",
            description = "This option allows you to include a list of additional specific files.  In some" +
                          " cases the default set (which can be seen with the --dry-run option) will not include all" +
                          " the needed information for a specific system.  If you know of something relevant that" +
                          " should be included in the zip file this option can be used to include it.  The option" +
                          " can be specified multiple times.")
    public List<String> mIncludes;
    @Option(name = {"-x", "--exclude"},
            title = "Specific files to exclude from the report.",
            description = "This option allows you to black list files from the report.  It can be handy if you" +
                    " have secrets in your drasator.properties file.  It can be specified multiple times.")
    public List<String> mExcludes;
    @Option(name = {"-d", "--databases"}, title = "Include Drasator data.",
            description = "Include everything under DRASATOR_HOME in the report")
    public boolean mDrasatorHome = false;
    @Option(name = {"-s","--no-system"}, title = "Do not include system data.",
            description = "This switch prevents system data like /var/log/kern.log from being" +
                          " included in the report.    For a complete list of what is included in the" +
                          " report file use the --dry-run option.")
    public boolean mNoSystem = false;
    @Option(name = {"-n", "--dry-run"}, title = "Print the files that will be included in the report.",
            description = "This option will scan your system for relevant data but not actually create a" +
                    " zip file.  It is useful for trying to audit what files will be copied into the final report. ")
    public boolean mDryRun = false;
    // Source paths already added, or excluded by -x. Keys are Path.toString() of the path as
    // passed to addFile, so an exclude must match that form exactly; the DRASATOR_HOME walk passes
    // absolute paths.
    private final java.util.Set<String> mAddedSourceFiles = new HashSet<>();
    private ZipOutputStream mZipOut;
    private OutputStream mFos;

    // Adds one regular file to the zip under theDestName. Missing files, directories and paths
    // already seen are skipped silently, so callers can offer optional paths.
    private void addFile(Path theSourceFile, String theDestName) {

        if (mAddedSourceFiles.contains(theSourceFile.toString()))
            return;

        if (!theSourceFile.toFile().exists()) {
            return;
        }
        if (theSourceFile.toFile().isDirectory()) {
            return;
        }
        System.out.println("Adding " + theDestName);
        // Recorded before the dry-run check so a dry run also lists each file only once.
        mAddedSourceFiles.add(theSourceFile.toString());
        if (mDryRun)
            return;
        // A read failure on one file is reported and skipped; the rest of the report still gets
        // written.
        try {
            ZipEntry aZipEntry = new ZipEntry(theDestName);
            mZipOut.putNextEntry(aZipEntry);
            MoreFiles.asByteSource(theSourceFile, new OpenOption[0]).copyTo(mZipOut);
        } catch (IOException aIoEx) {
            System.err.println("Failed to add the file " + theSourceFile.toString());
        }
    }

    // Runs the command, saves its stdout to a temp file and zips it under fname. On a non-zero
    // exit, stderr is echoed and nothing is added.
    private void runCommand(String[] command, String fname) throws IOException, InterruptedException {
        // The temp file name is fname plus generated characters; the zip entry uses fname alone.
        File aTempFile = File.createTempFile(fname,"");

        aTempFile.deleteOnExit();
        java.lang.Process aProcess = Runtime.getRuntime().exec(command);
        try {
            BufferedReader aBufferedReader = new BufferedReader(new InputStreamReader((aProcess.getInputStream())));

            String aLine;
            FileWriter aWriter = new FileWriter(aTempFile);
            try {
                // Stdout is read to its end before waitFor, so a full output pipe cannot stall the child.
                while ((aLine = aBufferedReader.readLine()) != null) {
                    aWriter.write(aLine + System.lineSeparator());
                }
            } finally {
                aWriter.close();
            }
            int aRc = aProcess.waitFor();
            if (aRc != 0) {
                System.err.println("Failed to run " + command[0]);
                aBufferedReader = new BufferedReader(new InputStreamReader((aProcess.getErrorStream())));
                while ((aLine = aBufferedReader.readLine()) != null) {
                    System.out.println(aLine);
                }
                aWriter.close();
            } else {
                    addFile(aTempFile.toPath(), fname);
            }
        } finally {
            aProcess.getInputStream().close();
            aProcess.getErrorStream().close();
            aProcess.getOutputStream().close();
        }
    }

    // Zips JVM fatal error logs (hs_err_pid files) named in drasator.log. Each path is used as both
    // source and entry name, and files that no longer exist are skipped by addFile.
    private void getCrashReports() throws IOException {
        File aDrasatorLog = new File(Environment.getHome(),"drasator.log");
        if (!aDrasatorLog.exists())
            return;

        try (FileReader aFileReader = new FileReader(aDrasatorLog);
             BufferedReader aBufferedReader = new BufferedReader(aFileReader)) {
            String aLine;
            while ((aLine = aBufferedReader.readLine()) != null) {
                if (aLine.contains("hs_err_pid")) {
                   // Drops the '#' markers and trims the surrounding space to leave the bare path.
                   String aPathStr = aLine.replace("#", "").trim();
                   addFile(new File(aPathStr).toPath(), aPathStr);
                }
            }
        }
    }

    private void getFileNames() throws IOException {
        // Linux paths; on systems without them addFile skips each one silently.
        String[] aSystemFiles = {"/proc/sys/fs/file-max", "/var/log/syslog", "/var/log/kern.log", "/proc/version", "/proc/mounts", "/proc/cpuinfo","/proc/meminfo" };
        if (!mNoSystem) {
            for (String aSys : aSystemFiles) {
                addFile(new File(aSys).toPath(), aSys);
            }
        }
        if (mDrasatorHome) {
            boolean aGotSDHome = false;
            Path aLockFile = Paths.get(Environment.getHome(),"system.lock");
            // CREATE makes the lock file if it is absent. tryLock returns null when another
            // process holds the lock, and the lock is released only after the walk closes.
            try (FileChannel aFc = FileChannel.open(aLockFile,
                                                    StandardOpenOption.READ,
                                                    StandardOpenOption.WRITE,
                                                    StandardOpenOption.CREATE);
                 FileLock aFileLock = aFc.tryLock()) {
                if (aFileLock != null) {
                    try (Stream<Path> paths = Files.walk(Paths.get(Environment.getHome()))) {
                        paths.forEach(path -> addFile(path.toAbsolutePath(), path.toString()));
                    } catch (IOException | UncheckedIOException aWalkEx) {
                        System.err.println("Failed to copy all of " + Environment.getHome() + ", the report is incomplete: " + aWalkEx);
                    }
                    aGotSDHome = true;
                }
            }
            catch(Exception ex) {
                // Any failure to open or lock is treated like a held lock, so the databases are
                // skipped.
                aGotSDHome = false;
            }
            finally {
                if (!aGotSDHome) {
                    System.out.println("Drasator appears to be running because the file " + aLockFile.toAbsolutePath() + " is locked.  We cannot copy the databases while it is running so we are skipping them.  Please stop the Drasator server and re-run this command.");
                }
            }
        }
        else {
            // Without -d, only the top-level *.log files and drasator.properties from DRASATOR_HOME
            // are included.
            try (DirectoryStream<Path> paths = Files.newDirectoryStream(Paths.get(Environment.getHome()), "*.log")) {
                paths.forEach(path -> addFile(path.toAbsolutePath(), path.toString()));
            }
            File aF =  new File(Environment.getHome(), "drasator.properties");
            addFile(aF.toPath(), aF.getAbsolutePath());
        }
    }

    /**
     * Gather up information from the system and create a zip file that can be used for debugging.
     * @throws IOException
     * @throws InterruptedException
     */
    @Override
    public Void call() throws Exception {
        if (mName == null) {
            SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            mName = "drasator-report-" + aSimpleDateFormat.format(new Date()) + ".zip";
        }
        if (!mDryRun) {
            // An existing report is kept as <name>.old. Files.move without options throws if that
            // .old file already exists.
            Path aTestFile = Paths.get(mName);
            if (Files.exists(aTestFile))
                Files.move(aTestFile, Paths.get(mName + ".old"));
            mFos = Files.newOutputStream(Paths.get(mName));
            mZipOut = new ZipOutputStream(mFos);
        }
        try {
            if (mExcludes != null) {
                // Excludes are seeded into the seen set before any file is added, so includes and
                // scans both skip them.
                for (String aEx : mExcludes) {
                    mAddedSourceFiles.add(aEx);
                }
            }
            if (mIncludes != null) {
                for (String aEx : mIncludes) {
                    addFile(new File(aEx).toPath(), aEx);
                }
            }

            getFileNames();
            getCrashReports();
            runCommand(new String[]{"df", "-P"}, "df_output");
        } finally {
            if (!mDryRun) {
                // Closing the zip stream writes the zip's central directory. Without it the file
                // cannot be read.
                mZipOut.close();
                mFos.close();
            }
        }

        if (!mDryRun) {
            System.out.println("Created the file " + mName);
        }
        return null;
    }
}
