package com.selrobex.drasator.util.report.sdu;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader for SDU usage logs (JSON Lines format).
 * Handles both active and rotated files, with optional time filtering.
 * Rotated files are identified by the naming convention: basename.YYYY-MM-DD.N where N is 0, 1, 2, ...
 * Optionally excludes files outside the specified time range.
 * Handles compressed log files (.gz).
 * <p>
 * Each {@link SDUUsageEvent} can be a source of sensitive information due to the query
 * text, username, ip address, etc
 */
public class SDUUsageLogReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(SDUUsageLogReader.class);

    /** Pattern to extract date and rotation counter from rotated file names.
     * Matches: sdu_usage.log.YYYY-MM-DD (date-only) or sdu_usage.log.YYYY-MM-DD.N (with counter) */
    private static final Pattern DATE_PATTERN = Pattern.compile("\\.(\\d{4}-\\d{2}-\\d{2})(?:\\.(\\d+))?(?:\\.gz)?$");

    /** Server configuration options for resolving node address. */
    private static final Option<String> SERVER_HOST =
            Option.create("server.host", "0.0.0.0");
    private static final Option<Integer> SERVER_PORT =
            Option.create("server.port", 5820);

    private final Path mHome;

    /**
     * Creates a new SDU usage log reader.
     *
     * @param theHome the Drasator home directory containing the log files
     */
    public SDUUsageLogReader(Path theHome) {
        mHome = theHome;
    }

    /**
     * Reads events from log files within the specified time range and returns an aggregated summary.
     *
     * @param theStartTime     optional start time (inclusive)
     * @param theEndTime       optional end time (inclusive)
     * @param theServerOptions server configuration to resolve node address
     * @return aggregated SDU usage summary
     * @throws IOException if reading fails
     */
    public SDUUsageSummary readSummary(Instant theStartTime,
                                       Instant theEndTime,
                                       Options theServerOptions) throws IOException {
        // A null Instant becomes a null bound, meaning no limit on that side.
        return readSummary(toEpochMillis(theStartTime),
                           toEpochMillis(theEndTime),
                           resolveServerAddress(theServerOptions));
    }

    /**
     * Reads events from log files and returns an aggregated summary.
     *
     * @param theStartTime optional start time in epoch millis (inclusive)
     * @param theEndTime   optional end time in epoch millis (inclusive)
     * @param theNodeId    fallback node ID to use when event has no node field
     * @return aggregated SDU usage summary
     * @throws IOException if reading fails
     */
    private SDUUsageSummary readSummary(Long theStartTime,
                                        Long theEndTime,
                                        String theNodeId) throws IOException {
        SDUUsageSummary summary = new SDUUsageSummary();

        // try-with-resources closes every pre-opened file, including after early termination or
        // when addEvent throws.
        try (SDUUsageEventIterator iterator = iterator(theStartTime, theEndTime)) {
            while (iterator.hasNext()) {
                summary.addEvent(iterator.next(), theNodeId);
            }
        }

        LOGGER.debug("Built SDU usage summary with {} queries (start={}, end={})",
                     summary.getTotalQueries(), theStartTime, theEndTime);

        return summary;
    }

    /**
     * Resolves the server address (host:port) from the provided Drasator server options.
     * Used as the node identifier for SDU usage reports.
     */
    static String resolveServerAddress(Options theServerOptions) {
        String host = theServerOptions.get(SERVER_HOST);
        Integer port = theServerOptions.get(SERVER_PORT);

        if (SERVER_HOST.getDefaultValue().equals(host)) {
            try {
                host = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                // Any failure to resolve the local host falls back to the loopback address rather
                // than failing the report.
                host = "127.0.0.1";
            }
        }

        // The node ID has the form "host:port".
        return host + ":" + port;
    }

    /**
     * Reads events from log files and returns them as a list.
     * For large result sets where memory matters, consider using the
     * {@link #iterator(Instant, Instant)} method directly for lazy processing.
     * <p>
     * The log files are filtered to only those whose events fall within the time range.
     * <p>
     * Events from the same log file are returned in the order in which they appeared.
     *
     * @param theStartTime optional start time in epoch millis (inclusive)
     * @param theEndTime   optional end time in epoch millis (inclusive)
     * @return list of parsed events
     * @throws IOException if reading fails
     */
    public List<SDUUsageEvent> readEvents(Long theStartTime, Long theEndTime) throws IOException {
        List<SDUUsageEvent> events = new ArrayList<>();

        // Every matching event is held in memory at once.
        try (SDUUsageEventIterator iterator = iterator(theStartTime, theEndTime)) {
            while (iterator.hasNext()) {
                events.add(iterator.next());
            }
        }

        LOGGER.debug("Read {} total SDU usage events (start={}, end={})",
                events.size(), theStartTime, theEndTime);

        return events;
    }

    /**
     * Returns an iterator over SDU usage events from log files within the specified time range.
     * This method provides lazy/streaming access to events without loading all into memory.
     * <p>
     * Callers should close the iterator when done to release resources:
     * <pre>{@code
     * try (SDUUsageEventIterator iterator = reader.iterator(startTime, endTime)) {
     *     while (iterator.hasNext()) {
     *         SDUUsageEvent event = iterator.next();
     *         // process event
     *     }
     * }
     * }</pre>
     * <p>
     * The log files are filtered to only those whose events fall within the time range.
     * Files are processed sequentially.
     *
     * @param theStartTime optional start time (inclusive)
     * @param theEndTime   optional end time (inclusive)
     * @return iterator over matching events
     * @throws IOException if the log files cannot be listed
     */
    public SDUUsageEventIterator iterator(Instant theStartTime, Instant theEndTime) throws IOException {
        return iterator(toEpochMillis(theStartTime), toEpochMillis(theEndTime));
    }

    /**
     * Returns an iterator over SDU usage events from log files within the specified time range.
     * Private version that accepts nullable Long values internally.
     *
     * @param theStartTime optional start time in epoch millis (inclusive)
     * @param theEndTime   optional end time in epoch millis (inclusive)
     * @return iterator over matching events
     * @throws IOException if the log files cannot be listed
     */
    private SDUUsageEventIterator iterator(Long theStartTime, Long theEndTime) throws IOException {
        // Files are listed once, at call time. Files created or rotated afterwards are not seen by
        // this iterator.
        List<Path> logFiles = findLogFiles();

        // An empty list is not an error. The returned iterator simply has no events.
        if (logFiles.isEmpty()) {
            LOGGER.debug("No SDU usage log files found in: {}", mHome);
        }

        return new SDUUsageEventIterator(logFiles, theStartTime, theEndTime);
    }

    /**
     * Finds all SDU usage log files (active and rotated) in the Drasator home directory.
     * Files are sorted with rotated files first (oldest dates first, then ascending rotation count),
     * followed by the active log file.
     */
    List<Path> findLogFiles() throws IOException {
        final String baseFileName = "sdu_usage.log";

        // A missing home directory yields no files instead of an exception.
        if (!Files.exists(mHome)) {
            return List.of();
        }

        // Files.list only looks at the top level of the home directory. The stream holds a
        // directory handle, so it must be closed.
        try (Stream<Path> files = Files.list(mHome)) {
            return files
                .filter(path -> {
                    // The prefix match also admits names without a date, such as
                    // "sdu_usage.log.bak". The comparator places those after the dated files and
                    // before the active file.
                    String fileName = path.getFileName().toString();
                    // Match the active log file OR rotated log files
                    return fileName.equals(baseFileName) || fileName.startsWith(baseFileName + ".");
                })
                .sorted(logFileComparator(baseFileName))
                .collect(Collectors.toList());
        }
    }

    /**
     * Creates a comparator that sorts rotated files in order (oldest dates first),
     * with the active file last.
     * After date rotation, files are named: basename.YYYY-MM-DD.N where N
     * increments within the same date for multiple rotations per day.
     */
    private Comparator<Path> logFileComparator(String theBaseFileName) {
        return (p1, p2) -> {
            String name1 = p1.getFileName().toString();
            String name2 = p2.getFileName().toString();

            // Active log file comes last
            boolean isActive1 = name1.equals(theBaseFileName);
            boolean isActive2 = name2.equals(theBaseFileName);

            // The active file sorts last because it holds the newest events.
            if (isActive1 && !isActive2) return 1;
            if (!isActive1 && isActive2) return -1;
            if (isActive1) return 0; // shouldn't happen, but handle gracefully

            // For rotated files, parse the date (and N counter if present) for sorting
            Matcher m1 = DATE_PATTERN.matcher(name1);
            Matcher m2 = DATE_PATTERN.matcher(name2);

            // find() uses the pattern's "$" anchor, so only the name's suffix matters. For
            // example, "sdu_usage.log.YYYY-MM-DD.3.gz" yields the date in group 1 and "3" in group
            // 2.
            boolean matched1 = m1.find();
            boolean matched2 = m2.find();

            // Names without a date sort alphabetically among themselves and after every dated
            // file.
            if (!matched1 && !matched2) {
                // Neither matches expected pattern, sort alphabetically
                return name1.compareTo(name2);
            }
            if (!matched1) return 1;
            if (!matched2) return -1;

            // Compare date strings (YYYY-MM-DD format sorts naturally)
            String date1 = m1.group(1);
            String date2 = m2.group(1);
            // String comparison is correct only because the date is fixed-width and zero-padded.
            int dateCompare = date1.compareTo(date2);
            if (dateCompare != 0) {
                return dateCompare; // older dates first
            }

            // Same date: compare rotation counter (N) if present
            // Files without N are treated as N = 0
            String counter1 = m1.group(2);
            String counter2 = m2.group(2);
            // The counter is compared as a number so that ".10" sorts after ".9". A date-only file
            // and its ".0" file compare equal, so their relative order is not defined.
            int n1 = counter1 != null ? Integer.parseInt(counter1) : 0;
            int n2 = counter2 != null ? Integer.parseInt(counter2) : 0;
            return Integer.compare(n1, n2); // ascending N order
        };
    }

    /**
     * Null stands for an unbounded side of the time range.
     */
    private static Long toEpochMillis(Instant theInstant) {
        return theInstant != null ? theInstant.toEpochMilli() : null;
    }
}
