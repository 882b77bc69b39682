/*
 * Builds a diagnostics zip in a temporary file by running a fixed sequence of collectors: caller
 * includes, system and home files, JVM crash files, LOG* files under the data directory, df
 * output, metrics and database configs. Every collector goes through addFile, which applies the
 * excludes, deduplicates by source path, skips missing paths and directories, and records what it
 * accepted. createZip resets the per-run state and owns the zip stream from open to close, so the
 * collectors only work during that call. In dry-run mode no stream is opened, and the added-files
 * set shows what would have been archived. Settings come from the constructor or setters, several
 * of which are exposed to Jackson as JSON properties.
 */
package com.selrobex.drasator.util.report;

import com.selrobex.common.io.Files2;
import com.selrobex.drasator.Environment;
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
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsReport {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiagnosticsReport.class);

    private List<String> mIncludes = null;
    private List<String> mExcludes = null;
    private boolean mGetDrasatorHome = false;
    private boolean mNoSystem = false;
    private boolean mDryRun =  false;
    // NOTE: all files added to the report are added to this set, regardless of actually added
    private Set<String> mAddedSourceFiles = new HashSet<>();
    /**
     * Source paths whose copy into the zip threw an IOException. Like the added set, it is
     * replaced at the start of each createZip run.
     */
    private Set<String> mFailedSourceFiles = new HashSet<>();
    /**
     * True only when the lock on system.lock was obtained and the whole home tree was walked
     * without an exception.
     */
    private boolean mGotHome;
    /**
     * Null in dry-run mode. Otherwise it is opened and closed inside a single createZip call, so
     * addFile can write to it only during that call.
     */
    private ZipOutputStream mZipOut;
    private OutputStream mFos;
    /**
     * Used only by the no-argument createZip. An empty prefix produces entry names that begin with
     * "/".
     */
    private String mPrefix = "";
    /**
     * Nested map of metrics. When it is null, addMetrics adds nothing.
     */
    private Map<String, Object> mMetrics;
    /**
     * Keyed by database name. Each value becomes the entry db_configs/<name>.txt under the prefix.
     */
    private Map<String, Metadata> mDbConfigs;

    public DiagnosticsReport() {}

    public DiagnosticsReport(List<String> theIncludes,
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
     * Builds the zip on disk and then copies the whole file into memory. In dry-run mode nothing
     * is written to the temp file, so the returned stream is empty. The temp file itself remains
     * until the JVM exits.
     */
    public ByteArrayOutputStream createZipAsOutputStream(String theDestPrefix) throws Exception{
        File outputFile = createZip(theDestPrefix);
        ByteArrayOutputStream aContents = new ByteArrayOutputStream();
        // create an input stream for the results
        try (InputStream aFileInputStream = new FileInputStream(outputFile)) {
            IOUtils.copy(aFileInputStream, aContents);
        }
        return aContents;
    }

    public File createZip() throws Exception {
      return createZip(mPrefix);
    }
    /**
     * Resets the added and failed sets and mGotHome, so one instance can be reused across runs.
     * Because addFile ignores a source path it has already seen, the collector that reaches a path
     * first decides its entry name. Includes therefore take precedence over every later collector.
     */
    public File createZip(String theDestPrefix) throws Exception {
        mAddedSourceFiles = new HashSet<String>();
        mFailedSourceFiles = new HashSet<String>();
        mGotHome = false;
        // The temp file is created even in dry-run mode. Because it is deleted only at JVM exit,
        // callers must read it while the JVM is still running.
        File tmpZip = new File(Files.createTempFile(theDestPrefix + "_", ".zip").toAbsolutePath().toString());
        tmpZip.deleteOnExit();
        if (!mDryRun) {
            mFos = Files.newOutputStream(tmpZip.toPath());
            mZipOut = new ZipOutputStream(mFos);
        }

        try {
            // adds includes
            if (mIncludes!=null) {
                for (String aEx : mIncludes) {
                    addFile(new File(aEx).toPath(), aEx, theDestPrefix);
                }
            }

            getFileNames(theDestPrefix);

            // If there was a crash there will be a hs_err_pid file in the Drasator log file.
            getCrashReports(theDestPrefix);
            getStarrocksLogs(theDestPrefix);

            // Output of "df -P" is stored as the entry "df_output". On a non-zero exit, stderr is
            // stored as "df_output.failed" instead.
            runCommand(new String[]{"df", "-P"}, "df_output", theDestPrefix);

            addMetrics(theDestPrefix);

            addDbConfigs(theDestPrefix);
        }
        finally {
            // Closing the zip stream writes the archive's central directory, and without that the
            // file cannot be read as a zip. Exceptions from any collector still propagate once the
            // streams are closed.
            if (!mDryRun) {
                mZipOut.close();
                mFos.close();
            }
        }
        LOGGER.debug("Created diagnostic report file {}", tmpZip.getAbsolutePath());
        return tmpZip;
    }

    /**
     * A drasator.log line mentioning hs_err_pid is taken, minus '#' and surrounding spaces, as the
     * crash file path. For example "# /x/hs_err_pid42.log" becomes "/x/hs_err_pid42.log". Paths
     * that do not exist are dropped by addFile.
     */
    private void getCrashReports(String theDestPrefix) throws IOException {
        File aDrasatorLog = new File(Environment.getHome(), "drasator.log");
        if (!aDrasatorLog.exists()) {
            return;
        }
        try (FileReader aFileReader = new FileReader(aDrasatorLog);
             BufferedReader aBufferedReader = new BufferedReader(aFileReader)) {
            String aLine;
            while ((aLine = aBufferedReader.readLine()) != null) {
                if (aLine.contains("hs_err_pid")) {
                    String aPathStr = aLine.replace("#", "").trim();
                    // The path string also serves as the entry name, so with prefix "rep" the path
                    // "/x/hs_err_pid42.log" is stored as "rep//x/hs_err_pid42.log".
                    addFile(new File(aPathStr).toPath(), aPathStr, theDestPrefix);
                }
            }
        }
    }

    /**
     * Collects files in <home>/data whose names start with "LOG". listFiles returns null when the
     * directory is missing or unreadable, and in that case nothing is added.
     */
    private void getStarrocksLogs(String theDestPrefix) throws IOException {
        File dir = new File(Environment.getHome(), "data");
        FileFilter fileFilter = new WildcardFileFilter("LOG*");
        File[] files = dir.listFiles(fileFilter);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                addFile(files[i].toPath(), files[i].getAbsolutePath(), theDestPrefix);
            }
        }
    }

    private void getFileNames(String theDestPrefix) throws IOException {
        // Linux system files. Any that do not exist on the host are dropped by addFile, and
        // mNoSystem skips the whole group.
        String[] aSystemFiles = new String[]{"/proc/sys/fs/file-max",
                                             "/var/log/syslog",
                                             "/var/log/kern.log",
                                             "/proc/version",
                                             "/proc/mounts",
                                             "/proc/cpuinfo",
                                             "/proc/meminfo"
        };
        if (!mNoSystem) {
            for (String aSys : aSystemFiles) {
                addFile(new File(aSys).toPath(), aSys, theDestPrefix);
            }
        }

        if (mGetDrasatorHome) {
            // we want to ensure that Drasator is not running when we do this so we grab a lock on one of the files if
            // we can't we know Drasator is running so we don't get this data.
            Path aLockFile = Paths.get(Environment.getHome(), "system.lock");
            // CREATE makes system.lock if it is absent. tryLock returns null when another process
            // holds the lock, and then the home tree is skipped. Any exception, including a lock
            // already held inside this JVM, also leaves mGotHome false, but files added before the
            // failure stay in the zip.
            try (FileChannel aFc = FileChannel.open(aLockFile, StandardOpenOption.READ, StandardOpenOption.WRITE,
                                                    StandardOpenOption.CREATE);
                 FileLock aFileLock = aFc.tryLock()) {
                if (aFileLock != null) {
                    try (Stream<Path> aDirStream = Files.walk(Paths.get(Environment.getHome()))) {
                        // Files.walk also yields directories and system.lock itself. addFile drops
                        // the directories, and each file's entry name is its path string.
                        aDirStream.forEach(p -> addFile(p.toAbsolutePath(), p.toString(), theDestPrefix));
                    }
                    mGotHome = true;
                }
            }
            catch (Exception ex) {
                mGotHome = false;
            }
        }
        else {
            // Without the full home, only top-level *.log files and drasator.properties are taken.
            try (DirectoryStream<Path> aDirStream = Files
                                                     .newDirectoryStream(Paths.get(Environment.getHome()), "*.log")) {
                // The glob matches only top-level files ending in ".log". Subdirectories are not
                // searched.
                aDirStream.forEach(p -> addFile(p.toAbsolutePath(), p.toString(), theDestPrefix));
            }
            File aF = new File(Environment.getHome(), "drasator.properties");
            addFile(aF.toPath(), aF.getAbsolutePath(), theDestPrefix);
        }
    }

    /**
     * Checks run in a fixed order: exclude list, already-added set, existence and not-a-directory.
     * Excludes compare the exact path string, so "/a/../b.log" is not excluded by "/b.log". The
     * path is recorded as added before the dry-run return and before the readability check, so
     * unreadable files also land in the added set. The entry name is theDestPrefix + "/" +
     * destName.
     */
    private void addFile(Path sourceFile,
                         String destName,
                         String theDestPrefix) {
        if (mExcludes != null) {
            if (mExcludes.contains(sourceFile.toString())) {
                return;
            }
        }

        if (mAddedSourceFiles.contains(sourceFile.toString())) {
            return;
        }

        if (!sourceFile.toFile().exists() || sourceFile.toFile().isDirectory()) {
            return;
        }

        mAddedSourceFiles.add(sourceFile.toString());
        if (mDryRun) {
            return;
        }

        try {
            File tmpFile = new File(sourceFile.toString());
            // An unreadable file is only logged. It does not go into mFailedSourceFiles, which
            // holds only paths whose copy threw an IOException.
            if (tmpFile.canRead()) {
                ZipEntry aZipEntry = new ZipEntry(theDestPrefix + "/" + destName);
                mZipOut.putNextEntry(aZipEntry);
                MoreFiles.asByteSource(sourceFile).copyTo(mZipOut);
                mZipOut.closeEntry();
            }
            else {
                LOGGER.warn("Unable to read file {} it will not be added to the diagnostics report",
                            sourceFile.toAbsolutePath());
            }
        }
        catch (IOException aIoEx) {
            mFailedSourceFiles.add(sourceFile.toString());
        }
    }

    /**
     * Writes the command's stdout line by line to a temp file and then waits for the exit code. On
     * success that file is added under fname. On failure a second temp file holding stderr is
     * added under fname + ".failed", and stdout is not added. Both temp files are copied into the
     * zip immediately by addFile and remain on disk until JVM exit.
     */
    private void runCommand(final String[] command, String fname, String theDestPrefix)
            throws IOException, InterruptedException {
        File aTempFile = File.createTempFile(fname, "");
        aTempFile.deleteOnExit();
        Process aProcess = Runtime.getRuntime().exec(command);

        BufferedReader aBufferedReader = new BufferedReader(new InputStreamReader(aProcess.getInputStream()));
        FileWriter aWriter = new FileWriter(aTempFile);
        String aLine = null;

        while ((aLine = aBufferedReader.readLine()) != null) {
            aWriter.write(aLine);
            aWriter.write("\n");
        }
        aWriter.close();
        int aRc = aProcess.waitFor();
        if (aRc != 0) {
            File aFailedFile = File.createTempFile(fname, "failed");
            aFailedFile.deleteOnExit();
            FileWriter aFailedFileWriter = new FileWriter(aFailedFile);
            aBufferedReader = new BufferedReader(new InputStreamReader(aProcess.getErrorStream()));
            while ((aLine = aBufferedReader.readLine()) != null) {
                aFailedFileWriter.write(aLine);
                aFailedFileWriter.write("\n");
            }
            aFailedFileWriter.close();
            addFile(aFailedFile.toPath(), fname + ".failed", theDestPrefix);
        }
        else {
            addFile(aTempFile.toPath(), fname, theDestPrefix);
        }
    }

    /**
     * Copies every entry of a zip held in memory, such as the result of createZipAsOutputStream,
     * into another zip stream. The ZipEntry objects are reused, so entry names keep their
     * prefixes. putNextEntry closes the previous entry, and the caller must close the last one.
     */
    public void writeByteStreamToZip(ByteArrayOutputStream theByteStream, ZipOutputStream theZipOutputStream)
            throws IOException {


        ByteArrayInputStream aContentsInputStream = new ByteArrayInputStream(theByteStream.toByteArray());
        ZipInputStream aZipInputStream = new ZipInputStream(aContentsInputStream);
        try {
            ZipEntry entry;
            while ((entry = aZipInputStream.getNextEntry()) != null) {
                theZipOutputStream.putNextEntry(entry);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = aZipInputStream.read(buffer)) > 0) {
                    theZipOutputStream.write(buffer, 0, length);
                }
            }
        } finally {
            aZipInputStream.close();
            aContentsInputStream.close();
        }
    }

    /**
     * Flattens the metrics with MetricsPrinter using ".*", producing sorted "name: value" lines;
     * for example {"db":{"reads":5}} becomes one line for "db.reads". The ImmutableList is
     * non-empty, so printMetrics never tries to modify it. An empty metrics map makes ".*" match
     * nothing, and printMetrics then throws. The temp file is deleted after the copy, so the zip
     * holds the only copy.
     */
    private void addMetrics(String theDestPrefix) throws IOException, InterruptedException {
        if(mMetrics == null){ return; }
        // write the metrics to a temporary file
        File aTempFile = File.createTempFile("serverMetrics", "txt");
        try {
          try (PrintStream aWriter = new PrintStream(new FileOutputStream(aTempFile))) {
            MetricsPrinter.printMetrics(aWriter, mMetrics, ImmutableList.of(".*"));
          }
          addFile(aTempFile.toPath(), "serverMetrics.txt", theDestPrefix);
        } finally {
          aTempFile.delete();
        }
    }

    /**
     * Writes each config with MetadataIO into a fresh temp directory and adds it with the prefix
     * theDestPrefix + "/db_configs". With prefix "rep" and key "sales" the entry is
     * "rep/db_configs/sales.txt". The temp directory is removed even if a write fails.
     */
    private void addDbConfigs(String theDestPrefix) throws IOException {
        if(mDbConfigs == null){ return; }
        String aDestDir = theDestPrefix + "/db_configs";
        Path aTempDir = Files.createTempDirectory("");
        try {
          for (Map.Entry<String, Metadata> aEntry : mDbConfigs.entrySet()) {
            String aDb = aEntry.getKey();
            Metadata aConfig = aEntry.getValue();
            String aFilename = aDb + ".txt";
            // write the config to a temporary file
            Path aConfigFile = aTempDir.resolve(aFilename);
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(aConfigFile))) {
              MetadataIO.writeTable(aConfig, out);
            }
            addFile(aConfigFile, aFilename, aDestDir);
          }
        } finally {
          Files2.deleteRecursively(aTempDir);
        }
    }
    /**
     * Marks a path as already added, so any later addFile call for that exact path string returns
     * early.
     */
    private void addExcludedFile(String fileName) {
        mAddedSourceFiles.add(fileName);
    }


    /**
     * Returns the live set from the last createZip run, not a copy.
     */
    @JsonIgnore
    public Set<String> getAddedSourceFiles() {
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
     * Under the JSON name "gotHome" this reports the request flag mGetDrasatorHome, not the
     * mGotHome result returned by isGotHome.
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
    public void setMetrics(Map<String, Object> theMetrics) {
      mMetrics = theMetrics;
    }
    public void setDbConfigs(Map<String, Metadata> theDbConfigs) {
      mDbConfigs = theDbConfigs;
    }
}
