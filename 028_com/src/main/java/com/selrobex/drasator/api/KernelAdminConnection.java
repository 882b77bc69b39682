/*
 * Adapts an in-process kernel to the admin connection API. Operations are forwarded to the kernel
 * inside run or call, which bind this connection's Shiro subject to the thread so the kernel's
 * permission checks see the caller; call also wraps checked exceptions in DrasatorException.
 * Manager getters return thin inner wrappers that route each method through the same binding,
 * while the static stored query and function wrappers carry the subject themselves and rebind it
 * on every iterator step. Transaction log export filters records into a temporary log. Replay
 * feeds a log through LogReplay, which holds one connection and opens, fills, commits or rolls
 * back a transaction per Started, Update, Commit and Rollback record.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.selrobex.tx.api.logging.impl.navigable.NavigableDiskTxLog;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.UUID;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.common.base.Options;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.ServerUserManager;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.admin.AbstractAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricOptions;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.JwtIssuerResponse;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.TokenManager;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.selrobex.drasator.util.report.LogRetriever;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.drasator.stark.Resource;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.shiro.subject.Subject;

/**
 * <p>An implementation of the {@link AdminConnection} interface which wraps and calls into to an in-core Drasator {@link Kernel}</p>
 */
public final class KernelAdminConnection extends AbstractAdminConnection {

    /**
     * The Kernel which we are talking to
     */
    private final Kernel mKernel;

    /**
     * The authenticated subject which is making calls
     */
    private final Subject mSubject;

    /**
     * Any extra configuration options
     */
    private final Options mConfigOptions;

    /**
     * Create a new KernelAdminConnection, minimally requiring a kernel instance
     * @param theKernel the kernel to wrap
     */
    public KernelAdminConnection(final Kernel theKernel, final Subject theSubject, final Options theOptions, final Views<AdminConnection> theViews) {
        // The views go to the base class; the kernel, subject and options below are stored as
        // given, with no copy and no null check.
        super(theViews);

        mKernel = theKernel;

        mSubject = theSubject;

        mConfigOptions = theOptions;
    }

    /**
     * Runs when the connection closes. The subject logged out here is the same one held by every
     * manager, stored query and stored function wrapper this connection handed out, so they all
     * act for it.
     */
    protected void _close() {
        // Log out the subject
        mSubject.logout();
    }

    /**
     * @return a {@link DatabaseBuilder} instance that allows creating new databases
     */
    @Override
    public DatabaseBuilder newDatabaseBuilder() {
        // Each call returns a fresh builder whose options start empty, so options set on one
        // builder never reach another.
        return new KernelDatabaseBuilder();
    }

    /**
     * @see AbstractAdminConnection#_get(String, Iterable)
     */
    @Override
    protected Metadata _get(final String theName, final Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
        // The kernel receives the requested properties as a Set. An Iterable that already is a Set
        // passes through an unchecked cast without copying; any other is copied into a new
        // HashSet, so a list that names a property twice asks for it once.
        return call(() -> mKernel.getOptions(theName, (theOptions instanceof Set ? (Set<MetaProperty<?>>) (Set<?>) theOptions : Sets.<MetaProperty<?>>newHashSet(theOptions))));
    }

    @Override
    protected <T> String _set(final String theName, final MetaProperty<T> theOption, final T theValue) throws DrasatorException {
        // Exceptions from the kernel leave through run unchanged, so the success message is
        // returned only when setOption completed.
        run(() -> mKernel.setOption(theName, theOption, theValue));
        return String.format("The option(s) for the database '%s' were successfully set.", theName);
    }

    @Override
    public Metadata getProperty(final Collection<String> thePropertyNames) throws DrasatorException {
        // Only this permission check runs with the subject bound; the configuration reads that
        // follow run outside the binding, so access rests on this check passing.
        run(() -> {
            ShiroUtils.require(ActionType.READ, CoreResourceType.DBMS_ADMIN, "set-property");
        });
        
        final DrasatorConfiguration aConfig = mKernel.getConfiguration();

        final Metadata aMeta = Metadata.create();
        // Each name is looked up in the server configuration, and a name whose value is null is
        // left out. The result can therefore hold fewer entries than names asked for, and none for
        // an empty collection. Example: asking for two names of which one is unset gives metadata
        // with one property.
        for (final String aProperty : thePropertyNames) {
            final Object aValue = aConfig.getProperty(aProperty);
            if (aValue != null) {
                // Each value found is stored under a temporary config property built from the name
                // and that same value.
                aMeta.set(MetaProperty.config(aProperty, aValue).temporary().build(), aValue);
            }
        }

        return aMeta;
    }

