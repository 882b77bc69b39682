/*
 * Command that reads a transaction log from a local file or from a database on the server and
 * writes it either as formatted text or, from the server only, as a raw byte copy to a file.
 * performSecure turns the time and UUID options into a TxLogRange, checks the format, then picks
 * the local or remote path with isSourceFile. Text output goes through FormattingLogHandler,
 * wrapped in RangeFilterLogHandler when both ends of the range are set. FormattingLogHandler
 * prints a header as soon as it is built and folds update records into per-transaction add and
 * remove counts shown on the commit line.
 */
package com.selrobex.drasator.cli.impl.tx;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.tx.api.logging.ClosableLogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.PrintingLogHandler;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Command(
        name = "log",
        description = "List the transaction log contents.",
        discussion = "Export the transaction log contents from the server or read an existing transaction log from a file. " +
                     "Supports UUID-based filtering and multiple output formats (text for human-readable, raw for binary export).",
        examples = {
                "* Read a transaction log from the server:",
                "    $ drasator-admin tx log mydb --format text",
                "",
                "* Export raw transaction log to a file:",
                "    $ drasator-admin tx log mydb --format raw --output txlog-backup.log",
                "",
                "* Read a transaction log from a local file in raw format:",
                "    $ drasator-admin tx log --file /path/to/raw/tx/txlog-backup.log --format text",
                "",
                "* Filter by UUID range:",
                "    $ drasator-admin tx log mydb --from-uuid a1b2c3d4-... --to-uuid f9e8d7c6-... --format text"
        }
)
public class TxLogExportCommand extends SecureDrasatorAdminCommand<Void> {

    @Arguments(
            description = "Database name or transaction log file path",
            title = "source"
    )
    public String mSource;

    @Option(
            name = "--file",
            description = "Force treating source as file path"
    )
    public boolean mForceFile = false;

    @Option(
            name = "--from-uuid",
            description = "Start transaction UUID for filtering"
    )
    public String mFromUuid;

    @Option(
            name = "--to-uuid",
            description = "End transaction UUID for filtering"
    )
    public String mToUuid;

    @Option(
            name = "--from-time",
            description = "Start time for filtering (ISO-8601 format, e.g., 2024-01-15T10:30:00Z)"
    )
    public String mFromTime;

    @Option(
            name = "--to-time",
            description = "End time for filtering (ISO-8601 format, e.g., 2024-01-15T10:30:00Z)"
    )
    public String mToTime;

    @Option(
            name = "--format",
            description = "Output format: 'text' for human-readable or 'raw' for binary export (default: text)"
    )
    public String mFormat = "text";

    @Option(
            name = "--updates",
            description = "Show individual update entries from the log in the text output."
    )
    public boolean mShowUpdates = false;

    @Option(
            name = {"--output", "-o"},
            description = "Output file path (default: stdout for text, required for raw)"
    )
    public String mOutputFile;

