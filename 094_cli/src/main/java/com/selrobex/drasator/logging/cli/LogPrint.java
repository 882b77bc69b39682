/*
 * Reads a binary or text protobuf event log, keeps the events that pass every --filter expression,
 * and writes chosen fields of each event to standard output as a table, delimited text or JSON.
 * call() drives the flow: it builds the field list, a reader, an output and one combined
 * predicate, then streams events and turns each match into a row of formatted strings. Rows go
 * straight to the output, or into a bounded backlog when --lines is given. streamEof flushes that
 * backlog at end of input and, in tail mode, is also handed to the tailing stream as its callback.
 * Filters and rows both read raw event values through getField, so they agree on what each field
 * holds.
 */
package com.selrobex.drasator.logging.cli;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.output.csv.CsvExportOptions;
import com.brsanthu.dataexporter.output.csv.CsvExporter;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.dataexporter.LogJsonOuput;
import com.selrobex.common.dataexporter.LogOutputter;
import com.selrobex.common.dataexporter.TableExporter;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.dataexporter.WordWrapStringColumn;
import com.selrobex.common.io.TailInputStream;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.selrobex.drasator.logging.LogReader;
import com.selrobex.drasator.logging.protobuf.ProtobufLogReader;
import com.selrobex.drasator.logging.protobuf.ProtobufTextLogReader;
import com.google.common.base.Joiner;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Iterables;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>CLI command to print access or audit log files.</p>
 *
 */
@Command(name = "print",
         description = "Prints the contents of an access or audit log. A log is a sequence of events where each event " +
                       "has a type, timestamp, user, ip, flags, and an optional value.",
         examples = {"* Print all the events in the log file",
                     "    $ drasator-admin log print access.log",
                     "",
                     "* Print all the events but show only the specified fields",
                     "    $ drasator-admin log print --field time user database query -- access.log",
                     "",
                     "* Print only query events for the databases matching the regular expression that occurred in a specific time interval",
                     "    $ drasator-admin log print --filter event=query database~customer.* time>=2014-01-06 time<=2014-01-07 -- audit.log"
         })
public final class LogPrint implements DrasatorCommand<Void> {

    // Required positional argument, opened through its path in createInputStream.
    @Arguments(title = "log file",
               description = "The log file to print",
               required = true)
    public File mFile;

    // Chooses ProtobufTextLogReader over ProtobufLogReader in call().
    @Option(name = "--text",
            title = "text",
            arity = 0,
            description = "Used to indicate that the log file is in text format. Otherwise " +
                          "log will be assumed to be in binary format.")
    public boolean mText = false;

    // Takes precedence over --delimeter, because createExporter returns the JSON output before it
    // looks at the delimiter.
    @Option(name = "--json",
            title = "json",
            arity = 0,
            description = "Display results in JSON.")
    public boolean mJson = false;

    // Left null when the option is absent, which createFields treats as every field except QUERY.
    // Names are matched case-insensitively through enumOf, and their order becomes the column
    // order.
    @Option(name = {"-f", "--field"},
            title = "field",
            arity = Integer.MAX_VALUE,
            description = "Fields to include in the output. Allowed values are: " + "{Time, Event, Database, User, IP, Value, Flags}")
    public List<String> mFieldNames;