    @Override
    public String setProperty(final String thePropertyName, final String theNewValue) throws DrasatorException {
        // As with the other setters, the message is produced only after the kernel call returned
        // without throwing.
        run(() ->  mKernel.setConfigurationProperty(thePropertyName, theNewValue));
        return String.format("The server property '%s' was successfully set.", thePropertyName);
    }

    @Override
    public String offline(final String theName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
        // The kernel's own message is returned; the time and unit pass through unchanged.
        return call(() -> mKernel.offline(theName, theTime, theTimeUnit));
    }

    @Override
    public String online(final String theName) throws DrasatorException {
        return call(() -> mKernel.online(theName));
    }

    @Override
    public String optimize(final String theName, final Metadata theOptions) throws DrasatorException {
        run(() -> mKernel.optimize(theName, theOptions));
        return String.format("%s was successfully optimized.", theName);
    }

    @Override
    public Collection<String> list() throws DrasatorException {
        // Listing also runs with the subject bound, so the kernel applies its checks for this
        // caller here too.
        return call(mKernel::list);
    }

    @Override
    public String repair(final String theName) throws DrasatorException {
        return call(() -> mKernel.repair(theName));
    }

    @Override
    public String verify(final String theName) throws DrasatorException {
        return call(() -> mKernel.verify(theName));
    }

    @Override
    public void shutdown() throws DrasatorSecurityException {
        // Runnable cannot throw checked exceptions, so any failure during shutdown is unchecked
        // and leaves run unchanged.
        run(mKernel::shutdown);
    }

    @Override
    public String drop(final String theName) throws DrasatorException {
        // The message is built only after the drop returned, so a failing drop reaches the caller
        // as an exception, not as a message.
        run(() -> mKernel.drop(theName));
        return String.format("The database '%s' was successfully dropped.", theName);
    }

    @Override
    public void setEncryptionPassword(final String thePassword) throws DrasatorException {
        // Each encryption call below passes its arguments straight to the kernel with the subject
        // bound and returns nothing; failures arrive as the kernel's unchecked exceptions.
        run(() -> mKernel.setEncryptionPassword(thePassword));
    }

    @Override
    public void changeEncryptionPassword(final String theOldPassword, final String theNewPassword) throws DrasatorException {
        run(() -> mKernel.changeEncryptionPassword(theOldPassword, theNewPassword));
    }

    @Override
    public void removeEncryptionPassword(final String thePassword) throws DrasatorException {
        run(() -> mKernel.removeEncryptionPassword(thePassword));
    }

    @Override
    public void createNewEncryptionKey(String thePassPhrase, String keyName) throws DrasatorException {
        run(() -> mKernel.createNewEncryptionKey(thePassPhrase, keyName));

    }

    @Override
    public void disableEncryption(String thePassPhrase) throws DrasatorException {
        run(() -> mKernel.disableEncryption(thePassPhrase));
    }

    @Override
    public Collection<String> fileKeyList(String thePassPhrase) throws DrasatorException {
        return call(() -> mKernel.fileKeyList(thePassPhrase));
    }

    @Override
    public String backup(final String theDatabase, final Optional<String> theBackupUrl, final Options theOptions) throws DrasatorException {
        // The backup location is forwarded still wrapped in its Optional, so an absent location is
        // left for the kernel to handle.
        return call(() -> mKernel.backup(theDatabase, theBackupUrl, theOptions));
    }

    @Override
    public String backupAll() throws DrasatorException {
        // The three backupAll forms differ only in how the location is given: none, a string, or a
        // File.
        return call(mKernel::backupAll);
    }

    @Override
    public String backupAll(final String theLocation) throws DrasatorException {
        return call(() -> mKernel.backupAll(theLocation));
    }

    @Override
    public String backupAll(final File theLocation) throws DrasatorException {
        return call(() -> mKernel.backupAll(theLocation));
    }

    @Override
    public String restore(final File theBackup, final boolean theOverwrite, final String theName) throws DrasatorException {
        // Both restore forms return the kernel's message and hand over the overwrite flag and
        // target name as they are.
        return call(() -> mKernel.restore(theBackup, theOverwrite, theName));
    }

    @Override
    public String restore(final String theBackup, final boolean theOverwrite, final String theName) throws DrasatorException {
        return call(() -> mKernel.restore(theBackup, theOverwrite, theName));
    }

    @Override
    public Collection<String> checkpoint(final String theDatabase, final Options theOptions) throws DrasatorException {
        return call(() -> mKernel.checkpoint(theDatabase,theOptions));
    }

