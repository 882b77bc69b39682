package com.selrobex.drasator.util.report.sdu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads metadata (timestamps) from SDU usage log files.
 * <p>
 * For uncompressed files, both first and last timestamps are available.
 * For compressed files, only the first timestamp is read (reading the last line
 * from a gzip stream requires decompressing the entire file).
 * <p>
 * If a timestamp cannot be read, null is returned.
 */
public final class SDULogFileMetadata {

    private static final Logger LOGGER = LoggerFactory.getLogger(SDULogFileMetadata.class);

    /**
     * Pattern to extract the EPOCH value from a JSON log line.
     * Matches: "EPOCH":1771963019909
     */
    private static final Pattern EPOCH_PATTERN = Pattern.compile("\"EPOCH\"\\s*:\\s*(\\d+)");

    /**
     * Buffer size for reading the tail of an uncompressed file.
     * Must be large enough to contain the last line.
     */
    private static final int LAST_LINE_BUFFER_SIZE = 4096;

    private SDULogFileMetadata() {
    }

    public static final class FileTimeRange {

        private final Long mFirstTimestamp;
        private final Long mLastTimestamp;

        public FileTimeRange(Long theFirst, Long theLast) {
            mFirstTimestamp = theFirst;
            mLastTimestamp = theLast;
        }

        /**
         * Returns the first (earliest) timestamp in the file, or null if it could
         * not be read.
         */
        public Long getFirstTimestamp() {
            return mFirstTimestamp;
        }

        /**
         * Returns the last (latest) timestamp in the file, or null if unavailable
         * (e.g. for compressed files).
         */
        public Long getLastTimestamp() {
            return mLastTimestamp;
        }
    }

    /**
     * Reads timestamp metadata from an SDU log file. For uncompressed files,
     * reads both the first and last lines. For compressed files, reads only
     * the first line (last timestamp will be null).
     *
     * @param theLogFile the SDU usage log file (may be compressed .gz)
     * @return a FileTimeRange with the first and (for uncompressed) last timestamps
     */
    public static FileTimeRange getFileTimeRange(Path theLogFile) {
        Long firstTimestamp = null;
        Long lastTimestamp = null;

        // Compression is decided by the name suffix alone. A non-gzip file ending in .gz fails the
        // header check and gives null.
        boolean isCompressed = theLogFile.getFileName().toString().endsWith(".gz");

        if (isCompressed) {
            firstTimestamp = readFirstLineTimestamp(theLogFile, true);
            // Cannot read last line of .gz without decompressing the entire file.
            return new FileTimeRange(firstTimestamp, null);
        }

        firstTimestamp = readFirstLineTimestamp(theLogFile, false);
        lastTimestamp = readLastLineTimestamp(theLogFile);

        return new FileTimeRange(firstTimestamp, lastTimestamp);
    }

    /**
     * Reads the first line of a file and extracts the EPOCH timestamp from its JSON.
     */
    public static Long readFirstLineTimestamp(Path theLogFile, boolean isCompressed) {
        // Any IOException, including a bad gzip header, is logged at debug level and yields null.
        // An empty file also yields null.
        try (InputStream fileStream = Files.newInputStream(theLogFile);
            InputStream inputStream = isCompressed
                ? new GZIPInputStream(fileStream)
                : fileStream;
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

            String line = reader.readLine();
            if (line != null) {
                // Only the first line is examined. If it has no EPOCH the result is null, even
                // when later lines carry one.
                return extractEpoch(line.trim());
            }
        } catch (IOException e) {
            LOGGER.debug("Could not read first line of {}: {}", theLogFile, e.getMessage());
        }

        return null;
    }

    /**
     * Reads the last non-empty line of an uncompressed file from a buffer filled
     * with the tail of the file.
     */
    public static Long readLastLineTimestamp(Path theLogFile) {
        try (RandomAccessFile raf = new RandomAccessFile(theLogFile.toFile(), "r")) {
            long fileLength = raf.length();
            if (fileLength == 0) {
                return null;
            }

            // A 10000-byte file gives startPos 5904 and reads the last 4096 bytes, while a
            // 100-byte file is read whole. The buffer never exceeds 4096 bytes, so the int cast
            // holds.
            long startPos = Math.max(0, fileLength - LAST_LINE_BUFFER_SIZE);
            raf.seek(startPos);

            byte[] buffer = new byte[(int) (fileLength - startPos)];
            raf.readFully(buffer);

            String content = new String(buffer, StandardCharsets.UTF_8);
            // Find the last non-empty line
            String[] lines = content.split("\n");
            for (int idx = lines.length - 1; idx >= 0; idx--) {
                String line = lines[idx].trim();
                if (!line.isEmpty()) {
                    return extractEpoch(line);
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Could not read last line of {}: {}", theLogFile, e.getMessage());
        }

        return null;
    }

    /**
     * Extracts the EPOCH value from an JSON log line using regex.
     *
     * @param theLine the JSON string
     * @return the timestamp, or null if not found or not parseable
     */
    public static Long extractEpoch(String theLine) {
        // find() takes the first match anywhere in the line. Only unsigned digit runs match. A
        // value above Long.MAX_VALUE, such as 20 digits, fails to parse and gives null.
        Matcher matcher = EPOCH_PATTERN.matcher(theLine);
        if (matcher.find()) {
            try {
                return Long.parseLong(matcher.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
