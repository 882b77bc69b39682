/*
 * Prints the events of a kernel event log read from a file, either as a fixed-width table on
 * standard output or through a CSV exporter that uses the delimiter given on the command line.
 * call() builds the column list, picks a binary or text protobuf reader, builds the exporter and a
 * combined filter predicate, then streams events from the file. Each event that passes every
 * filter has its selected fields formatted into a shared row array that is handed to the exporter.
 * Filters and printing both read event values through getField, so a filter compares raw values
 * such as calendars and enum constants, not the printed strings.
 */
package com.selrobex.drasator.logging.cli;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.csv.CsvExportOptions;
import com.brsanthu.dataexporter.output.csv.CsvExporter;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.dataexporter.TableExporter;
import com.selrobex.common.io.TailInputStream;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.selrobex.drasator.logging.LogReader;
import com.selrobex.drasator.logging.protobuf.ProtobufLogReader;
import com.selrobex.drasator.logging.protobuf.ProtobufTextLogReader;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

@Command(
        name = "print",
        description = "Prints the contents of an access or audit log. A log is a sequence of events where each event has a type, timestamp, " +
                "user, ip, flags, and an optional value.",
        examples = {
                "* Print all the events in the log file",
                "    $ drasator-admin log print access.log",

                "",
                "* Print all the events but show only the specified fields",
                "    $ drasator-admin log print --field time user database query -- access.log",

                "",
                "* Print only query events for the databases matching the regular expression that occurred in a specific time interval",
                "    $ drasator-admin log print --filter event=query database~customer.* time>=2014-01-06 time<=2014-01-07 -- audit.log",
        }
)
public final class LogPrint implements DrasatorCommand<Void> {

    @Arguments(title = "log file",
    required = true,
    description = "The log file to print")
    public File mFile;

    @Option(name = "--text",
    title = "text",
    arity = 0,
    description = "Used to indicate that the log file is in text format. Otherwise log will be assumed to be in binary format.")
    public boolean mText = false;

    // Stays null when --field is absent, which createFields treats as "all fields except Query".
    // Names are matched case-insensitively against the Field constants, and repeated names produce
    // repeated columns.
    @Option(name = {"-f", "--field"},
    title = "field",
    arity = Integer.MAX_VALUE,
    description = "Fields to include in the output. Allowed values are: {Time, Event, Database, User, IP, Value, Flags}")
    public List<String> mFieldNames;

    // Every expression must hold for an event to be printed. The empty default means no filtering.
    @Option(name = "--filter",
    title = "filter",
    arity = Integer.MAX_VALUE,
    description = "Filter expressions to hide certain events. A filter expression is in the form 'field op value' where field is one of the fields defined in --field option, " +
            "op is one of '=', '<', '<=', '>', '>=', or '~', and value should be a valid value for the field. For example," +
        "filter expression for time field should use xsd:date or xsd:dateTime values. " +
            "The op '~' represents regular expression matching where value should be a valid Java regular expression and should match the entire value of the given field.")
    public List<String> mFilters = Lists.newArrayList();

    // A null delimiter selects the fixed-width table output. Any other value switches to CSV
    // output with that delimiter.
    @Option(name = {"-d", "--delimeter"},
    title = "delimeter",
    description = "Delimeter to use for separating fields in the output. By default the output is printed in a tabular format but this option can be used to output " +
            "in CSV or TSV format.")
    public String mDelimeter = null;

    @Option(name = "--tail",
    title = "tail",
    arity = 0,
    description = "Wait for new events to be logged and print them as they are logged.")
    public boolean mTail = false;

    @Inject
    public LogPrint() {
    }

    @Override
    public Void call() throws Exception {
        // The order of this array sets both the column order and the slot order of each row.
        Field[] fields = createFields();

        LogReader reader = mText ?
                           new ProtobufTextLogReader() :
                           new ProtobufLogReader();

        // Column headers are registered here, before startExporting and before any row is added.
        DataExporter exporter = createExporter(fields);

        // Filter expressions are parsed before any event is read, so a malformed expression aborts
        // the command before any row has been added.
        Predicate<KernelEvent<?>> filter = parseFilters();

        // One array is reused for every matching event. Each slot is overwritten before each
        // addRow call.
        Object[] row = new Object[fields.length];

        exporter.startExporting();

        // try-with-resources closes the event iterator even when reading or formatting throws.
        try (CloseableIterator<KernelEvent> events = reader.read(createInputStream())) {
            while (events.hasNext()) {
                KernelEvent event = events.next();

                if (filter.test(event)) {
                    for (int i = 0; i < fields.length; i++) {
                        row[i] = getFormattedField((KernelEvent<?>) event, fields[i]);
                    }

                    exporter.addRow(row);
                }
            }

            // Runs only when the iterator is exhausted without an exception. With --tail this
            // depends on when the tailing stream ends.
            exporter.finishExporting();
        }

        return null;
    }