    @Inject
    public TxLogExportCommand(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws Exception {
        if (Strings.isNullOrEmpty(mSource)) {
            throw new CliException(get("tx.log.missing.source"));
        }

        // Create TxLogRange from options
        AdminConnection.TxLogRange.Builder range = AdminConnection.TxLogRange.builder();
        // All four bounds are parsed before the format is validated, so a bad time or UUID is
        // reported first.
        range.startDate(parseInstant(mFromTime, "--from-time"));
        range.endDate(parseInstant(mToTime, "--to-time"));
        range.start(parseUuid(mFromUuid, "--from-uuid"));
        range.end(parseUuid(mToUuid, "--to-uuid"));

        // Validate format
        if (!mFormat.equals("text") && !mFormat.equals("raw")) {
            throw new CliException(get("tx.log.format.invalid", mFormat, "'text' or 'raw'"));
        }

        // Raw format requires output file
        if (mFormat.equals("raw") && mOutputFile == null) {
            throw new CliException(get("tx.log.raw.output.required"));
        }

        // Determine if source is a file or database
        boolean isFile = isSourceFile();

        if (isFile) {
            // The builder is built in each branch separately, right before it is handed on.
            handleLocalFile(range.build());
        } else {
            handleRemoteServer(theConn, range.build());
        }
    }

    // Null means the bound is not set and stays null in the range.
    private UUID parseUuid(String uuidStr, String optionName) {
        if (uuidStr == null) {
            return null;
        }
        try {
            return UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            throw new CliException(get("tx.log.invalid.uuid", optionName, uuidStr));
        }
    }

    // Any parse failure, not only a format error, becomes a CliException naming the option and its
    // input.
    private Instant parseInstant(String input, String optionName) {
        if (input == null) {
            return null;
        }
        try {
            return Instant.parse(input);
        }
        catch (Exception e) {
            throw new CliException(get("tx.log.invalid.instant", optionName, input));
        }
    }

    private boolean isSourceFile() {
        // Force file mode with --file flag
        if (mForceFile) {
            return true;
        }

        // file:// URL scheme
        if (mSource.startsWith("file://")) {
            return true;
        }

        // Check if it's an existing file
        Path path = Paths.get(mSource);
        return Files.exists(path) && Files.isRegularFile(path);
    }

    private void handleLocalFile(AdminConnection.TxLogRange range) throws IOException {
        Path logPath = Paths.get(mSource.startsWith("file://") ? mSource.substring("file://".length()) : mSource);

        if (!Files.exists(logPath)) {
            throw new CliException(get("file.not.found", mSource));
        }

        if (!Files.isRegularFile(logPath)) {
            throw new CliException(get("tx.log.file.not.regular", mSource));
        }

        // Raw output is refused only after the file checks pass, so a missing file is reported
        // ahead of this.
        if (mFormat.equals("raw")) {
            // Raw export from a local file is not supported
            throw new CliException(get("tx.log.raw.export.not.implemented"));
        }

        // Text format - read and filter
        try (ClosableLogHandler handler = filteringLogHandler(range)) {
            // The supplier opens the file when read asks for it, and try-with-resources closes the
            // handler, and with it the formatter's output, once reading ends or fails.
            DiskTxLogs.read(() -> Files.newInputStream(logPath), handler);
        } catch (IOException e) {
            throw new CliException(get("tx.log.io.error.file", e.getMessage()), e);
        }
    }

    // RangeFilterLogHandler is used only when a start and an end are set, each a UUID or a date.
    // With one bound alone, records are not filtered here.
    private ClosableLogHandler filteringLogHandler(AdminConnection.TxLogRange theRange) {
        // The formatter is built first, so the header is written before any record, filtered or
        // not.
        final FormattingLogHandler aDelegate = formattingLogHandler(theRange);
        // Same condition that RangeFilterLogHandler's constructor checks, so its constructor never
        // throws here; one bound alone means every record reaches the formatter.
        if ((theRange.startTxId != null || theRange.startDate != null) && (theRange.endTxId != null || theRange.endDate != null)) {
            return new RangeFilterLogHandler(theRange, aDelegate);
        } else {
            return aDelegate;
        }
    }

    private FormattingLogHandler formattingLogHandler(AdminConnection.TxLogRange range) {
        // A set output path always wins, even for text output.
        if (mOutputFile != null) {
            Preconditions.checkNotNull(mOutputFile, get("tx.log.raw.output.required"));
            return new FormattingLogHandler(range, Paths.get(mOutputFile));
        } else {
            // Standard output is buffered, so text appears once the stream is flushed, which the
            // handler's close is expected to trigger.
            return new FormattingLogHandler(range, new BufferedOutputStream(System.out));
        }
    }

    private void handleRemoteServer(AdminConnection theConn, AdminConnection.TxLogRange range)
            throws IOException, DrasatorException {
        String database = mSource;

        // Check if database exists
        if (Strings.isNullOrEmpty(database) || !theConn.list().contains(database)) {
            throw new CliException(get("tx.log.missing.db", database));
        }

        if (mFormat.equals("text")) {
            // Text format - parse and display
            try (ClosableLogHandler handler = filteringLogHandler(range)) {
                // The range goes to the server and, when both ends are set, is applied again
                // locally by the filter.
                theConn.transactionLog(database, range, inputStream -> DiskTxLogs.read(() -> inputStream, handler));
            }
        } else {
            // Raw format - export to file
            Preconditions.checkNotNull(mOutputFile, get("tx.log.raw.output.required"));

            Path outputPath = Paths.get(mOutputFile);
            // Files.newOutputStream creates the file or truncates an existing one before the copy.
            try (OutputStream out = Files.newOutputStream(outputPath)) {
                theConn.transactionLog(database, range, inputStream -> {
                    // Bytes are copied unchanged, so raw export gets no local filtering and
                    // depends on what the server sends for the range.
                    inputStream.transferTo(out);
                });
            }

            // Printed only after the output stream has been closed without error.
            System.out.println(get("tx.log.export.done", mOutputFile));
        }
    }

    // Inner class so it can read mShowUpdates, mSource and the server URL of the enclosing
    // command.
    private class FormattingLogHandler extends PrintingLogHandler {

        /**
         * Both maps are keyed by transaction id and hold triple counts summed over that
         * transaction's update records until its commit is printed.
         */
        private final Map<Long, Integer> mAddCounts = new HashMap<>();

        private final Map<Long, Integer> mRemoveCounts = new HashMap<>();

        public FormattingLogHandler(AdminConnection.TxLogRange range, OutputStream theOut) {
            super(theOut);
            // Header is written as soon as the handler exists, before any record arrives.
            printHeader(range);
        }

        public FormattingLogHandler(AdminConnection.TxLogRange range, Path theOutput) {
            super(theOutput);
            printHeader(range);
        }

        private void printHeader(AdminConnection.TxLogRange range) {
            // Print header
            mPrintWriter.println("Transaction Log");
            mPrintWriter.println("----------------------");
            // Shows the local path for a file source, otherwise the server URL joined to the
            // database name with a slash.
            mPrintWriter.println("Source: " + (isSourceFile() ? mSource : (getServerURL(mServerURL) + "/" + mSource)));

            // Only UUID bounds are shown; a range given by dates alone is still reported as Full.
            if (range.startTxId == null && range.endTxId == null) {
                mPrintWriter.println("Range: Full");
            } else {
                if (range.startTxId != null) {
                    // Printed without a line break so the To UUID can follow on the same line.
                    mPrintWriter.printf("From UUID: %s", range.startTxId);
                    mPrintWriter.print("  ");
                }
                if (range.endTxId != null) {
                    mPrintWriter.printf("To UUID: %s%n", range.endTxId);
                }
                // Ends the From-only line; when To UUID was printed its %n already ended the line,
                // so this adds a blank one.
                mPrintWriter.println();
            }

            mPrintWriter.println("----------------------");
            mPrintWriter.println();
        }

        @Override
        public void handleRecord(TxLogRecord theRecord) {
            // With --updates every record prints normally; without it only non-update records are
            // printed here.
            if (mShowUpdates || theRecord.getType() != TxLogRecord.RecordType.Update) {
                super.handleRecord(theRecord);
                return;
            }
            // updates are not printed, their triple counts are summed up and shown on the Commit record
            if (theRecord.getData().isPresent()
                    && theRecord.getData().get().getData() instanceof Change) {
                Change<?, ?> change = (Change<?, ?>) theRecord.getData().get().getData();
                if (change.getChange() instanceof StatementSource) {
                    StatementSource source = (StatementSource) change.getChange();
                    assert source.inMemory();
                    // Clamps to int range, e.g. an estimate of 3,000,000,000 becomes
                    // 2,147,483,647.
                    int tripleCount = Ints.saturatedCast(source.estimatedCount());
                    // Any change type other than Add is counted as a removal.
                    if (change.getChangeType() == IndexChange.Add) {
                        // Sums across updates of one transaction, e.g. adds of 10 and 5 triples
                        // give 15.
                        mAddCounts.merge(theRecord.getTxId(), tripleCount, Integer::sum);
                    } else {
                        mRemoveCounts.merge(theRecord.getTxId(), tripleCount, Integer::sum);
                    }
                }
            }
        }

        @Override
        protected void printRecord(TxLogRecord theRecord) {
            super.printRecord(theRecord);
            if (mShowUpdates || theRecord.getType() != TxLogRecord.RecordType.Commit) {
                return;
            }
            // %,d groups digits by the default locale, e.g. 12345 prints as "12,345"; a
            // transaction with no counted updates shows 0.
            mPrintWriter.printf(" Added: %,d",
                    mAddCounts.getOrDefault(theRecord.getTxId(), 0));
            mPrintWriter.printf(" Removed: %,d",
                    mRemoveCounts.getOrDefault(theRecord.getTxId(), 0));
        }
    }
}