    /**
     * Renames through a copy under the new name, then drops the database of the old name.
     */
    @Override
    public void renameDatabase(final String theName, final String theNewName) throws DrasatorException {
        // Both steps share one binding of the subject. If the copy throws, the drop never runs and
        // the old name remains; if the drop throws, the database exists under both names.
        run(() -> {
            mKernel.copy(theName, theNewName);
            mKernel.drop(theName);
        });
    }

    /**
     * Hands the database's transaction log, as written on disk, to the consumer: the whole log, or over a range the
     * records from the Started record of its first transaction (or the first at or after its start date) to the Done
     * record of its last (or the last before its end date), written as a log of their own.
     */
    @Override
    public void transactionLog(final String theDatabase, final TxLogRange theRange, final TxLogConsumer theConsumer) throws DrasatorException, IOException {
        // The log file is looked up through call, so the kernel checks this caller before any file
        // is opened.
        final Path aLog = call(() -> mKernel.getTransactionLogFile(theDatabase));
        // With no bound of any kind the file is streamed to the consumer as it is, and no
        // temporary log is written.
        if (theRange.startTxId == null && theRange.endTxId == null && theRange.startDate == null && theRange.endDate == null) {
            try (InputStream aIn = Files.newInputStream(aLog)) {
                theConsumer.accept(aIn);
            }
            return;
        }
        // A bounded range is first written to a temporary file, so the consumer receives a
        // complete log in the same on-disk format.
        final Path aRange = Files.createTempFile("txlog", ".log");
        try {
            // This try block closes the writer before the file is reopened for reading below, so
            // the consumer reads only after writing has ended.
            try (NavigableDiskTxLog aOut = TxLogs.buildDiskLog().build(aRange)) {
                // A one-element array holds the inside-the-range flag, because the record lambda
                // cannot assign a captured local. It starts true when neither a start id nor a
                // start date is given, so the range then begins at the log's first record.
                final boolean[] aIn = { theRange.startTxId == null && theRange.startDate == null };
                DiskTxLogs.read(aLog, theRecord -> {
                    final UUID aId = theRecord.getUUID().orNull();
                    final boolean aTimed = theRecord.hasValidTimestamp();
                    // The flag turns on at a Started record whose id equals the start id, or whose
                    // valid timestamp is at or after the start date. Nothing here turns it off, so
                    // once inside, later Started records change nothing.
                    aIn[0] |= theRecord.getType() == TxLogRecord.RecordType.Started && (aId != null && aId.equals(theRange.startTxId)
                              || theRange.startDate != null && aTimed && theRecord.getLogTimestamp() >= theRange.startDate.toEpochMilli());
                    // A record with a valid timestamp after the end date turns the flag off before
                    // it could be appended; records without a valid timestamp leave the flag as it
                    // was. Example: with an end date of 1000 ms, a record stamped 1200 is not
                    // written and leaves the flag off.
                    aIn[0] &= theRange.endDate == null || !aTimed || theRecord.getLogTimestamp() <= theRange.endDate.toEpochMilli();
                    if (aIn[0]) {
                        try {
                            // append throws IOException, which the handler lambda cannot declare,
                            // so it is rethrown wrapped in UncheckedIOException.
                            aOut.append(theRecord);
                        }
                        catch (IOException e) {
                            throw new java.io.UncheckedIOException(e);
                        }
                        // The end check comes after appending, so the Done record of the end
                        // transaction is part of the range. Example: with start id A and end id B,
                        // the records Started B, Commit B, Done B, Started C give the first three
                        // written and the fourth skipped.
                        aIn[0] = !(theRecord.getType() == TxLogRecord.RecordType.Done && aId != null && aId.equals(theRange.endTxId));
                    }
                });
            }
            try (InputStream aIn = Files.newInputStream(aRange)) {
                theConsumer.accept(aIn);
            }
        }
        finally {
            // The temporary file is removed whether writing, reading or the consumer failed.
            Files.deleteIfExists(aRange);
        }
    }

    /**
     * Applies the transactions of the log (those committed in it) to the database, each in a transaction of its own;
     * if {@code theValidate}, first checks that the log holds the database's last committed transaction, from its
     * Started to its Done record, as the CLI's dry run does.
     */
    @Override
    public String replayTransactionLog(final String theDatabase, final Path theLogFile, final boolean theValidate) throws DrasatorException {
        // Validation, reading and replay all run inside one call, so the subject stays bound
        // throughout and an IOException from reading the log reaches the caller wrapped in
        // DrasatorException.
        return call(() -> {
            if (theValidate) {
                // Validation reads the whole log once before replay starts, so a log that fails it
                // changes nothing in the database.
                validate(theDatabase, theLogFile);
            }
            final LogReplay aReplay = new LogReplay(theDatabase);
            try {
                DiskTxLogs.read(theLogFile, aReplay);
            }
            finally {
                // Closing in finally rolls back a transaction left open when the log ends or
                // reading fails, and releases the connection.
                aReplay.close();
            }
            // The count comes from the handler after it has closed and reflects the Commit records
            // read.
            return String.format("%d transaction(s) of the log were replayed into %s.", aReplay.mCommitted, theDatabase);
        });
    }

