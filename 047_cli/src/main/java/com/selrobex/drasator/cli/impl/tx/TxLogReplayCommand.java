package com.selrobex.drasator.cli.impl.tx;

import com.selrobex.common.base.Memory;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.selrobex.tx.api.logging.impl.navigable.NavigableDiskTxLog;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Command to replay transaction log contents to an existing database.
 * <p>
 * Replays the transactions of a local transaction log file onto the server.
 * By default, validates that the log is compatible with the target database before replaying
 * (checks last committed transaction UUID). Can also optionally filter by UUID range.
 */
@Command(
    name = "replay",
    description = "Replay the transaction log contents.",
    discussion = "Replays transactions from a transaction log file onto an existing database. " +
                 "By default, validation ensures log continuity by checking that a transaction in the log " +
                 "matches the last committed transaction in the database (i.e., they share the same parent " +
                 "transaction UUID). UUID-based filtering requires both --from-uuid and --to-uuid to be " +
                 "specified (open-ended ranges are not supported). If --from-uuid does not match the last " +
                 "committed transaction in the database (or an earlier one) validation will fail. ",

    examples = {
            "* Replay a local transaction log to the server (validates by default):",
            "    $ drasator-admin tx replay mydb /path/to/txlog.log",
            "",

            "* Replay without validation (not recommended):",
            "    $ drasator-admin tx replay --skip-validate mydb txlog.log",
            "",

            "* Preview replay without applying (dry-run):",
            "    $ drasator-admin tx replay --dry-run mydb txlog.log",
            "",

            "* Replay a specific UUID range (both bounds required):",
            "    $ drasator-admin tx replay --from-uuid a1b2c3d4-... --to-uuid f9e8d7c6-... mydb txlog.log",
            "",

            "* Replay a specific time range, use with great care to ensure continuity:",
            "    $ drasator-admin tx replay --skip-validate --from-time 2024-01-15T10:30:00Z --to-time 2024-01-16T10:30:00Z mydb txlog.log"
    })
public class TxLogReplayCommand extends SecureDrasatorAdminCommand<Void> {

    @Arguments(
            description = "Database name and transaction log file path",
            required = true,
            title = "database, log-file"
    )
    public List<String> mArgs;

    @Option(name = "--skip-validate", description = "Skip validation of log continuity (not recommended)")
    public boolean mSkipValidate = false;

    @Option(name = "--from-uuid",
            description = "Start replaying from this transaction UUID")
    public String mFromUuid;

    @Option(name = "--to-uuid",
            description = "Replay up to this transaction UUID (inclusive)")
    public String mToUuid;

    @Option(name = "--from-time",
            description = "Start time for filtering (ISO-8601 format, e.g., 2024-01-15T10:30:00Z)")
    public String mFromTime;

    @Option(name = "--to-time",
            description = "End time for filtering (ISO-8601 format, e.g., 2024-01-15T10:30:00Z)")
    public String mToTime;

    @Option(name = "--dry-run",
            description = "Preview what would be replayed without actually applying changes. " +
                         "Note: validation is performed at dry-run time; if other transactions " +
                         "commit before the actual replay, validation may fail.")
    public boolean mDryRun = false;

