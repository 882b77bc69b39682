/*
 * Implements the log print admin command: it reads one or more access or audit log files as JSON,
 * text protobuf or binary protobuf, keeps the events that pass every --filter expression, and
 * prints the chosen fields as a table, as delimited text or as JSON. call() builds the field list
 * first, then the outputter whose columns follow that list, then the filter predicate, and only
 * then opens the files. With several files the per-file event streams are merged by timestamp and
 * each row carries its source file. With -n, matched rows wait in a bounded queue until
 * streamEof() hands them to the outputter; with --tail that same method is the callback given to
 * the tailing stream.
 */
package com.selrobex.drasator.logging.cli;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.output.csv.CsvExportOptions;
import com.brsanthu.dataexporter.output.csv.CsvExporter;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.common.dataexporter.LogJsonOuput;
import com.selrobex.common.dataexporter.LogOutputter;
import com.selrobex.common.dataexporter.TableExporter;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.dataexporter.WordWrapStringColumn;
import com.selrobex.common.io.TailInputStream;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventLogging;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.selrobex.drasator.logging.JsonLogReader;
import com.selrobex.drasator.logging.LogReader;
import com.selrobex.drasator.logging.protobuf.ProtobufLogReader;
import com.selrobex.drasator.logging.protobuf.ProtobufTextLogReader;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>A command for printing the access and audit logs, possibly with filtering and field selection.</p>
 */
@Command(
        name = "print",
        description = "Prints the contents of an access or audit log. A log is a sequence of events " +
                      "where each event has a type, timestamp, user, ip, flags, and an optional value.",
        examples = {
                "* Print all the events in the log file",
                "    $ drasator-admin log print access.log",
                "",
                "* Print all the events but show only the specified fields",
                "    $ drasator-admin log print --field time user database query -- access.log",
                "",
                "* Print only query events for the databases matching the regular expression that occurred in " +
                "a specific time interval",
                "    $ drasator-admin log print --filter event=query database~customer.* time>=2014-01-06 time<=2014-01-07 -- audit.log"
        }
)
public final class LogPrint implements DrasatorCommand<Void> {

    // Required by the parser; its size decides whether the FILE column is shown by default,
    // whether streams are merged, and whether --tail is allowed.
    @Arguments(required = true,
               description = "The log file(s) to print",
               title = "log file")
    public List<File> mFiles = Lists.newArrayList();

    @Option(name = "--text",
            description =
                    "Used to indicate that the log file is in text protobuf format. By default logs are expected to be in " +
                    "JSON format.",
            title = "text",
            arity = 0)
    public boolean mText = false;

    @Option(name = "--binary",
            description =
                    "Used to indicate that the log file is in binary protobuf format. By default logs are expected to be in " +
                    "JSON format.",
            title = "binary",
            arity = 0)
    public boolean mBinary = false;

    @Option(name = "--json-input",
            description = "Deprecated. Logs are expected to be in JSON format by default.",
            title = "json input",
            arity = 0,
            hidden = true)
    public boolean mJsonInput = false;

    @Option(name = "--json",
            description = "Display results in JSON.",
            title = "json",
            arity = 0)
    public boolean mJson = false;

    // Left null when the option is absent, which createFields() treats as "use the default field
    // set"; names are matched case-insensitively.
    @Option(name = {"-f", "--field"},
            description = "Fields to include in the output. Allowed values are: {Time, Event, Database, User, IP, Value, " +
                          "Query, Flags}",
            title = "field",
            arity = Integer.MAX_VALUE)
    public List<String> mFieldNames;

    @Option(name = "--filter",
            description = "Filter expressions to hide certain events. A filter expression is in the form 'field op value' " +
                          "where field is one of the fields defined in --field option, op is one of '=', '<', '<=', '>', " +
                          "'>=', or '~', and value should be a valid value for the field. For example,filter expression for " +
                          "time field should use xsd:date or xsd:dateTime values. The op '~' represents regular expression " +
                          "matching where value should be a valid Java regular expression and should match the entire value of " +
                          "the given field. Valid values for event field are: { AddRole, AddUser, AddUserRole, Authentication, " +
                          "Backup, ChangePassword, ChangeUserEnabled, ConnectionClose, ConnectionOpen, Copy, CreateDatabase, " +
                          "DataAdd, DataRemove, DataRemoveAll, DataRemoveContext, DeleteRole, DeleteUser, DeleteUserRole, " +
                          "DropDatabase, GetEffectiveUserPermissions, GetEnabledStatus, GetOption, GetRolePermissions, " +
                          "GetSuperStatus, GetUserPermissions, GetUserRoles, GetUsersWithRole, ListRoles, ListUsers, Migrate, " +
                          "Offline, Online, Optimize, Query, QueryEnd, Repair, Restore, RolePermissionGrant, RolePermissionRevoke, " +
                          "SetEnabledStatus, SetOption, SetSuperStatus, SetUserRoles, Shutdown, Startup, StoredQueryAdded, " +
                          "StoredQueryRemoved, StoredQueryUpdated, TxBegin, TxCommit, TxRollback, UserPermissionGrant, " +
                          "UserPermissionRevoke, WildcardPermissionRevoke }",
            title = "filter",
            arity = Integer.MAX_VALUE)
    public List<String> mFilters = Lists.newArrayList();