    /**
     * Gathers the ids of Started records and of Done records into two sets, then checks the
     * database's last committed transaction against both. A Done record counts only when its
     * Started record came earlier in the log. Example: a log with Done X before Started X fails
     * with no end record for X, and a log with only Done X fails with no start record.
     */
    private void validate(final String theDatabase, final Path theLogFile) throws IOException {
        final UUID aLastTx = get(theDatabase, IndexOptions.LAST_COMMITTED_TX);
        final Set<UUID> aStarted = new HashSet<>();
        final Set<UUID> aDone = new HashSet<>();
        DiskTxLogs.read(theLogFile, theRecord -> {
            if (theRecord.getType() == TxLogRecord.RecordType.Started) {
                // orNull maps a record without an id to null, which is stored in the set like any
                // other id.
                aStarted.add(theRecord.getUUID().orNull());
            }
            else if (theRecord.getType() == TxLogRecord.RecordType.Done && aStarted.contains(theRecord.getUUID().orNull())) {
                aDone.add(theRecord.getUUID().orNull());
            }
        });
        if (!aStarted.contains(aLastTx)) {
            throw new DrasatorException(String.format("Transaction %s has no start record.", aLastTx));
        }
        if (!aDone.contains(aLastTx)) {
            throw new DrasatorException(String.format("Transaction %s has no end record.", aLastTx));
        }
    }

    /**
     * Replays the records of a transaction log over one connection (closing a kernel connection logs its subject out):
     * a transaction from each Started record, its changes from the Update records, committed on the Commit record and
     * rolled back on a Rollback.
     */
    private final class LogReplay implements LogHandler {
        private final String mDatabase;

        /**
         * Null until the first Started record, then one connection serves every transaction of the
         * replay; it stays null for a log without a Started record.
         */
        private DatabaseConnection mConn;

        /**
         * Raised once per Commit record and read by the outer method after replay.
         */
        private int mCommitted = 0;

        LogReplay(final String theDatabase) {
            mDatabase = theDatabase;
        }

        @Override
        public void handleRecord(final TxLogRecord theRecord) {
            switch (theRecord.getType()) {
                case Started:
                    // A Started record that arrives while a transaction is still open rolls that
                    // one back first, so a logged transaction left unfinished leaves no changes.
                    abort();
                    if (mConn == null) {
                        mConn = mKernel.getConnection(mDatabase, Kernel.NO_TX, false, true);
                    }
                    // Each Started record opens its own transaction, so each logged transaction is
                    // committed separately.
                    mConn.begin();
                    break;
                case Update:
                    // An Update is applied only inside an active transaction and only when its
                    // payload is a Change; anything else, such as an Update before any Started
                    // record, is skipped.
                    if (mConn != null && mConn.isTransactionActive() && theRecord.getData().isPresent() && theRecord.getData().get().getData() instanceof Change) {
                        final Change<?, ?> aChange = (Change<?, ?>) theRecord.getData().get().getData();
                        // Only changes that carry statements are replayed; other change payloads
                        // are ignored.
                        if (aChange.getChange() instanceof StatementSource) {
                            if (aChange.getChangeType() == IndexChange.Add) {
                                mConn.add((StatementSource) aChange.getChange());
                            }
                            else {
                                // a removal, or the statements a clear removed
                                mConn.remove((StatementSource) aChange.getChange());
                            }
                        }
                    }
                    break;
                case Commit:
                    // Commit is applied only when a transaction is open, while the count rises for
                    // every Commit record.
                    if (mConn != null && mConn.isTransactionActive()) {
                        mConn.commit();
                    }
                    mCommitted++;
                    break;
                case Rollback:
                    // A Rollback discards the open transaction; with none open it does nothing.
                    abort();
                    break;
                default:
                    // Other record types, Done among them, need no action during replay.
                    break;
            }
        }

        /**
         * Rolls back the transaction in progress, if any.
         */
        void abort() {
            // Does nothing when no connection exists yet or no transaction is open, so it can
            // follow a Commit or another abort without effect.
            if (mConn != null && mConn.isTransactionActive()) {
                mConn.rollback();
            }
        }

