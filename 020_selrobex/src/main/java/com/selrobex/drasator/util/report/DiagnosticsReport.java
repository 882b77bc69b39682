/*
 * Collects diagnostic material into a temporary zip file and records which source paths went in
 * and which could not be read. createZip drives each run: it resets the per-run sets and opens the
 * zip stream unless in dry-run mode. It then passes includes, system and home files, crash files,
 * data-directory LOG files, df output, metrics and database configs to addFile. addFile is the
 * single gate that applies exclusions, skips duplicates and directories, records the path and
 * writes the zip entry. Configuration is set through the constructor or setters before createZip,
 * and the outcome is read afterwards through getAddedSourceFiles, getFailedSourceFiles and
 * isGotHome.
 */
package com.selrobex.drasator.util.report;

import com.selrobex.common.io.Files2;
import com.selrobex.drasator.Environment;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.io.MoreFiles;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a diagnostics zip from system files, Drasator home files, crash reports, command output,
 * metrics and database configs, and records which source paths were added or failed.
 */
public class DiagnosticsReport {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiagnosticsReport.class);
    /**
     * Paths requested by the caller; a null list means no includes, and each entry must resolve
     * inside the home directory to be copied.
     */
    private List<String>        mIncludes                          = null;

    /**
     * Excluded paths are matched by exact string equality against the source path's toString, so a
     * differently spelled path to the same file is not excluded.
     */
    private List<String> mExcludes                         = null;
    /**
     * When true, the whole home tree is walked under the system.lock file lock; when false, only
     * home *.log files and three named home files are taken.
     */
    private boolean      mGetDrasatorHome                   = false;
    private boolean      mNoSystem                         = false;
    private boolean      mDryRun                           = false;
    /**
     * Holds the toString of every path addFile has accepted, in a dry run as well; it doubles as
     * the duplicate check, so a path is stored at most once per run.
     */
    private              Set<String>                             mAddedSourceFiles    =
            new HashSet<>();
    private              Set<String>                             mFailedSourceFiles   =
            new HashSet<>();
    /**
     * Set only when the home walk ran while holding the system.lock lock; any other outcome leaves
     * it false.
     */
    private              boolean                                 mGotHome;
    /**
     * Both streams stay null in a dry run, which is why addFile returns before touching them and
     * createZip closes them only when not dry-running.
     */
    private ZipOutputStream                              mZipOut;
    private              OutputStream                            mFos;
    /**
     * Used only by the no-argument createZip; the empty default makes the temp file prefix "_" and
     * entry names start with "/".
     */
    private String                             mPrefix              = "";
    /**
     * Both maps are optional; while null, the matching addMetrics or addDbConfigs step adds
     * nothing.
     */
    private              Map<String, Object>                     mMetrics;
    private              Map<String, Metadata>                   mDbConfigs;

    public DiagnosticsReport () {
    }

    public DiagnosticsReport (List<String> theIncludes,
                              List<String> theExcludes,
                              boolean theGetDrasatorHome,
                              boolean theNoSystem,
                              boolean theDryRun) {
        mIncludes = theIncludes;
        mExcludes = theExcludes;
        mGetDrasatorHome = theGetDrasatorHome;
        mNoSystem = theNoSystem;
        mDryRun = theDryRun;
    }

    /**
     * Builds the zip on disk, then copies the whole file into memory, so memory use grows with the
     * report size.
     */
    public ByteArrayOutputStream createZipAsOutputStream(String theDestPrefix)
            throws Exception {
        File outputFile = createZip(theDestPrefix);
        ByteArrayOutputStream aContents = new ByteArrayOutputStream();
        try (InputStream aFileInputStream = new FileInputStream(outputFile)) {
            IOUtils.copy(aFileInputStream, aContents);
            return aContents;
        }
    }

    public File createZip()
            throws Exception {
        return createZip(mPrefix);
    }

    /**
     * Each call starts with fresh added and failed sets, so a set obtained from a getter before
     * this call no longer reflects the new run.
     */
    public File createZip(String theDestPrefix)
            throws Exception {
        mAddedSourceFiles = new HashSet<>();
        mFailedSourceFiles = new HashSet<>();
        mGotHome = false;

        // With prefix "diag" the file is named "diag_" plus a generated part and ".zip"; it is
        // created even in a dry run, where it is returned empty.
        File tmpZip = new File(Files.createTempFile(theDestPrefix + "_", ".zip").toAbsolutePath().toString());
        tmpZip.deleteOnExit();
        if (!mDryRun) {
            mFos = Files.newOutputStream(tmpZip.toPath());
            mZipOut = new ZipOutputStream(mFos);
        }

        try {
            if (mIncludes != null) {
                for (String aEx : mIncludes) {
                    // Includes are copied only when they resolve inside Drasator home; anything else is
                    // recorded as failed without being read.
                    if (applyIncludeGuardrails(aEx)) {
                        addFile(new File(aEx).toPath(), aEx, theDestPrefix);
                    } else {
                        mFailedSourceFiles.add(aEx);
                    }
                }
            }

            // Sources run in this order, and since addFile skips paths it has already taken, a
            // file reached twice keeps the entry name from its first source.
            getFileNames(theDestPrefix);
            getCrashReports(theDestPrefix);
            getStarrocksLogs(theDestPrefix);
            runCommand(new String[]{"df", "-hP"}, "df_output", theDestPrefix);
            addMetrics(theDestPrefix);
            addDbConfigs(theDestPrefix);
        }
        finally {
            // Closing the zip stream writes the central directory; without it the temp file would
            // not be a readable zip.
            if (!mDryRun) {
                mZipOut.close();
                mFos.close();
            }
        }
        LOGGER.debug("Created diagnostic report file {}", tmpZip.getAbsolutePath());
        return tmpZip;
    }

    /**
     * Both the requested path and the home are resolved with toRealPath, so symbolic links and
     * ".." segments cannot place a file outside home while looking inside it. A path that does not
     * exist makes toRealPath fail, leaving stepTwo null and the result false.
     */
    public static boolean applyIncludeGuardrails(String file) {
        Path stepOne = Paths.get(file);
        Path stepTwo = null;
        Path cleanHome = null;
        boolean retFlag = false;
        try {
            stepTwo = stepOne.toRealPath();
            cleanHome = Paths.get(Environment.getHome()).toRealPath();
        } catch (Exception x) {
            LOGGER.debug("applyIncludeGuardrails failure {}", x.toString());
        }

        // Path.startsWith compares whole name elements, so a home of /opt/d accepts /opt/d/x.log
        // but not /opt/dx/x.log.
        if (null != stepTwo && null != cleanHome) {
            retFlag = stepTwo.startsWith(cleanHome);
        }
        return retFlag;
    }

    private void getCrashReports(String theDestPrefix)
            throws IOException {
        // Get traditional crashes from drasator.log
        File aDrasatorLog = new File(Environment.getHome(), "drasator.log");
        // Without drasator.log the method returns here, so the sd_term_pid search below is also
        // skipped.
        if (!aDrasatorLog.exists()) {
            return;
        }
        try (FileReader aFileReader = new FileReader(aDrasatorLog);
             BufferedReader aBufferedReader = new BufferedReader(aFileReader)) {
            String aLine;
            while ((aLine = aBufferedReader.readLine()) != null) {
                // A line such as "# /tmp/hs_err_pid123.log" loses its '#' and surrounding spaces
                // and becomes "/tmp/hs_err_pid123.log", which is then added under that same name.
                if (aLine.contains("hs_err_pid")) {
                    String aPathStr = (aLine.replace("#", "")).trim();
                    addFile(new File(aPathStr).toPath(), aPathStr, theDestPrefix);
                }
            }
        }
        // Also search for files like sd_term_pid* in drasator home
        File dir = new File(Environment.getHome());
        FileFilter fileFilter = new WildcardFileFilter("sd_term_pid*");
        File[] files = dir.listFiles(fileFilter);
        if (files != null) {
            for (File theFile : files) {
                addFile(theFile.toPath(), theFile.getAbsolutePath(), theDestPrefix);
            }
        }
    }

    /**
     * listFiles returns null when the data directory is missing or unreadable, which the null
     * check turns into adding nothing.
     */
    private void getStarrocksLogs(String theDestPrefix)
            throws IOException {
        // Search for files like /${DRASATOR_HOME}/data/LOG*
        File dir = new File(Environment.getHome(), "data");
        FileFilter fileFilter = new WildcardFileFilter("LOG*");
        File[] files = dir.listFiles(fileFilter);
        if (files != null) {
            for (File theFile : files) {
                addFile(theFile.toPath(), theFile.getAbsolutePath(), theDestPrefix);
            }
        }
    }

    private void getFileNames(String theDestPrefix)
            throws IOException {
        final String[] aSystemFiles = {
                "/proc/sys/fs/file-max",
                "/var/log/syslog",
                "/var/log/kern.log",
                "/proc/version",
                "/proc/mounts",
                "/proc/cpuinfo",
                "/proc/meminfo"
        };
        // System files are tried one by one; any that do not exist on this host are silently
        // skipped by addFile rather than recorded as failed.
        if (!mNoSystem) {
            for (String aSys : aSystemFiles) {
                addFile(new File(aSys).toPath(), aSys, theDestPrefix);
            }
        }
        if (mGetDrasatorHome) {
            Path aLockFile = Paths.get(Environment.getHome(), "system.lock");
            // Opening with CREATE makes the lock file if it is absent; tryLock returns null when
            // another process holds the lock, and then the home is not walked.
            try (FileChannel aFc = FileChannel.open(aLockFile,
                                                    StandardOpenOption.READ,
                                                    StandardOpenOption.WRITE,
                                                    StandardOpenOption.CREATE);
                 FileLock aFileLock = aFc.tryLock()) {
                if (aFileLock != null) {
                    try (Stream<Path> dirStream = Files.walk(Paths.get(Environment.getHome()))) {
                        // Files.walk also yields directories, including the home itself, which
                        // addFile drops; the entry name is the walked path string, so home files
                        // keep their full path under the prefix.
                        dirStream.forEach(path -> addFile(path.toAbsolutePath(), path.toString(), theDestPrefix));
                    }
                    catch (IOException | UncheckedIOException e) {
                        // the home is not locked, but the walk stopped: what it reached is in the report, the home is failed
                        LOGGER.warn("Failed to add all of {} to the diagnostics report", Environment.getHome(), e);
                        mFailedSourceFiles.add(Environment.getHome());
                    }
                    mGotHome = true;
                }
            } catch (Exception ex) {
                mGotHome = false;
            }
        } else {
            // Only files directly in home whose names end in .log are listed; subdirectories are
            // not searched in this branch.
            try ( DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(Environment.getHome()), "*.log")) {
                dirStream.forEach(path -> addFile(path.toAbsolutePath(), path.toString(), theDestPrefix));
            }
            File aF = new File(Environment.getHome(), "drasator.properties");
            addFile(aF.toPath(), aF.getAbsolutePath(), theDestPrefix);
            aF = new File(Environment.getHome(), "drasator.node-id");
            addFile(aF.toPath(), aF.getAbsolutePath(), theDestPrefix);
            aF = new File(Environment.getHome(), "log4j2.xml");
            addFile(aF.toPath(), aF.getAbsolutePath(), theDestPrefix);
        }
    }

    /**
     * Checks run in a fixed order: exclusion, duplicate, then existence and directory. Only then
     * is the path recorded, so excluded, missing and directory paths appear in neither the added
     * nor the failed set.
     */
    private void addFile(Path sourceFile, String destName, String theDestPrefix) {
        if (mExcludes != null && mExcludes.contains(sourceFile.toString())) {
            return;
        }
        if (mAddedSourceFiles.contains(sourceFile.toString())) {
            return;
        }
        if (!sourceFile.toFile().exists() || sourceFile.toFile().isDirectory()) {
            return; // directories are skipped, only files are added
        }

        // Remember each source file once, even in a dry run
        mAddedSourceFiles.add(sourceFile.toString());
        // A dry run stops here, so the added set lists what would be zipped without any file being
        // read.
        if (mDryRun) {
            return;
        }

        try {
            File tmpFile = new File(sourceFile.toString());
            if (tmpFile.canRead()) {
                // store file as zip entry with path under our prefix dir
                mZipOut.putNextEntry(new ZipEntry(theDestPrefix + "/" + destName));
                MoreFiles.asByteSource(sourceFile).copyTo(mZipOut);
                mZipOut.closeEntry();
            } else {
                // An unreadable file is moved from added to failed, so it is not skipped as a
                // duplicate in later checks of this run.
                mAddedSourceFiles.remove(sourceFile.toString());
                mFailedSourceFiles.add(sourceFile.toString());
                LOGGER.warn("Unable to read file {} it will not be added to the diagnostics report",
                        sourceFile.toAbsolutePath());
            }
        } catch (IOException aIoEx) {
            // An I/O error while writing the entry records the path as failed.
            mFailedSourceFiles.add(sourceFile.toString());
        }
    }

    /**
     * The command's stdout goes to a temp file that is zipped under fname. A non-zero exit code
     * instead zips its stderr under fname plus ".failed", so "df_output" becomes
     * "df_output.failed".
     */
    private void runCommand(String[] command, String fname, String theDestPrefix)
            throws IOException, InterruptedException {
        File aTempFile = File.createTempFile(fname, "");
        aTempFile.deleteOnExit();
        Process aProcess = Runtime.getRuntime().exec(command);
        try (InputStream aStdout = aProcess.getInputStream(); InputStream aStderr = aProcess.getErrorStream();
             OutputStream aStdin = aProcess.getOutputStream(); FileWriter aWriter = new FileWriter(aTempFile)) {
            BufferedReader aBufferedReader = new BufferedReader(new InputStreamReader(aStdout));
            String aLine;
            while ((aLine = aBufferedReader.readLine()) != null) {
                aWriter.write(aLine);
                aWriter.write("\n");
            }
            aWriter.close();
            // The exit code is read only after stdout reaches end of stream, so the stdout file is
            // complete before the branch chooses which file to add.
            int aRc = aProcess.waitFor();
            if (aRc != 0) {
                File aFailedFile = File.createTempFile(fname, "failed");
                aFailedFile.deleteOnExit();
                try (FileWriter aFailedFileWriter = new FileWriter(aFailedFile)) {
                    aBufferedReader = new BufferedReader(new InputStreamReader(aStderr));
                    while ((aLine = aBufferedReader.readLine()) != null) {
                        aFailedFileWriter.write(aLine);
                        aFailedFileWriter.write("\n");
                    }
                }
                addFile(aFailedFile.toPath(), fname + ".failed", theDestPrefix);
            } else {
                addFile(aTempFile.toPath(), fname, theDestPrefix);
            }
        }
    }

    /**
     * Copies every entry of an in-memory zip into another zip stream, reusing each ZipEntry
     * object. putNextEntry closes the previous entry, so no explicit closeEntry is needed between
     * entries. The target stream is left open for the caller.
     */
    public void writeByteStreamToZip(ByteArrayOutputStream theByteStream, ZipOutputStream theZipOutputStream)
            throws IOException {
        try (ByteArrayInputStream aContentsInputStream = new ByteArrayInputStream(theByteStream.toByteArray());
             ZipInputStream aZipInputStream = new ZipInputStream(aContentsInputStream)) {
            ZipEntry entry;
            while ((entry = aZipInputStream.getNextEntry()) != null) {
                theZipOutputStream.putNextEntry(entry);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = aZipInputStream.read(buffer)) > 0) {
                    theZipOutputStream.write(buffer, 0, length);
                }
            }
        }
    }

    /**
     * The metrics are printed with the ".*" pattern, which passes every metric name to
     * MetricsPrinter.
     */
    private void addMetrics(String theDestPrefix)
            throws IOException, InterruptedException {
        if (mMetrics == null) {
            return;
        }

        File aTempFile = File.createTempFile("serverMetrics", "txt");
        try {
            try (PrintStream aWriter = new PrintStream(new FileOutputStream(aTempFile))) {
                MetricsPrinter.printMetrics(aWriter, mMetrics, ImmutableList.of(".*"));
            }
            addFile(aTempFile.toPath(), "serverMetrics.txt", theDestPrefix);
        } finally {
            // Deleting the temp file right after addFile is possible because addFile has already
            // copied its bytes into the zip, or only recorded its path in a dry run.
            aTempFile.delete();
        }
    }

    /**
     * For each database two tables are written: the full config and one holding only non-default
     * values. For a database "sales" this gives entries "prefix/db_configs/sales.txt" and
     * "prefix/db_configs/sales_changed.txt".
     */
    private void addDbConfigs(String theDestPrefix)
            throws IOException {
        if (mDbConfigs == null) {
            return;
        }

        String aDestDir = theDestPrefix + "/db_configs";
        // All config files go in one temporary directory that is removed in the finally block,
        // even when writing or zipping fails.
        Path aTempDir = Files.createTempDirectory("");
        try {
            for (Map.Entry<String, Metadata> aEntry : mDbConfigs.entrySet()) {
                String aDb = aEntry.getKey();
                Metadata aConfig = aEntry.getValue();

                String aFilename = aDb + ".txt";
                Path aConfigFile = aTempDir.resolve(aFilename);
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(aConfigFile))) {
                    MetadataIO.writeTable(aConfig, out);
                }

                // The file must be fully written and closed by the try-with-resources above before
                // addFile copies it into the zip.
                addFile(aConfigFile, aFilename, aDestDir);

                aFilename = aDb + "_changed.txt";
                Path aChangedConfigFile = aTempDir.resolve(aFilename);
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(aChangedConfigFile))) {
                    MetadataIO.writeTable(filterDefaultOptions(aConfig), out);
                }

                addFile(aChangedConfigFile, aFilename, aDestDir);
            }
        } finally {
            Files2.deleteRecursively(aTempDir);
        }
    }

    /**
     * A property is kept only if its value differs from both its default and its system default.
     * With default 10 and system default 20, a value of 10 or 20 is dropped and a value of 30 is
     * kept.
     */
    private static Metadata filterDefaultOptions(Metadata metadata) {
        return MetaProperties.filter(metadata,
                                     p -> !Objects.equals(p.getDefaultValue(), metadata.get(p)) &&
                                          !Objects.equals(p.getSystemDefaultValue(), metadata.get(p)));
    }

    /**
     * Marking a name as already added makes addFile treat it as a duplicate and skip it.
     */
    private void addExcludedFile(String fileName) {
        mAddedSourceFiles.add(fileName);
    }
    /* Getter and setter methods for config fields which are
       serializable with Jackson */
    @JsonIgnore
    public Set<String> getAddedSourceFiles() {
        // Returns the live set; after the next createZip call it is replaced, not cleared.
        return mAddedSourceFiles;
    }

    @JsonIgnore
    public Set<String> getFailedSourceFiles() {
        return mFailedSourceFiles;
    }

    @JsonIgnore
    public boolean isGotHome() {
        return mGotHome;
    }

    @JsonProperty("includes")
    public List<String> getIncludes() {
        return mIncludes;
    }

    public void setIncludes(List<String> theIncludes) {
        mIncludes = theIncludes;
    }

    @JsonProperty("excludes")
    public List<String> getExcludes() {
        return mExcludes;
    }

    public void setExcludes(List<String> theExcludes) {
        mExcludes = theExcludes;
    }

    /**
     * Serialised under the key "gotHome", although it returns the home-collection option, not the
     * run result that isGotHome reports.
     */
    @JsonProperty("gotHome")
    public boolean isGetDrasatorHome() {
        return mGetDrasatorHome;
    }

    public void setGetDrasatorHome(boolean theGetDrasatorHome) {
        mGetDrasatorHome = theGetDrasatorHome;
    }

    @JsonProperty("noSystem")
    public boolean isNoSystem() {
        return mNoSystem;
    }

    public void setNoSystem(boolean theNoSystem) {
        mNoSystem = theNoSystem;
    }

    @JsonProperty("dryRun")
    public boolean isDryRun() {
        return mDryRun;
    }

    public void setDryRun(boolean theDryRun) {
        mDryRun = theDryRun;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String thePrefix) {
        mPrefix = thePrefix;
    }

    /**
     * The map is read only when createZip runs, so it can be set any time before that call.
     */
    public void setMetrics(Map<String, Object> theMetrics) {
        mMetrics = theMetrics;
    }

    public void setDbConfigs(Map<String, Metadata> theDbConfigs) {
        mDbConfigs = theDbConfigs;
    }
}
