/*
 * Builds a zip of log files found under a home directory, chosen by the log types and flags in a
 * shared options object. createZip first validates the options. It then asks the helper methods to
 * append one regex alternative per selected log type to a single list, and joins them into one
 * pattern that tests file names. Home is walked recursively with that filter, and each match
 * becomes a temporary zip entry holding either the whole file or only its last lines.
 */
package com.selrobex.drasator.util.report;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Option;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.logging.LogOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.MoreFiles;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the selected log files under the home directory into a zip archive.
 */
public class LogRetriever {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogRetriever.class);

    private final Path home;

    /**
     * Read for the log types, rotation flag and line count declared below, and for the audit type
     * and the audit and SDU usage file names from LogOptions.
     */
    private final com.selrobex.common.base.Options options;

    public LogRetriever(Path theHome, com.selrobex.common.base.Options theOptions) {
        home = theHome;
        options = theOptions;
    }

    /**
     * Every check runs only when a line count is set: it must lie in 1..1,000,000, rotated logs
     * must be off, and a selected audit log needs the audit type json in any case. For example, 0
     * or 1,000,001 fails with IllegalArgumentException from Preconditions.
     */
    private void verifyOptions() {
        Integer lineCount = options.get(Options.LINE_COUNT);
        if (lineCount != null) {
            Preconditions.checkArgument(lineCount > 0, "Line count must be positive: %s", lineCount);
            Preconditions.checkArgument(lineCount <= Options.MAX_LINE_COUNT, "Line count must be less then %s", Numbers.readable(Options.MAX_LINE_COUNT));
            
            Preconditions.checkArgument(!options.is(Options.INCLUDE_ROTATED_LOGS), "Rotated logs cannot be returned when line count is specified");

            if (options.get(Options.LOG_TYPES).contains(LogType.AUDIT)) {
                Preconditions.checkArgument("json".equalsIgnoreCase(options.get(LogOptions.LOG_AUDIT_TYPE)), "Line count can only be used when %s is set to json", LogOptions.LOG_AUDIT_TYPE);
            }
        }
    }
    
    /**
     * Validation runs first, so invalid options fail before a temporary file exists. The returned
     * file is not deleted here, so the caller owns it.
     */
    public Path createZip() throws Exception {
        verifyOptions();
        
        Path outputPath = Files.createTempFile("drasator-logs", ".zip");

        // The zip is closed when this block ends, which writes its trailing directory, so the size
        // logged below is the finished size.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(outputPath))) {
            DirectoryStream.Filter<Path> filter = getFileFilter();
            
            // Each matched file goes through addLogFile, which logs and skips one it cannot read
            // instead of aborting the archive.
            Files2.listFilesRecursively(home, filter)
                .forEach(f -> addLogFile(zip, f));
        }

        LOGGER.debug("Written {} bytes to {}", Memory.readable(Files.size(outputPath)), outputPath);

        return outputPath;
    }

    /**
     * The Drasator filters must be gathered first because their fallback fires only while the list
     * is still empty. The filter tests only the last path element, and an alternative must match
     * the whole name, not a prefix.
     */
    private DirectoryStream.Filter<Path> getFileFilter() {
        List<String> filters = Lists.newArrayList();

        addDrasatorLogs(filters);
        addStarrocksLogs(filters);
        addAuditLogs(filters);
        addSDUUsageLogs(filters);
        addGcLogs(filters);

        Pattern pattern = Pattern.compile(String.join("|", filters)); 

        LOGGER.debug("Log retrieval pattern {}", pattern);

        return file -> {
            boolean matches = pattern.matcher(file.getFileName().toString()).matches();
            LOGGER.debug("File {} matches pattern: {}", file.getFileName(), matches);
            return matches;
        };
    }

    /**
     * Reads the live Log4j2 configuration and adds the quoted base name of each file or rolling
     * file appender whose file exists. With rotation on, a plain file appender adds its name
     * followed by any suffix, and a rolling appender adds the regex derived from its filePattern.
     */
    private void addDrasatorLogs(List<String> theFilters) {
        if (options.get(Options.LOG_TYPES).contains(LogType.DRASATOR)) {
            Map<String, Appender> appenders = LoggerContext.getContext().getConfiguration().getAppenders();
            for (Appender appender : appenders.values()) {
                if (appender instanceof FileAppender) {
                    Path file = Paths.get(((FileAppender) appender).getFileName());
                    // A missing file adds nothing, which lets the fallback below fire when no
                    // appender file exists.
                    if (Files.exists(file)) {
                        theFilters.add(Pattern.quote(file.getFileName().toString()));
                        if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                            theFilters.add(file.getFileName() + ".+");
                        }
                    }
                }
                else if (appender instanceof RollingFileAppender) {
                    Path file = Paths.get(((RollingFileAppender) appender).getFileName());
                    if (Files.exists(file)) {
                        theFilters.add(Pattern.quote(file.getFileName().toString()));
                        if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                            // Only the name part is kept because the filter sees only file names;
                            // logs/drasator-%d{yyyy-MM-dd}-%i.log.gz becomes
                            // drasator-%d{yyyy-MM-dd}-%i.log.gz.
                            String filePattern = FilenameUtils.getName(((RollingFileAppender) appender).getFilePattern());
                            theFilters.add(convertLog4jPatternToRegex(filePattern));
                        }
                    }
                }
            }
            if (theFilters.isEmpty()) {
                // no drasator logs file appender, so fallback to the default
                theFilters.add(Pattern.quote("drasator.log"));
                if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                    theFilters.add("drasator.*\\.log.*");
                }
            }
        }
    }

    /**
     * Adds the fixed names starrocks.log and LOG, and with rotation any longer name starting with
     * starrocks.log or LOG.old.
     */
    private void addStarrocksLogs(List<String> theFilters) {
        if (options.get(Options.LOG_TYPES).contains(LogType.STARROCKS)) {
            theFilters.add(Pattern.quote("starrocks.log"));
            theFilters.add(Pattern.quote("LOG"));
            if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                theFilters.add("starrocks\\.log.+");
                theFilters.add("LOG\\.old\\..+");
            }
        }
    }
    
    /**
     * The configured name is compared with the last path element only, so a value that includes a
     * directory matches no file.
     */
    private void addAuditLogs(List<String> theFilters) {
        if (options.get(Options.LOG_TYPES).contains(LogType.AUDIT)) {
            String auditLog = options.get(LogOptions.LOG_AUDIT_FILE);
            theFilters.add(Pattern.quote(auditLog));
            if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                theFilters.add(auditLog + ".+");
            }
        }
    }

    private void addSDUUsageLogs(List<String> theFilters) {
        if (options.get(Options.LOG_TYPES).contains(LogType.SDU_USAGE)) {
            String sduUsageLog = options.get(LogOptions.LOG_SDU_USAGE_FILE);
            theFilters.add(Pattern.quote(sduUsageLog));
            if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                theFilters.add(sduUsageLog + ".+");
            }
        }
    }
    
    private void addGcLogs(List<String> theFilters) {
        if (options.get(Options.LOG_TYPES).contains(LogType.GC)) {
            theFilters.add(Pattern.quote("gc.log"));
            if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                theFilters.add("gc\\.log.+");
            }
        }
    }
    
    /**
     * Writes one entry per regular file, named by its path relative to home; anything else, such
     * as a directory, is ignored.
     */
    private void addLogFile(ZipOutputStream theZip, Path sourceFile) {
        if (!Files.isRegularFile(sourceFile)) {
            return;
        }

        Integer lineCount = options.get(Options.LINE_COUNT);

        try {
            Path destPath = home.relativize(sourceFile);
            LOGGER.debug("Adding log file {} as {}", sourceFile, destPath);
            theZip.putNextEntry(new ZipEntry(destPath.toString()));

            if (lineCount == null) {
                MoreFiles.asByteSource(sourceFile).copyTo(theZip);
            } else {
                // Wraps the zip without closing it, since closing would close the zip stream too;
                // lines get the platform line separator and default charset.
                PrintStream out = new PrintStream(theZip);
                // The reader returns up to lineCount lines from the end, newest first, and fewer
                // when the file is shorter; walking the list backwards restores file order. For
                // example, lines a, b, c, d with a count of 2 come back as d, c and are printed c
                // then d.
                try (ReversedLinesFileReader reader = ReversedLinesFileReader.builder().setPath(sourceFile).setCharset(StandardCharsets.UTF_8).get()) {
                    List<String> lines = reader.readLines(lineCount);
                    int size = lines.size();
                    ListIterator<String> it = lines.listIterator(size);
                    Stream.generate(it::previous).limit(size).forEach(out::println);
                }
                finally {
                    // Flushed even on failure, so printed text reaches the zip before the entry
                    // closes.
                    out.flush();   
                }
            }
            
            theZip.closeEntry();
        }
        catch (IOException e) {
            LOGGER.warn("Cannot retrieve log file " + sourceFile, e);
        }
    }

    public enum LogType {
        DRASATOR,
        STARROCKS,
        AUDIT,
        SDU_USAGE,
        GC
    }

    /**
     * Option keys read by LogRetriever: LOG_TYPES defaults to DRASATOR, STARROCKS and GC, rotation
     * defaults to false, and LINE_COUNT has no default, so whole files are copied unless it is
     * set.
     */
    public static class Options {
        public static final Option<String> OUTPUT_FILE = Option.create("log.output.file");
        public static final Option<Set<LogType>> LOG_TYPES = Option.create("log.types", EnumSet.of(LogType.DRASATOR, LogType.STARROCKS, LogType.GC));
        public static final Option<Boolean> INCLUDE_ROTATED_LOGS = Option.create("log.rotated", false);
        public static final Option<Integer> LINE_COUNT = Option.create("log.line.count");
        
        public static final int MAX_LINE_COUNT = 1_000_000;
    }

    /**
     * Characters that convertLog4jPatternToRegex prefixes with a backslash; others, such as %, -
     * and _, pass through unchanged.
     */
    private static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");

    /**
     * Converts a Log4j2 file appender filePattern into a regex to be used in a DirectoryStream.Filter
     */
    public static String convertLog4jPatternToRegex(String filePattern) {
        // The placeholders contain no special characters, so they survive escaping and can be
        // swapped for regex parts afterwards.
        String datePlaceholder = "_DATE_";
        String numberPlaceholder = "_NUM_";

        String regex = filePattern;

        // %d{...} -> placeholder
        regex = regex.replaceAll("%(d|date)\\{.*?\\}", datePlaceholder)
                // %i -> placeholder
                .replaceAll("%i", numberPlaceholder);

        // Escaping happens after the placeholder swap so that the braces of %d{...} are already
        // gone. Example: "drasator-%d{yyyy-MM-dd}-%i.log.gz" becomes "drasator-_DATE_-_NUM_.log.gz",
        // then "drasator-_DATE_-_NUM_\.log\.gz", and finally "^drasator-.*-\d+\.log\.gz$".
        regex = SPECIAL_REGEX_CHARS.matcher(regex).replaceAll("\\\\$0");

        // placeholder -> proper regex part
        regex = regex.replace(datePlaceholder, ".*")
                .replace(numberPlaceholder, "\\d+");

        return "^" + regex + "$";
    }
    
}