        /**
         * Rolls back the transaction in progress, if any, and closes the connection.
         */
        void close() {
            try {
                abort();
            }
            finally {
                if (mConn != null) {
                    // The finally closes the connection even when the rollback throws.
                    mConn.close();
                }
            }
        }
    }

    @Override
    public UserManager getUserManager() {
        // Each getter builds a new wrapper over the kernel's manager. The wrappers are inner
        // classes, so their run and call are this connection's and bind its subject.
        return new KernelUserManager(mKernel.getUserManager());
    }

    @Override
    public RoleManager getRoleManager() {
        return new KernelRoleManager(mKernel.getRoleManager());
    }

    @Override
    public PermissionManager getPermissionManager() {
        return new KernelPermissionManager(mKernel.getPermissionManager());
    }

    @Override
    public QueryManager getQueryManager() {
        return new KernelQueryManager(mKernel.getQueryManager());
    }

    @Override
    public ProcessManager getProcessManager() {
        return new EmbeddedProcessManager(mKernel.getProcessManager());
    }

    public TokenManager getTokenManager() {
        // Wraps the kernel's API token manager the same way as the other manager getters.
        return new KernelTokenManager(mKernel.getApiTokenManager());
    }

    @Override
    public Map<String, Object> currentStatus(final Options theOptions) throws DrasatorException {
        // Whether per-database status is included comes from the DATABASES metric option, which is
        // read outside the subject binding.
        final boolean aIncludeDbStatus = theOptions.get(MetricOptions.DATABASES);
        return call(() -> mKernel.currentStatus(aIncludeDbStatus));
    }

    @Override
    public File generateDiagnosticReport(final DiagnosticsReport theDiagnosticsReport) {
        // This method declares no exceptions, and call can still throw DrasatorException because
        // that type is unchecked.
        return call(() -> mKernel.generateDiagnosticsReport(theDiagnosticsReport));
    }

    @Override
    public String copy(final String theSourceName, final String theNewName) throws DrasatorException {
        // The message is returned only after the kernel's copy returned without throwing.
        run(() -> mKernel.copy(theSourceName, theNewName));
        return String.format("The database '%s' was successfully copied to '%s'.", theSourceName, theNewName);
    }

    /**
     * The principal of this connection's subject.
     */
    @Override
    public String whoami() throws DrasatorException {
        final Object aPrincipal = mSubject.getPrincipal();
        // Never reaches the kernel; a subject with no principal yields null rather than an
        // exception.
        return aPrincipal == null ? null : aPrincipal.toString();
    }