    // Null selects the tabular TableExporter; any value switches to CSV output with this string as
    // separator.
    @Option(name = {"-d", "--delimeter"},
            description = "Delimiter to use for separating fields in the output. By default the output is printed in a " +
                          "tabular format but this option can be used to output in CSV or TSV format.",
            title = "delimeter")
    public String mDelimeter = null;

    @Option(name = "--tail",
            description = "Wait for new events to be logged and print them as they are logged.",
            title = "tail",
            arity = 0)
    public boolean mTail = false;

    // Any negative value prints every matched row; zero or more keeps only that many of the last
    // matched rows.
    @Option(name = {"-n", "--lines"},
            description = "The number of lines to output from the bottom of the file.  -1 is the default and means every line.",
            title = "lines")
    public int mLines = -1;

    // Non-null only while -n is buffering; streamEof() sets it back to null, after which call()
    // sends rows straight to the exporter.
    private Queue<Object[]> mBacklogRows = null;

    // Created in call() before any reading, because streamEof() may be invoked from the tailing
    // stream and needs it.
    private LogOutputter mExporter;

    @Inject
    public LogPrint() {
    }

    @Override
    public Void call() throws Exception {
        // Fields must be known first, since the exporter's columns and the row array size both
        // come from this array.
        final KernelEventLogging.Field[] aFields = createFields();

        mExporter = createExporter(aFields);

        // Parsing filters before opening files means a malformed expression fails before any input
        // is read.
        final Predicate<KernelEvent<?>> aFilter = parseFilters();

        if (mTail) {
            // Tailing follows a single growing file, so merging several streams by timestamp is
            // not supported here.
            if (mFiles.size() > 1) {
                throw new CliException("Option --tail cannot be used with multipel files");
            }

            mExporter.setPrefetchLimit(0);
        }

        // With -n N, an evicting queue of capacity N keeps only the last N rows seen before end of file.
        if (mLines >= 0) {
            // For example, -n 2 with five matched rows leaves rows 4 and 5 in the queue; -n 0
            // keeps none, so nothing is printed.
            mBacklogRows = EvictingQueue.create(mLines);
        }

        // One array is refilled for every event, so its contents are overwritten on each pass.
        final Object[] aRow = new Object[aFields.length];

        try (CloseableIterator<Pair<File, KernelEvent>> aEvents = readEvents()) {
            while (aEvents.hasNext()) {
                final Pair<File, KernelEvent> aPair = aEvents.next();
                final KernelEvent aEvent = aPair.second;
                // Events rejected by the combined filter produce no row and never enter the
                // backlog.
                if (! aFilter.test(aEvent)) {
                    continue;
                }

                for (int i = 0; i < aFields.length; i++) {
                    aRow[i] = getFormattedField(aPair, aFields[i]);
                }

                if (mBacklogRows != null) {
                    // the row buffer is reused, so queued rows need their own copy
                    mBacklogRows.add(aRow.clone());
                }
                else {
                    mExporter.addRow(aRow);
                }
            }

            // The backlog must be flushed before output(), otherwise rows buffered for -n would
            // never reach the exporter.
            streamEof();
            mExporter.output();
        }

        return null;
    }

    // Moves every buffered row into the exporter in arrival order and clears the queue, so a
    // second call adds nothing and later rows bypass buffering.
    private Boolean streamEof() {
        if (mBacklogRows != null) {
            mBacklogRows.forEach(r -> mExporter.addRow(r));
            mBacklogRows = null;
        }
        return false;
    }