    // Each entry becomes one Filter, and every entry must hold for an event to be printed; with an
    // empty list every event is printed.
    @Option(name = "--filter",
            title = "filter",
            arity = Integer.MAX_VALUE,
            description = "Filter expressions to hide certain events. " +
                          "A filter expression is in the form 'field op value' where field is one of the fields defined in --field option," +
                          " op is one of '=', '<', '<=', '>', '>=', or '~', and value should be a valid " +
                          "value for the field. For example," +
                          "filter expression for time field should use xsd:date or xsd:dateTime values. The op '~' represents " +
                          "regular expression matching where value should be a valid Java regular expression and should match " +
                          "the entire value of the given field. Valid values for event field are: { AddRole, AddUser, AddUserRole, " +
                          "Authentication, Backup, ChangePassword, ChangeUserEnabled, ConnectionClose, ConnectionOpen, Copy, CreateDatabase, " +
                          "DataAdd, DataRemove, DataRemoveAll, DataRemoveContext, DeleteRole, DeleteUser, DeleteUserRole, DropDatabase," +
                          " GetEffectiveUserPermissions, GetEnabledStatus, GetOption, GetRolePermissions, GetSuperStatus, GetUserPermissions," +
                          " GetUserRoles, GetUsersWithRole, ListRoles, ListUsers, Migrate, Offline, Online, Optimize, Query, QueryEnd, Repair, " +
                          "Restore, RolePermissionGrant, RolePermissionRevoke, SetEnabledStatus, SetOption, SetSuperStatus, SetUserRoles, " +
                          "Shutdown, Startup, StoredQueryAdded, StoredQueryRemoved, StoredQueryUpdated, TxBegin, TxCommit, TxRollback, " +
                          "UserPermissionGrant, UserPermissionRevoke, WildcardPermissionRevoke }")
    public List<String> mFilters = Lists.newArrayList();

    // Null selects the aligned table output; any other value switches to CSV output with this
    // string as the separator.
    @Option(name = {"-d", "--delimeter"},
            title = "delimeter",
            description = "Delimeter to use for separating fields in the output. By default the output is printed " +
                          "in a tabular format but this option can be used to output in CSV or TSV format.")
    public String mDelimeter = null;

    // Makes createInputStream wrap the file in a TailInputStream that polls every 500 ms, and
    // turns off prefetching in the output.
    @Option(name = {"--tail"},
            title = "tail",
            arity = 0,
            description = "Wait for new events to be logged and print them as they are logged.")
    public boolean mTail = false;

    // Any value of 0 or more makes call() create the backlog queue; negative values, including the
    // default, send rows straight to the output.
    @Option(name = {"-n", "--lines"},
            title = "lines",
            description = "The number of lines to output from the bottom of the file.  -1 is the default and means every line.")
    public int mLines = -1;

    /**
     * When {@link #mTail} is set, this buffers events when waiting for input.
     */
    private Queue<Object[]> mBacklogRows = null;

    /**
     * The output
     */
    private LogOutputter mExporter;

    // All state comes from the option fields, which must be set before call() is invoked.
    @Inject
    public LogPrint() {
    }

    // Returns null. Fields, output and filters are all built before the log is opened, so an
    // invalid field name, filter or date throws before any event is read.
    @Override
    public Void call() throws Exception {
        final Field[] aFields = createFields();
        final LogReader aReader = mText
                                  ? new ProtobufTextLogReader()
                                  : new ProtobufLogReader();
        mExporter = createExporter(aFields);
        final Predicate<KernelEvent<?>> aFilter = parseFilters();

        if (mTail) {
            // In tail mode, no rows are prefetched; with --lines only the last rows before the end of the file are kept
            mExporter.setPrefetchLimit(0);
        }
        if(mLines >= 0) {
            // An EvictingQueue of size mLines drops the oldest row once full, so only the last
            // mLines matching rows before the end of the file are kept. With 0, nothing is
            // kept.
            mBacklogRows = EvictingQueue.create(mLines);
        }

        // One row array is reused for every event, so rows headed for the backlog are cloned;
        // without the clone every backlog entry would be the same array and show only the last
        // event.
        final Object[] aRow = new Object[aFields.length];
        // will close the file input stream
        try (CloseableIterator<KernelEvent> aEvents = aReader.read(createInputStream())) {
            while (aEvents.hasNext()) {
                KernelEvent aEvent = aEvents.next();
                // Filtering comes before formatting, so excluded events are never converted to
                // strings.
                if (aFilter.test(aEvent)) {
                    for (int i = 0; i < aFields.length; i++) {
                        aRow[i] = getFormattedField(aEvent, aFields[i]);
                    }
                    if (mBacklogRows != null) {
                        mBacklogRows.add(aRow.clone());
                    }
                    else {
                        mExporter.addRow(aRow);
                    }
                }
            }
            // Flushes rows still held in the backlog before the final output call; if the tail
            // callback already flushed them, this does nothing because the queue was set to null.
            streamEof();
            mExporter.output();
        }

        return null;
    }