    private Field[] createFields() {
        Field[] fields;

        if (mFieldNames == null) {
            // EnumSet iterates in declaration order, so the default columns are Time, Event,
            // Database, User, IP, Value, Flags.
            fields = EnumSet.complementOf(EnumSet.of(Field.QUERY)).toArray(new Field[0]);
        }
        else {
            fields = new Field[mFieldNames.size()];
            for(int i = 0; i < fields.length; i++) {
                fields[i] = enumOf(Field.class, mFieldNames.get(i).toUpperCase());
            }
        }

        return fields;
    }

    private DataExporter createExporter(Field[] theFields) {
        DataExporter exporter = mDelimeter == null ?
                                new TableExporter(System.out) :
                                new CsvExporter(createExportOptions());

        for (Field field : theFields) {
            // Headers derive from the constant name with only the first letter upper-cased, so IP
            // becomes "Ip" and DATABASE becomes "Database".
            exporter.addColumns(new Column[] { new StringColumn(StringUtils.capitalize(field.name().toLowerCase()), getFieldWidth(field)) });
        }

        return exporter;
    }

    private CsvExportOptions createExportOptions() {
        CsvExportOptions options = new CsvExportOptions();
        options.setDelimiter(mDelimeter);
        // getFormattedField returns null for a missing value, and such a value is written as an
        // empty field.
        options.setNullString("");
        return options;
    }

    private InputStream createInputStream() throws IOException {
        // Throws immediately if the file cannot be opened, before any event is read.
        InputStream stream = new BufferedInputStream(new FileInputStream(mFile));

        if (mTail) {
            stream = new TailInputStream(stream);
        }

        return stream;
    }

    private static String getFormattedField(KernelEvent<?> theEvent, Field theField) {
        Object value = getField(theEvent, theField);

        if (value == null) {
            return null;
        }

        switch (theField) {
            case TIME:
                // Prints the calendar from getField as an xsd:dateTime lexical value.
                return DatatypeConverter.printDateTime((Calendar) value);
            case FLAGS:
                // Flags are joined with ", " and followed by a trailing space, so two flags F1 and
                // F2 print as "F1, F2 ".
                return Joiner.on(", ").join((Iterable<?>) value) + " ";
            default:
                return value.toString();
        }
    }

    private static Object getField(KernelEvent<?> theEvent, Field theField) {
        switch (theField) {
            case TIME:
                // The timestamp is converted to a Calendar so it can be compared directly with the
                // GregorianCalendar that parseDate produces for time filters.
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
                // Only events whose value is a QueryInfo have a query. For every other event the
                // field is null, which prints empty and fails every filter.
                return theEvent.getValue() instanceof QueryInfo ? ((QueryInfo) theEvent.getValue()).getQuery() : null;
            default:
                throw new AssertionError("Invalid field " + theField);
        }
    }