    private KernelEventLogging.Field[] createFields() {
        final KernelEventLogging.Field[] aFields;
        // Default set is every field except QUERY, in enum declaration order; FILE is also dropped
        // when only one file is read, since it would repeat the same path on each row.
        if (mFieldNames == null) {
            EnumSet<KernelEventLogging.Field> aFieldsToExclude = EnumSet.of(KernelEventLogging.Field.QUERY);
            // if only one file given in the input exclude file column
            if (mFiles.size() == 1) {
                aFieldsToExclude.add(KernelEventLogging.Field.FILE);
            }

            aFields = EnumSet.complementOf(aFieldsToExclude).toArray(new KernelEventLogging.Field[0]);
        }
        else {
            aFields = new KernelEventLogging.Field[mFieldNames.size()];
            for (int i = 0; i < aFields.length; i++) {
                // Names are upper-cased for lookup, so "user" and "User" both resolve to the USER
                // field.
                aFields[i] = KernelEventLogging.getField(mFieldNames.get(i).toUpperCase());
            }
        }
        return aFields;
    }

    private LogOutputter createExporter(KernelEventLogging.Field[] theFields) {
        if (mJson) {
            // JSON output uses the enum names, such as "TIME" and "USER", as keys in the same
            // order as the fields.
            List<String> fieldName = Arrays.stream(theFields).map(f -> f.name()).collect(Collectors.toList());
            return new LogJsonOuput(System.out, fieldName);
        }

        DataExporter exporter = mDelimeter == null
                                ? new TableExporter(System.out)
                                : new CsvExporter(createExportOptions());

        return new TextTabularOutput(
                exporter,
                Iterables.transform(Arrays.asList(theFields), theField -> {
                    // Header text comes from the enum name with only the first letter upper case,
                    // for example DATABASE becomes "Database" and IP becomes "Ip".
                    Column column = new WordWrapStringColumn(StringUtils.capitalize(theField.name().toLowerCase()));
                    column.setWidth(getFieldWidth(theField));
                    return column;
                }));
    }


    private CsvExportOptions createExportOptions() {
        CsvExportOptions aOptions = new CsvExportOptions();
        aOptions.setDelimiter(mDelimeter);
        // Absent values print as empty cells rather than any placeholder text.
        aOptions.setNullString("");

        return aOptions;
    }

    private CloseableIterator<Pair<File, KernelEvent>> readEvents() {
        // The two format flags are exclusive; with neither set, JSON is the default reader.
        if (mBinary && mText) {
            throw new CliException("Only one of --text or --binary arguments should be provided");
        }

        final LogReader reader = mBinary
                                 ? new ProtobufLogReader()
                                 : mText
                                   ? new ProtobufTextLogReader()
                                   : new JsonLogReader();

        // A single file needs no merge and keeps its own event order.
        if (mFiles.size() == 1) {
            return readEvents(reader, mFiles.get(0));
        }

        // Copying into a list opens every file exactly once, so the iterators merged below are the
        // same objects that the close action later closes.
        final Iterable<CloseableIterator<Pair<File, KernelEvent>>> aEvents = Lists.newArrayList(Iterables.transform(
                mFiles,
                theFile -> readEvents(reader, theFile)));

        // Guava's mergeSorted interleaves the inputs by timestamp and expects each file's events
        // already in timestamp order; closing the result closes every per-file iterator.
        return CloseableIterator.toCloseable(
                Iterators.mergeSorted(aEvents, Comparator.comparingLong((Pair<File, KernelEvent> p) -> p.second.getTimestamp())), 
                () -> AutoCloser.close(aEvents));

    }

    private CloseableIterator<Pair<File, KernelEvent>> readEvents(LogReader theReader, File theFile) {
        try {
            // Each event is paired with its source file so the FILE column can be filled when
            // formatting the row.
            return CloseableIterator.transform(
                    theReader.read(createInputStream(theFile.toPath())),
                    theEvent -> Pair.create(theFile, theEvent));
        }
        catch (IOException e) {
            // The checked IOException is rethrown unchecked so the method can be used inside the
            // lambda in readEvents().
            throw new DrasatorException(e);
        }
    }

    private InputStream createInputStream(final Path theFile) throws IOException {
        InputStream aStream = Files.newInputStream(theFile);

        // Compression is detected only by the ".gz" suffix, not by the file contents.
        if (theFile.toString().endsWith(".gz")) {
            try {
                // The GZIP constructor reads the header, so a non-gzip file fails here; the raw
                // stream is closed before rethrowing so the file handle is released.
                aStream = new GZIPInputStream(aStream);
            }
            catch (IOException e) {
                aStream.close();
                throw e;
            }
        }

        aStream = new BufferedInputStream(aStream);

        if (mTail) {
            // The tailing wrapper waits 500 ms between polls and is given streamEof, so buffered
            // -n rows can be flushed when the current end of the file is reached.
            aStream = new TailInputStream(aStream, 500L, TimeUnit.MILLISECONDS, this::streamEof);
        }

        return aStream;
    }