    // Moves the backlogged rows into the output in file order, oldest first, then drops the queue
    // so every later event in call() goes directly to addRow. It runs at end of input and can also
    // be called by TailInputStream; only the first call that finds a queue has any effect. It
    // always returns false.
    private Boolean streamEof() {
        if (mBacklogRows != null) {
            mBacklogRows.forEach(r -> mExporter.addRow(r));
            mBacklogRows = null;
        }
        return false;
    }

    private Field[] createFields() {
        final Field[] aFields;
        if (mFieldNames == null) {
            // EnumSet iterates in declaration order, so the default columns are TIME, EVENT,
            // DATABASE, USER, IP, VALUE, FLAGS; QUERY appears only when it is named explicitly.
            aFields = EnumSet.complementOf(EnumSet.of(Field.QUERY)).toArray(new Field[0]);
        }
        else {
            aFields = new Field[mFieldNames.size()];
            for (int i = 0; i < aFields.length; i++) {
                // Uppercasing first lets the exact valueOf lookup succeed for input such as
                // 'time'; an unknown name throws IllegalArgumentException from enumOf.
                aFields[i] = enumOf(Field.class, mFieldNames.get(i).toUpperCase());
            }
        }
        return aFields;
    }

    private LogOutputter createExporter(Field[] theFields) {
        if (mJson) {
            // JSON keys are the enum names as declared, such as TIME and IP, unlike the
            // capitalized table headers below.
            List<String> fieldName = Arrays.stream(theFields).map(f -> f.name()).collect(Collectors.toList());
            return new LogJsonOuput(System.out, fieldName);
        }
        DataExporter aExporter = mDelimeter == null
                                 ? new TableExporter(System.out)
                                 : new CsvExporter(createExportOptions());
        return new TextTabularOutput(aExporter, Iterables.transform(Arrays.asList(theFields),
                                                                    f -> {
                                                                        // The header turns a constant such as DATABASE into
                                                                        // 'Database', and IP into 'Ip'.
                                                                        Column aColumn = new WordWrapStringColumn(StringUtils.capitalize(f.name().toLowerCase()));
                                                                        aColumn.setWidth(getFieldWidth(f));
                                                                        return aColumn;
                                                                    }
        ));
    }

    private CsvExportOptions createExportOptions() {
        CsvExportOptions aOptions = new CsvExportOptions();
        aOptions.setDelimiter(mDelimeter);
        // Null values, which getFormattedField produces when an event lacks a field, print as
        // empty strings between delimiters.
        aOptions.setNullString("");
        return aOptions;
    }

    private InputStream createInputStream() throws IOException {
        InputStream aStream = new BufferedInputStream(Files.newInputStream(mFile.toPath()));
        if (mTail) {
            // Tail mode wraps the buffered file stream so reading waits for new data, with a 500
            // ms interval, and calls streamEof as its callback.
            aStream = new TailInputStream(aStream,
                                          500L, TimeUnit.MILLISECONDS,
                                          this::streamEof);
        }
        return aStream;
    }


    // Turns the raw value from getField into the string placed in a row; a missing value stays
    // null. Time is printed in xsd:dateTime form, and flags are joined with ', ' plus a trailing
    // space, so two flags A and B give 'A, B '.
    private static String getFormattedField(KernelEvent theEvent, Field theField) {
        Object aValue = getField(theEvent, theField);
        if (aValue == null) {
            return null;
        }

        switch (theField) {
            case TIME:
                return DatatypeConverter.printDateTime(((Calendar) aValue));
            case FLAGS:
                return Joiner.on(", ").join((Iterable) aValue) + " ";
            default:
                return aValue.toString();
        }
    }