    /**
     * Collects the logs of this server's home into a zip archive, moved to the options' output file where one is
     * given.
     */
    @Override
    public Path getLogs(final Options theOptions) throws DrasatorException {
        return call(() -> {
            // The zip is built from this server's home directory with the given options; any
            // IOException on the way reaches the caller wrapped by call.
            final Path aZip = new LogRetriever(mKernel.getHome().toPath(), theOptions).createZip();
            final String aOutput = theOptions.get(LogRetriever.Options.OUTPUT_FILE);
            // With an output file set, the zip is moved there, replacing any existing file of that
            // name, and the moved path is returned; without one, the zip's original path is
            // returned.
            return aOutput == null ? aZip : java.nio.file.Files.move(aZip, java.nio.file.Paths.get(aOutput), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        });
    }

    @Override
    public StoredQueries getStoredQueries() {
        // The stored query and function wrappers are static and receive the subject as an
        // argument, so they bind the same subject without holding this connection.
        return new KernelStoredQueries(mSubject, mKernel.getStoredQueries());
    }

    @Override
    public StoredFunctions getStoredFunctions() {
        return new KernelStoredFunctions(mSubject, mKernel.getStoredFunctions());
    }

    /**
     * The public instance forms of run and call bind this connection's subject; the private static
     * forms take the subject as an argument so the static wrapper classes can use them.
     */
    public void run(final Runnable theAction) {
        run(mSubject, theAction);
    }

    private static void run(final Subject theSubject, final Runnable theAction) {
        // associateWith returns a Runnable that binds the subject around the action and restores
        // the thread's previous state afterwards; an unchecked exception from the action passes
        // out unchanged.
        theSubject.associateWith(theAction).run();
    }

    public <T> T call(final java.util.concurrent.Callable<T> theAction) {
        return call(mSubject, theAction);
    }

    /**
     * Runs the action with the subject bound to the executing thread through Shiro's
     * associateWith, so permission checks in the kernel see this caller. A DrasatorException is
     * rethrown as is, so it never arrives nested inside another DrasatorException. Other unchecked
     * exceptions are also rethrown unchanged. Only checked exceptions are wrapped in a new
     * DrasatorException. Since this method declares no checked exceptions yet may rethrow
     * DrasatorException, that type must be unchecked.
     */
    private static <T> T call(final Subject theSubject, final java.util.concurrent.Callable<T> theAction) {
        try {
            return theSubject.associateWith(theAction).call();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            // Checked exceptions, such as an IOException from reading a log, end up here as the
            // cause of a new DrasatorException.
            throw new DrasatorException(e);
        }
    }

    /**
     * Forwards each stored query operation to the kernel's store with the held subject bound,
     * reads through call and changes through run.
     */
    private static class KernelStoredQueries implements StoredQueries {
        private final Subject mSubject;
        private final StoredQueries mStoredQueries;

        public KernelStoredQueries(final Subject theSubject, StoredQueries theStoredQueries) {
            mSubject = theSubject;
            mStoredQueries = theStoredQueries;
        }

        @Override
        public void add(final StoredQuery theQuery) throws DrasatorException {
            run(mSubject, () -> mStoredQueries.add(theQuery));
        }

        @Override
        public void update(final StoredQuery theQuery) throws DrasatorException {
            run(mSubject, () -> mStoredQueries.update(theQuery));
        }

        @Override
        public void clear() throws DrasatorException {
            run(mSubject, mStoredQueries::clear);
        }

        @Override
        public StoredQuery get(final String theName) throws DrasatorException {
            return call(mSubject, () -> mStoredQueries.get(theName));
        }

        @Override
        public Iterator<StoredQuery> iterator() {
            // The iterator is obtained with the subject bound, and each hasNext and next binds it
            // again, since iteration happens after this method returns. remove is not overridden,
            // so Iterator's default throws UnsupportedOperationException.
            final Iterator<StoredQuery> aIter = call(mSubject, mStoredQueries::iterator);
            return new Iterator<StoredQuery>() {
                @Override
                public boolean hasNext() {
                    return call(mSubject, aIter::hasNext);
                }

                @Override
                public StoredQuery next() {
                    return call(mSubject, aIter::next);
                }
            };
        }

        @Override
        public void remove(final String theName) throws DrasatorException {
            run(mSubject, () -> mStoredQueries.remove(theName));
        }

        @Override
        public void rename(String oldName, String newName) throws DrasatorException {
            run(mSubject, () -> mStoredQueries.rename(oldName, newName));
        }
    }

    /**
     * Mirrors the stored query wrapper for stored functions, with load in place of update and
     * rename.
     */
    private static class KernelStoredFunctions implements StoredFunctions {
        private final Subject mSubject;
        private final StoredFunctions mStoredFunctions;

        public KernelStoredFunctions(final Subject theSubject, StoredFunctions theStoredFunctions) {
            mSubject = theSubject;
            mStoredFunctions = theStoredFunctions;
        }

        @Override
        public void add(final StoredFunction theFunction) throws DrasatorException {
            run(mSubject, () -> mStoredFunctions.add(theFunction));

        }

        @Override
        public void load(String theFunctions) throws DrasatorException {
            run(mSubject, () -> mStoredFunctions.load(theFunctions));
        }

        @Override
        public void clear() throws DrasatorException {
            run(mSubject, mStoredFunctions::clear);
        }

        @Override
        public StoredFunction get(final String theName) throws DrasatorException {
            return call(mSubject, () -> mStoredFunctions.get(theName));
        }

        @Override
        public Iterator<StoredFunction> iterator() {
            // As with stored queries, each step of iteration rebinds the subject, and removal
            // through the iterator is unsupported.
            final Iterator<StoredFunction> aIter = call(mSubject, mStoredFunctions::iterator);
            return new Iterator<StoredFunction>() {
                @Override
                public boolean hasNext() {
                    return call(mSubject, aIter::hasNext);
                }

                @Override
                public StoredFunction next() {
                    return call(mSubject, aIter::next);
                }
            };
        }

        @Override
        public void remove(final String theName) throws DrasatorException {
            run(mSubject, () -> mStoredFunctions.remove(theName));
        }
    }

    private class KernelUserManager implements UserManager {

        private final UserManager mUserManager;

        public KernelUserManager(final UserManager theUserManager) {
            mUserManager = theUserManager;
        }

        @Override
        public void addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword) throws DrasatorSecurityException {
            // The new password is checked against the kernel's password policy first; this check
            // runs before and outside the subject binding, ahead of the user manager call.
            mKernel.getPasswordPolicyEnforcer().verifyPassword(thePassword);
            run(() -> mUserManager.addUser(theUsername, theSuperuser, thePassword));
        }

        @Override
        public void deleteUser(final String theUsername) throws DrasatorSecurityException {
            run(() -> mUserManager.deleteUser(theUsername));
        }

        @Override
        public Collection<String> getAllUsers() throws DrasatorSecurityException {
            return call(mUserManager::getAllUsers);
        }

        @Override
        public void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorSecurityException, IllegalArgumentException {
            // Same order as addUser: the policy check first, then the change with the subject
            // bound.
            mKernel.getPasswordPolicyEnforcer().verifyPassword(theNewPassword);
            run(() -> mUserManager.changePassword(theUsername, theNewPassword));
        }

        @Override
        public Collection<String> getUserRoles(final String theUsername) throws DrasatorSecurityException {
            return call(() -> mUserManager.getUserRoles(theUsername));
        }

        @Override
        public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorSecurityException {
            run(() -> mUserManager.setUserRoles(theUserName, theRoles));
        }

        @Override
        public void addUserRole(final String theUserName, final String theRole) throws DrasatorSecurityException {
            run(() -> mUserManager.addUserRole(theUserName, theRole));
        }

        @Override
        public void deleteUserRole(final String theUserName, final String theRole) throws DrasatorSecurityException {
            run(() -> mUserManager.deleteUserRole(theUserName, theRole));
        }

        @Override
        public boolean isSuperUser(final String theUsername) throws DrasatorSecurityException {
            return call(() -> mUserManager.isSuperUser(theUsername));
        }

        @Override
        public boolean isUserEnabled(final String theUsername) throws DrasatorSecurityException {
            return call(() -> mUserManager.isUserEnabled(theUsername));
        }

        @Override
        public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException {
            run(() -> mUserManager.setUserEnabled(theUsername, theEnabled));
        }

    }