    private static String getFormattedField(Pair<File, KernelEvent> thePair, KernelEventLogging.Field theField) {
        // FILE is not an event property, so it is taken from the pair; every other field is
        // formatted from the event.
        return theField == KernelEventLogging.Field.FILE
               ? thePair.first.toString()
               : KernelEventLogging.getFormattedFieldValue(thePair.second, theField);
    }

    // Column widths in characters for tabular output; any field not listed here raises an
    // AssertionError when its column is built.
    private int getFieldWidth(final KernelEventLogging.Field theField) {
        switch (theField) {
            case FILE:
                return 30;
            case TIME:
                return 30;
            case EVENT:
                return 20;
            case DATABASE:
                return 20;
            case USER:
                return 20;
            case IP:
                return 24;
            case VALUE:
                return 72;
            case QUERY:
                return 72;
            case FLAGS:
                return 10;
            default:
                throw new AssertionError("Invalid field " + theField);
        }
    }

    private Predicate<KernelEvent<?>> parseFilters() {
        // Starts from an always-true predicate and ANDs each expression onto it, so an empty
        // --filter list accepts every event.
        Predicate<KernelEvent<?>> aFilter = e -> true;
        for (String aFilterStr : mFilters) {
            aFilter = aFilter.and(parseFilter(aFilterStr));
        }

        return aFilter;
    }

    private Filter parseFilter(String theFilter) {
        // Operators are tried in declaration order, so the two-character ones are checked before
        // their one-character prefixes; for example "time>=2014-01-06" matches GE before GT or EQ
        // could.
        for (FilterType aFilterType : FilterType.values()) {
            if (theFilter.contains(aFilterType.toString())) {
                // split() splits on every occurrence of the operator, and only the parts before
                // and after the first one are used.
                String[] aArgs = theFilter.split(aFilterType.toString());
                KernelEventLogging.Field aField = KernelEventLogging.getField(aArgs[0].trim().toUpperCase());
                // Regex values are kept as raw strings; every other operator compares against a
                // value parsed for that field's type, such as a date for TIME.
                Object aValue = aFilterType == FilterType.REGEX
                                ? aArgs[1].trim()
                                : KernelEventLogging.parseFieldValue(aField, aArgs[1].trim());
                return new Filter(aField, aFilterType, aValue);
            }
        }

        throw new IllegalArgumentException("Invalid filter expression: " + theFilter);
    }

    private enum FilterType {
        /**
         * Declaration order matters: parseFilter() takes the first operator contained in the
         * expression, so longer operators must precede shorter ones that they contain.
         */
        NE("!="), // non-equal
        LE("<="), // less-equal
        LT("<"), // less-than
        GE(">="), // greater-equal
        GT(">"), // greater-than
        EQ("="),  // equal
        REGEX("~");   // regular expression match

        private final String op;

        FilterType(final String op) {
            this.op = op;
        }

        public boolean test(Object left, Object right) {
            // A missing field value never matches, even for NE, so events without that field are
            // filtered out.
            if (left == null || right == null) {
                return false;
            }

            // If the iterable is empty, getFirst returns the iterable itself as the fallback and
            // the comparison runs against it.
            if (left instanceof Iterable && this != REGEX) {
                // For the non-regex types, we just match the first element which covers the
                // common case of single value fields.
                // TODO: how to handle multi-value fields?
                left = Iterables.getFirst((Iterable<?>) left, left);
            }

            switch (this) {
                case NE:
                    return !left.equals(right);
                case LE:
                    // The ordering comparisons require the field value to be Comparable with the
                    // parsed filter value.
                    return (((Comparable) left).compareTo(right) <= 0);
                case LT:
                    return (((Comparable) left).compareTo(right) < 0);
                case GE:
                    return (((Comparable) left).compareTo(right) >= 0);
                case GT:
                    return (((Comparable) left).compareTo(right) > 0);
                case EQ:
                    return left.equals(right);
                case REGEX:
                    // String.matches requires the whole value to match, so "customer.*" matches
                    // "customer1" but "cust" alone does not.
                    return left.toString().matches(right.toString());
                default:
                    throw new AssertionError();
            }
        }

        @Override
        public String toString() {
            return op;
        }
    }

    // One parsed expression: the event's value for the field is read and compared with the stored
    // value using the operator's rule.
    private static class Filter implements Predicate<KernelEvent<?>> {
        private final KernelEventLogging.Field field;
        private final FilterType type;
        private final Object value;

        private Filter(final KernelEventLogging.Field theField, final FilterType theType, final Object theValue) {
            field = theField;
            type = theType;
            value = theValue;
        }

        @Override
        public boolean test(KernelEvent<?> event) {
            return type.test(KernelEventLogging.getFieldValue(event, field), value);
        }
    }
}