    // Returns the raw, unformatted value of a field. Filters compare against this value rather
    // than the printed string, so a time filter compares Calendar objects, not text.
    private static Object getField(KernelEvent theEvent, Field theField) {
        switch (theField) {
            case TIME:
                // The timestamp is wrapped in DateTime to obtain a Calendar, which both the time
                // formatter and time filters use.
                return new DateTime(theEvent.getTimestamp()).toCalendar();
            case FLAGS:
                return theEvent.getFlags();
            case EVENT:
                return theEvent.getType();
            case DATABASE:
                return theEvent.getDB();
            case USER:
                return theEvent.getUser();
            case IP:
                return theEvent.getIP();
            case VALUE:
                return theEvent.getValue();
            case QUERY:
                // Only events whose value is a QueryInfo have a query; for all other events the
                // field is null, so it prints empty and fails every filter.
                return theEvent.getValue() instanceof QueryInfo ? ((QueryInfo) theEvent.getValue()).getQuery() : null;
            default:
                // Unreachable while every Field constant has a case above; a new constant needs a
                // case here, in getFieldWidth, and in parseFieldValue if it needs conversion.
                throw new AssertionError("Invalid field " + theField);
        }
    }

    // Column widths in characters for the word-wrapping columns of the table or CSV output; value
    // and query get the widest columns.
    private int getFieldWidth(Field theField) {
        switch (theField) {
            case TIME:
                return 30;
            case FLAGS:
                return 10;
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
            default:
                throw new AssertionError("Invalid field " + theField);
        }
    }

    // Starts from an accept-all predicate and ANDs each parsed filter onto it, so with no --filter
    // every event passes and any single failing filter hides the event.
    private Predicate<KernelEvent<?>> parseFilters() {
        Predicate<KernelEvent<?>> aFilter = e -> true;

        for (String aFilterStr : mFilters) {
            aFilter = aFilter.and(parseFilter(aFilterStr));
        }

        return aFilter;
    }

    private Filter parseFilter(String theFilter) {
        // Operators are tried in FilterType declaration order, with two-character forms first. For
        // 'time>=2014-01-06', NE, LE and LT are not found and GE matches, so the split gives
        // 'time' and '2014-01-06'; checking GT first would leave '=2014-01-06' as the value.
        for (FilterType aFilterType : FilterType.values()) {

            if (theFilter.contains(aFilterType.toString())) {
                String[] aArgs = theFilter.split(aFilterType.toString());
                Field aField = enumOf(Field.class, aArgs[0].trim().toUpperCase());
                // A regex value stays the raw string; any other value is converted to the type
                // getField returns for that field, so equals and compareTo compare like values.
                Object aValue = aFilterType == FilterType.REGEX
                                ? aArgs[1].trim()
                                : parseFieldValue(aField, aArgs[1].trim());

                return new Filter(aField, aFilterType, aValue);
            }
        }
        throw new IllegalArgumentException("Invalid filter expression: " + theFilter);
    }

    // Event and flag names match case-insensitively through enumOf, times accept xsd:dateTime or
    // xsd:date, and database, user, IP and query values stay plain strings. A filter on VALUE is
    // rejected with UnsupportedOperationException.
    private Object parseFieldValue(Field theField, String theValue) {
        switch (theField) {
            case TIME:
                return parseDate(theValue);
            case FLAGS:
                return enumOf(KernelEvent.Flags.class, theValue);
            case EVENT:
                return enumOf(KernelEventType.class, theValue);
            case VALUE:
                throw new UnsupportedOperationException("Filters cannot be defined on the 'value' field");
            default:
                return theValue;
        }
    }