    /**
     * Forwards role operations with the subject bound; the force flag of deleteRole is passed
     * through unchanged.
     */
    private class KernelRoleManager implements RoleManager {

        private final RoleManager mRoleManager;

        public KernelRoleManager(final RoleManager theRoleManager) {
            mRoleManager = theRoleManager;
        }

        @Override
        public void addRole(final String theRole) throws DrasatorSecurityException {
            run(() -> mRoleManager.addRole(theRole));
        }

        @Override
        public void deleteRole(final String theRole, boolean isForce) throws DrasatorSecurityException {
            run(() -> mRoleManager.deleteRole(theRole, isForce));
        }

        @Override
        public Collection<String> getAllRoles() throws DrasatorSecurityException {
            return call(mRoleManager::getAllRoles);
        }

        @Override
        public Collection<String> getUsersWithRole(final String theRole) throws DrasatorSecurityException {
            return call(() -> mRoleManager.getUsersWithRole(theRole));
        }
    }

    /**
     * Reads go through call and return the kernel's collections as they are; changes go through
     * run.
     */
    private class KernelPermissionManager implements PermissionManager {

        private final PermissionManager mPermissionManager;

        public KernelPermissionManager(final PermissionManager thePermissionManager) {
            mPermissionManager = thePermissionManager;
        }

        @Override
        public void addRolePerm(final Permission thePermission) throws DrasatorSecurityException {
            run(() -> mPermissionManager.addRolePerm(thePermission));
        }

        @Override
        public void deleteRolePerm(final Permission thePermission) throws DrasatorSecurityException {
            run(() -> mPermissionManager.deleteRolePerm(thePermission));
        }

        @Override
        public void addUserPerm(final Permission thePermission) throws DrasatorSecurityException {
            run(() -> mPermissionManager.addUserPerm(thePermission));
        }

        @Override
        public void deleteUserPerm(final Permission thePermission) throws DrasatorSecurityException {
            run(() -> mPermissionManager.deleteUserPerm(thePermission));
        }

        @Override
        public Collection<Permission> getUserPerms(final String theUsername) throws DrasatorSecurityException {
            return call(() -> mPermissionManager.getUserPerms(theUsername));
        }

        @Override
        public Collection<Permission> getEffectiveUserPerms(final String theUsername) throws DrasatorSecurityException {
            return call(() -> mPermissionManager.getEffectiveUserPerms(theUsername));
        }

        @Override
        public Collection<Permission> getRolePerms(final String theRole) throws DrasatorSecurityException {
            return call(() -> mPermissionManager.getRolePerms(theRole));
        }
    }

    /**
     * Query listing and lookup go through call, and killing a query goes through run, all with the
     * subject bound.
     */
    private class KernelQueryManager implements QueryManager {