    // Column widths used when the exporter lays out each column.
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
                return 18;
            case VALUE:
                return 60;
            case QUERY:
                return 60;
            default:
                throw new AssertionError("Invalid field " + theField);
        }
    }

    private Predicate<KernelEvent<?>> parseFilters() {
        // Starts from an always-true predicate, so with no filters every event passes, and each
        // parsed filter is AND-ed on.
        Predicate<KernelEvent<?>> filter = event -> true;

        for (String filterStr : mFilters) {
            filter = filter.and(parseFilter(filterStr));
        }

        return filter;
    }

    private Filter parseFilter(String theFilter) {
        // Operators are tried in FilterType declaration order, and the first one found anywhere in
        // the expression wins. For "time>=2014-01-06", GE matches before EQ, giving field "time"
        // and value "2014-01-06".
        for (FilterType filterType : FilterType.values()) {
            if (theFilter.contains(filterType.toString())) {
                // None of the operator symbols are regex metacharacters, so split breaks on the
                // literal symbol. Only the text between the first and second occurrence becomes
                // the value. An expression with nothing after the operator, such as "user=",
                // yields a single piece, and args[1] then throws ArrayIndexOutOfBoundsException.
                String[] args = theFilter.split(filterType.toString());

                // Whitespace is not trimmed, so "user = x" looks up the field name "USER " and
                // fails.
                Field field = enumOf(Field.class, args[0].toUpperCase());

                // A regex is kept as raw text because FilterType.test matches it against the
                // field's string form. Every other operator compares against a value parsed to the
                // field's type.
                Object value = filterType == FilterType.REGEX ?
                               args[1] :
                               parseFieldValue(field, args[1]);

                return new Filter(field, filterType, value);
            }
        }

        throw new IllegalArgumentException("Invalid filter expression: " + theFilter);
    }

    private Object parseFieldValue(Field theField, String theValue) {
        switch (theField) {
            case TIME:
                return parseDate(theValue);
            case FLAGS:
                // Flag and event names are resolved through enumOf, so "query" and "QUERY" select
                // the same constant.
                return enumOf(KernelEvent.Flags.class, theValue);
            case EVENT:
                return enumOf(KernelEventType.class, theValue);
            case VALUE:
                throw new UnsupportedOperationException("Filters cannot be defined on the 'value' field");
            default:
                // Database, User, IP and Query filter values stay plain strings.
                return theValue;
        }
    }

    // Tries the full xsd:dateTime form first. If that throws, including a failed cast, it falls
    // back to the xsd:date form. If both fail, the cause is reported as an
    // IllegalArgumentException naming the input.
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

    // An exact, case-sensitive lookup is tried first. On any failure, including a null name, the
    // constants are scanned case-insensitively, and when nothing matches the error names the enum
    // type and the input.
    private static <T extends Enum<T>, E extends Enum<E>> T enumOf(Class<T> theClass, String theName) {
        try {
            return Enum.valueOf(theClass, theName);
        }
        catch (Exception e) {
            for (T constant : EnumSet.allOf(theClass)) {
                if (constant.name().equalsIgnoreCase(theName)) {
                    return constant;
                }
            }

            throw new IllegalArgumentException("Not a valid " + theClass.getSimpleName() + ": " + theName);
        }
    }

    // Declaration order sets the default column order, and every constant needs a case in getField
    // and getFieldWidth, which otherwise throw AssertionError.
    private static enum Field {
        TIME, EVENT, DATABASE, USER, IP, VALUE, QUERY, FLAGS
    }

    // two-character operators come before their one-character prefixes so parseFilter matches them first
    private static enum FilterType {
        NE("!="), LE("<="), GE(">="), EQ("="), LT("<"), GT(">"), REGEX("~");

        private final String op;

        private FilterType(String theOp) {
            op = theOp;
        }

        /**
         * Ordering operators cast the event value to Comparable. A field whose value is not
         * Comparable with the parsed filter value fails with a ClassCastException. For time
         * filters, the event's Calendar is compared with the parsed GregorianCalendar.
         */
        public boolean test(Object left, Object right) {
            // For an Iterable left value such as FLAGS, the comparison uses only its first
            // element. An empty Iterable falls back to the Iterable itself. REGEX instead matches
            // against the toString of the whole collection.
            // A missing (null) field value rejects the event for every operator, including '!='.
            if (left == null) {
                return false;
            }

            if (left instanceof Iterable && this != REGEX) {
                left = Iterables.getFirst((Iterable<Object>) left, left);
            }

            switch (this) {
                case EQ:
                    // For TIME this relies on Calendar equality, not just equal instants.
                    return left.equals(right);
                case NE:
                    return !left.equals(right);
                case LT:
                    return ((Comparable<Object>) left) .compareTo(right) < 0;
                case LE:
                    return ((Comparable<Object>) left) .compareTo(right) <= 0;
                case GT:
                    return ((Comparable<Object>) left) .compareTo(right) > 0;
                case GE:
                    return ((Comparable<Object>) left) .compareTo(right) >= 0;
                case REGEX:
                    // String.matches must match the whole text, so "customer.*" accepts
                    // "customer_eu" while "cust" does not.
                    return left.toString().matches(right.toString());
                default:
                    throw new AssertionError();
            }
        }

        /**
         * Returns the operator symbol instead of the constant name, because parseFilter uses it
         * for both the contains test and the split.
         */
        @Override
        public String toString() {
            return op;
        }
    }

    // Holds one parsed expression: which field to read, how to compare, and the already-converted
    // value to compare against.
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
        public boolean test(KernelEvent<?> event) {
            // The event value comes from the same getField used for printing, so a filter sees the
            // raw value, not the formatted text.
            return type.test(getField(event, field), value);
        }
    }
}