    @Inject
    public TxLogReplayCommand(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws Exception {
        // The database name and log path are both required. Any arguments after the first two are
        // ignored.
        if (mArgs == null || mArgs.size() < 2) {
            throw new CliException(get("tx.replay.missing.args"));
        }

        final String database = mArgs.get(0);
        final String logFilePath = mArgs.get(1);

        // The database must already exist on the server. Replay does not create it.
        if (Strings.isNullOrEmpty(database) || !theConn.list().contains(database)) {
            throw new CliException(get("tx.log.missing.db", database));
        }

        final Path logPath = Paths.get(logFilePath);
        if (!Files.exists(logPath)) {
            throw new CliException(get("file.not.found", logFilePath));
        }

        // Check if path is a regular file (not a directory or special file)
        if (!Files.isRegularFile(logPath)) {
            throw new CliException(get("tx.log.file.not.regular", logFilePath));
        }

        final boolean validate = !mSkipValidate;

        final AdminConnection.TxLogRange.Builder range = AdminConnection.TxLogRange.builder();
        range.startDate(parseInstant(mFromTime, "--from-time"));
        range.endDate(parseInstant(mToTime, "--to-time"));
        range.start(parseUuid(mFromUuid, "--from-uuid"));
        range.end(parseUuid(mToUuid, "--to-uuid"));

        // Ensure the tmp file always gets deleted, even if an exception is thrown
        Path replayLogPath = logPath;
        Path tempFilteredLog = null;

        try {
            // Filter the log if needed
            final AdminConnection.TxLogRange builtRange = range.build();

            // Either bound being set counts as requesting that kind of range. This is what makes
            // the incomplete-range and mixing checks below fire.
            final boolean hasUuidRange = builtRange.startTxId != null || builtRange.endTxId != null;
            final boolean hasTimeRange = builtRange.startDate != null || builtRange.endDate != null;

            // A single UUID bound is rejected. Both --from-uuid and --to-uuid must be given
            // together.
            if (hasUuidRange && (builtRange.startTxId == null || builtRange.endTxId == null)) {
                throw new CliException(get("tx.replay.uuid.range.incomplete"));
            }

            // Reject mixing UUID and time range filtering
            if (hasUuidRange && hasTimeRange) {
                throw new CliException(get("tx.replay.range.no.mixing"));
            }

            // Filter by UUID or time range if filters were specified
            if (hasUuidRange || hasTimeRange) {
                // Assigned before the replay starts so that the finally block deletes the filtered
                // copy on every exit.
                tempFilteredLog = filterLog(logPath, builtRange);
                replayLogPath = tempFilteredLog;
            }

            // A dry run only reads the log locally. It never calls replayTransactionLog, so the
            // database is left unchanged.
            if (mDryRun) {
                // Dry-run: print diagnostics without actually replaying
                performDryRun(theConn, replayLogPath, database);
            }
            else {
                // Normal replay operation
                final String message = theConn.replayTransactionLog(database, replayLogPath, validate);
                System.out.println(get("tx.replay.success", database, message));
            }
        }
        finally {
            // Null when no UUID filter ran, so the user's own log file is never deleted.
            if (tempFilteredLog != null) {
                Files.deleteIfExists(tempFilteredLog);
            }
        }
    }

    /**
     * Parse ISO-8601 instant string to Instant.
     *
     * @param input the string to parse
     * @param optionName the option name for error messages
     * @return the parsed Instant, or null if input is null
     * @throws CliException if the format is invalid
     */
    private Instant parseInstant(final String input, final String optionName) {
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

    /**
     * Parse UUID string to UUID.
     *
     * @param uuidStr the string to parse
     * @param optionName the option name for error messages
     * @return the parsed UUID, or null if string is null or empty
     * @throws CliException if the format is invalid
     */
    private UUID parseUuid(final String uuidStr, final String optionName) {
        // An empty string counts as no bound, like an absent option. parseInstant has no such
        // case, so an empty time string fails to parse.
        if (Strings.isNullOrEmpty(uuidStr)) {
            return null;
        }
        try {
            return UUID.fromString(uuidStr);
        }
        catch (IllegalArgumentException e) {
            throw new CliException(get("tx.replay.invalid.uuid", optionName, uuidStr));
        }
    }

    /**
     * Perform a dry-run analysis of the transaction log without actually replaying it.
     * Reads the log file, analyzes its contents, and validates it against the target database
     * (if validation is not skipped), prints diagnostic information to stdout.
     * If validation fails, throws an exception with a descriptive error message.
     *
     * @param theConnection the admin connection to use for validation
     * @param logPath the path to the transaction log file
     * @param database the target database name for validation
     * @throws IOException if reading the log file fails
     */
    private void performDryRun(final AdminConnection theConnection, final Path logPath, final String database) throws IOException {

        System.out.println(get("tx.replay.dry.run.header"));

        // Without validation the server is not asked, so lastTx stays null and the handler never
        // matches a record. With validation, a database that reports no committed transaction
        // cannot be checked, so the dry run stops.
        final UUID lastTx = mSkipValidate ? null : theConnection.get(database, IndexOptions.LAST_COMMITTED_TX);
        if(!mSkipValidate && lastTx == null) {
            throw new IllegalStateException(get("tx.replay.dry.run.last.committed", database));
        }
        final MutableBoolean foundStarted = new MutableBoolean(false);
        final MutableBoolean foundCommit = new MutableBoolean(false);
        final Set<UUID> uuids = new HashSet<>();

        // Validates continuity in one pass. Started records collect transaction UUIDs, and the
        // last committed transaction must appear as Started and then Done.
        final LogHandler counter = record -> {

            if(record.getType() == TxLogRecord.RecordType.Started){
                final UUID uuid = Objects.requireNonNull(record.getUUID().orNull(), "Transaction UUID should not be null");
                uuids.add(uuid);
                if(lastTx != null && lastTx.equals(uuid)) {
                    foundStarted.setValue(true);
                }
            }
            else if(record.getType() == TxLogRecord.RecordType.Done) {
                final UUID uuid = Objects.requireNonNull(record.getUUID().orNull(), "Transaction UUID should not be null");
                if(lastTx != null && lastTx.equals(uuid)) {
                    // A Done for the last committed transaction that arrives before its Started
                    // means the log does not hold that transaction whole, so the dry run fails at
                    // once.
                    if (!foundStarted.isTrue()) {
                        throw new DrasatorException(get("tx.replay.dry.run.validation.failure.missing.started", lastTx));
                    }
                    foundCommit.setValue(true);
                }

                // Only a Done record seen after the last committed transaction's own Done must
                // have its Started in this file. Done records earlier in the log may belong to
                // transactions whose Started came before the file begins, so they are tolerated.
                if(!uuids.contains(uuid) && foundCommit.isTrue()) {
                    throw new DrasatorException(get("tx.replay.dry.run.validation.failure.incomplete", lastTx, record.getUUID().orNull()));
                }
            }
        };

        // With --skip-validate lastTx is null, so the handler only counts the transactions.
        DiskTxLogs.read(() -> Files.newInputStream(logPath), counter);
        final long fileSize = Files.size(logPath);
        System.out.println(get("tx.replay.dry.run.filesize", Memory.readable(fileSize)));
        System.out.println(get("tx.replay.dry.run.txcount", uuids.size()));

        if(!mSkipValidate) {

            if (!foundStarted.isTrue()) {
                throw new DrasatorException(get("tx.replay.dry.run.validation.failure.missing.started", lastTx));
            }

            if (!foundCommit.isTrue()) {
                throw new DrasatorException(get("tx.replay.dry.run.validation.failure.missing.done", lastTx));
            }
            System.out.println(get("tx.replay.dry.run.validation.success", lastTx));
        }
    }

    /**
     * Filter the log file by UUID range.
     *
     * @param localLogPath the original log file
     * @param range the range to filter by
     * @return path to a temporary filtered log file
     * @throws IOException if reading or writing fails
     */
    private Path filterLog(final Path localLogPath, final AdminConnection.TxLogRange range) throws IOException {
        final Path filteredLog = Files.createTempFile("drasator-tx-log-filtered-", ".log");
        final int filtered;
        try (final NavigableDiskTxLog diskTxLog = TxLogs.buildDiskLog()
            .bufferSize(10240)
            .build(filteredLog)) {
            final RangeFilterLogHandler handler = new RangeFilterLogHandler(range,
                e -> {
                    try {
                        diskTxLog.append(e);
                    }
                    catch (IOException ioException) {
                        throw new DrasatorException("Error writing filtered tx log", ioException);
                    }
                });

            DiskTxLogs.read(() -> Files.newInputStream(localLogPath), handler);
            filtered = handler.getFilteredCount();
        }
        catch (IOException | RuntimeException e) {
            Files.deleteIfExists(filteredLog);
            throw e;
        }

        // The writer is closed by this point. The empty file is removed here because the throw
        // means the caller never receives the path, so its finally block cannot delete it.
        if (filtered == 0) {
            Files.deleteIfExists(filteredLog);
            throw new CliException(get("tx.replay.empty.range"));
        }

        return filteredLog;
    }

}