        private final QueryManager mQueryManager;

        public KernelQueryManager(final QueryManager theQueryManager) {
            mQueryManager = theQueryManager;
        }

        @Override
        public Collection<QueryInfo> getAllQueries() throws DrasatorException {
            return call(mQueryManager::getAllQueries);
        }

        @Override
        public QueryInfo getQuery(final String theID) throws DrasatorException {
            return call(() -> mQueryManager.getQuery(theID));
        }

        @Override
        public void killQuery(final String theID) throws DrasatorException {
            run(() -> mQueryManager.killQuery(theID));
        }
    }

    private class EmbeddedProcessManager implements ProcessManager {

        private final KernelProcessManager mProcessManager;

        public EmbeddedProcessManager(KernelProcessManager pm) {
            mProcessManager = pm;
        }

        @Nonnull
        @Override
        public Collection<ProcessInfo> getAllProcesses(final Options theOptions) throws DrasatorException {
          return call(() -> mProcessManager.getAllProcesses(theOptions));
        }

        @Override
        public void filterProcesses(Predicate<ProcessInfo> filter, Consumer<ProcessInfo> sink) {
            // The action is written as a Callable returning null so it goes through call, where a
            // checked exception is wrapped in DrasatorException; a Runnable lambda could not throw
            // one.
            call(() -> {
                mProcessManager.filterProcesses(filter, sink);
                return null;
            });
        }

        @Override
        @Nonnull
        public ProcessInfo getProcess(final String theID) throws DrasatorException {
            return call(() -> mProcessManager.getProcess(theID));
        }

        @Override
        public void cancelProcess(final String theID) throws DrasatorException {
            run(()-> mProcessManager.cancelProcess(theID));
        }
    }

    private class KernelTokenManager implements TokenManager {

        private final ApiTokenManager mTokenManager;

        public KernelTokenManager(final ApiTokenManager theTokenManager) {
            mTokenManager = theTokenManager;
        }

        @Override
        public String createNewToken() {
            // The token is issued for the string form of this connection subject's principal, so
            // it belongs to the caller, not to a named user.
            return call(() -> mTokenManager.createNewToken(mSubject.getPrincipal().toString()));
        }

        @Override
        public List<JwtIssuerResponse> getIssuers() {
            return call(() -> mTokenManager.getIssuers());
        }
    }

    private class KernelDatabaseBuilder implements DatabaseBuilder {

        /**
         * Starts as standard output; if reporter sets it to null, create still falls back to
         * standard output.
         */
        private PrintStream mReporter = System.out;

        /**
         * Collects every option set on this builder; create does not clear it, so a second create
         * reuses the same options.
         */
        private final Metadata mOptions = Metadata.create();

        @Override
        public DatabaseBuilder reporter(final PrintStream theStream) {
            mReporter = theStream;
            return this;
        }

        @Override
        public <V> DatabaseBuilder set(final com.selrobex.drasator.metadata.ConfigProperty<V> theOption, final V theValue) {
            mOptions.set(theOption, theValue);
            return this;
        }

        @Override
        public DatabaseBuilder setAll(final Metadata theMeta) {
            mOptions.setAll(theMeta);
            return this;
        }

        @Override
        public DatabaseBuilder copyServerSide() {
            // Changes nothing here and returns the builder as it is.
            return this;
        }

        @Override
        public final ConnectionConfiguration create(final Path... theFiles) throws DrasatorException {
            // The context function given to the full form maps every file to null.
            return create(thePath -> null, theFiles);
        }

        @Override
        public ConnectionConfiguration create(final Function<Path, Resource> theContexts, final Path... theFiles) throws DrasatorException {
            // A null array is rejected before anything reaches the kernel.
            Preconditions.checkNotNull(theFiles, "Cannot provide a null list of files");

            final String aName = mOptions.get(DatabaseOptions.NAME);

            // The kernel receives the builder's live options object, the files and the context
            // function; the false flag is passed as it is.
            final String aResult = call(() -> mKernel.createDatabase(mOptions, false, theContexts, theFiles));

            final PrintStream aReporter = mReporter != null ? mReporter : System.out;

            aReporter.println(aResult);
            // The returned configuration names the database read before creation, uses the
            // embedded server scheme, and takes its credentials from this connection's options
            // rather than from its subject.
            return ConnectionConfiguration
                    .to(aName)
                    .server("embed://")
                    .credentials(mConfigOptions.get(ConnectionConfiguration.USERNAME),
                                 mConfigOptions.get(ConnectionConfiguration.PASSWORD));
        }
    }
}