    // Tries the full xsd:dateTime form first and falls back to xsd:date, so both
    // '2014-01-06T10:00:00' and '2014-01-06' are accepted; any other text ends in
    // IllegalArgumentException.
    static GregorianCalendar parseDate(String theStr) {
        try {
            return (GregorianCalendar) DatatypeConverter.parseDateTime(theStr);
        } catch (Exception e) {
            try {
                return (GregorianCalendar) DatatypeConverter.parseDate(theStr);
            } catch (Exception e1) {
                throw new IllegalArgumentException("Invalid date/time value: " + theStr);
            }
        }
    }

    // Tries an exact name match first and, if that throws, scans the constants for a
    // case-insensitive match, so 'query' finds QUERY. If nothing matches, it throws
    // IllegalArgumentException naming the enum class. The second type parameter exists only for
    // the cast that calls name().
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Enum<T>, E extends Enum<E>> T enumOf(Class<T> theClass, String theName) {
        try {
            return Enum.valueOf(theClass, theName);
        } catch (Exception e) {
            for (T aEnum : EnumSet.allOf(theClass)) {
                if (((E) aEnum).name().equalsIgnoreCase(theName)) {
                    return aEnum;
                }
            }

            throw new IllegalArgumentException("Not a valid " + theClass.getSimpleName() + ": " + theName);
        }
    }

    // Declaration order sets the default column order in createFields.
    private static enum Field {
        TIME,
        EVENT,
        DATABASE,
        USER,
        IP,
        VALUE,
        QUERY,
        FLAGS
    }

    // Constant order is part of parsing: parseFilter takes the first operator string the
    // expression contains, so each two-character operator must come before the one-character
    // operator it starts or ends with.
    private static enum FilterType {
        NE("!="), LE("<="), LT("<"), GE(">="), GT(">"), EQ("="), REGEX("~");

        private final String op;

        FilterType(String theOp) {
            op = theOp;
        }

        public boolean test(Object theLeft, Object theRight) {
            // A missing value on either side fails every operator, including NE, so events without
            // the field are hidden by any filter on it.
            if (theLeft == null || theRight == null) {
                return false;
            }
            // Collections such as the flags set are compared by their first element only. An empty
            // collection stays the collection itself, so EQ against a flag does not match it.
            // REGEX instead matches against the whole collection's toString.
            if (theLeft instanceof Iterable && this != REGEX) {
                theLeft = Iterables.getFirst((Iterable) theLeft, theLeft);
            }

            switch (this) {
                case EQ:
                    return theLeft.equals(theRight);
                case NE:
                    return !theLeft.equals(theRight);
                case LT:
                    // Ordered comparisons need the left value to be Comparable with the parsed
                    // right value, for example two Calendars in time filters.
                    return ((Comparable) theLeft).compareTo(theRight) < 0;
                case LE:
                    return ((Comparable) theLeft).compareTo(theRight) <= 0;
                case GT:
                    return ((Comparable) theLeft).compareTo(theRight) > 0;
                case GE:
                    return ((Comparable) theLeft).compareTo(theRight) >= 0;
                case REGEX:
                    // String.matches requires the pattern to cover the whole value, so
                    // 'customer.*' matches 'customer1' but 'cust' does not.
                    return theLeft.toString().matches(theRight.toString());
                default:
                    throw new AssertionError();
            }
        }

        @Override
        public String toString() {
            // This symbol is what parseFilter searches for and splits on. None of the symbols is a
            // regex metacharacter, so split treats each one literally.
            return op;
        }
    }

    // One parsed filter expression: it reads the event's raw field value through getField and lets
    // its operator compare that value with the parsed one.
    private static class Filter implements Predicate<KernelEvent<?>> {

        private final Field field;
        private final FilterType type;
        private final Object value;

        private Filter(Field theField, FilterType theType, Object theValue) {
            field = theField;
            type = theType;
            value = theValue;
        }

        @Override
        public boolean test(KernelEvent<?> theEvent) {
            return type.test(getField(theEvent, field), value);
        }
    }
}
