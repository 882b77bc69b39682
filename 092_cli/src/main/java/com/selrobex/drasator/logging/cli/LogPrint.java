/*
 * Implements the "print" subcommand, which reads a binary or text event log and keeps only the
 * events that pass every --filter expression. It writes the chosen fields of each kept event as a
 * word-wrapped table on standard output or, when a delimiter is given, as delimited rows. call()
 * builds the column list, the exporter and the combined predicate from the option fields. It then
 * streams events from the reader, fills one shared row array per kept event and hands it to the
 * exporter, which prints once the stream ends. getField supplies the raw values used both for
 * filtering and, through getFormattedField, for display; parseFieldValue turns filter text into
 * dates or enum constants so it can be compared with those raw values.
 */
package com.selrobex.drasator.logging.cli;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.output.csv.CsvExportOptions;
import com.brsanthu.dataexporter.output.csv.CsvExporter;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.DateTime;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Prints the contents of an audit or access log</p>
 */
@Command(name = "print",
         description = "Prints the contents of an access or audit log. A log is a sequence of events where each event has a type, timestamp, user, ip, flags," +
                 " and an optional value.",
         examples = {
                 "* Print all the events in the log file",
                 "    $ drasator-admin log print access.log",
                 "",
                 "* Print all the events but show only the specified fields",
                 "    $ drasator-admin log print --field time user database query -- access.log",
                 "",
                 "* Print only query events for the databases matching the regular expression that occurred in a specific time interval",
                 "    $ drasator-admin log print --filter event=query database~customer.* time>=2014-01-06 " +
                         "time<=2014-01-07 -- audit.log"
         })
public final class LogPrint implements DrasatorCommand<Void> {

    // Columns that can be shown or filtered on; declaration order is the default column order, and
    // QUERY appears only when named with --field.
    private static enum Field {
        TIME, EVENT, DATABASE, USER, IP, VALUE, QUERY, FLAGS
    }

    // Comparison operators of a filter expression. parseFilter tries them in declaration order and
    // takes the first whose symbol occurs in the text, so each two-character operator must stay
    // ahead of its one-character prefixes: for "time<=2014-01-07", LE matches before LT or EQ
    // could split it into "time" and "=2014-01-07".
    private static enum FilterType {
        NE("!="),
        LE("<="),
        LT("<"),
        GE(">="),
        GT(">"),
        EQ("="),
        REGEX("~");

        /**
         * Operator symbol, returned by toString and used by parseFilter both to detect and to
         * split the expression.
         */
        private final String op;

        private FilterType(final String op) {
            this.op = op;
        }

        /**
         * Compares an event's raw field value (left) with the parsed filter value (right); a null
         * on either side yields false, so an event lacking the field is hidden by every operator,
         * NE included.
         */
        public boolean test(final Object left, final Object right) {

            if (left == null || right == null) {
                return false;
            }

            // For collection values such as the flags, every operator except REGEX looks only at
            // the first element, falling back to the collection itself when it is empty; with
            // flags [A, B] the filter "flags=B" compares A with B and fails. REGEX matches against
            // the whole collection's toString.
            Object realLeft = left instanceof Iterable && this != REGEX ? Iterables.getFirst((Iterable<?>) left, left) : left;

            // This isn't the safest but it's CLI only code, so just let them suffer
            switch (this) {
                case EQ:
                    return realLeft.equals(right);
                case NE:
                    return !realLeft.equals(right);
                // Ordering operators cast the left value to Comparable, so they need values that
                // compare with the parsed value, as the Calendar from TIME does with the calendar
                // from parseDate.
                case LT:
                    //noinspection unchecked
                    return ((Comparable<Object>) realLeft).compareTo(right) < 0;
                case LE:
                    //noinspection unchecked
                    return ((Comparable<Object>) realLeft).compareTo(right) <= 0;
                case GT:
                    //noinspection unchecked
                    return ((Comparable<Object>) realLeft).compareTo(right) > 0;
                case GE:
                    //noinspection unchecked
                    return ((Comparable<Object>) realLeft).compareTo(right) >= 0;
                case REGEX:
                    // String.matches requires the pattern to match the entire text, not just a
                    // substring of it.
                    return realLeft.toString().matches(right.toString());
                default:
                    throw new AssertionError();
            }
        }

        @Override
        public String toString() {
            return this.op;
        }
    }

    // One parsed 'field op value' expression; parseFilters ANDs all of them together.
    private static class Filter implements Predicate<KernelEvent<?>> {

        private final Field field;

        private final FilterType type;

        /**
         * Already converted by parseFieldValue, except for REGEX, where it is the pattern text.
         */
        private final Object value;

        private Filter(final Field field, final FilterType type, final Object value) {
            this.field = field;
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean test(final KernelEvent<?> e) {
            return type.test(getField(e, field), value);
        }
    }

    /**
     * The file to print
     */
    @Arguments(required = true, description = "The log file to print", title = "log file")
    public File mFile;

    /**
     * True if the log is a text log
     */
    @Option(name = "--text", description = "Used to indicate that the log file is in text format. Otherwise log will be assumed to be in binary format.", title = "text", arity = 0)
    public boolean mText = false;

    /**
     * The names of the fields to print
     */
    @Option(name = {"-f", "--field"}, description = "Fields to include in the output. Allowed values are: {Time, Event, Database, User, IP, Value, Flags}", title = "field", arity = Integer.MAX_VALUE)
    public List<String> mFieldNames;

    /**
     * Filter expressions to hide certain events
     */
    @Option(name = "--filter", description = "Filter expressions to hide certain events. A filter expression is in the form 'field op value' where field is one of the fields defined in --field option, op is one " +
            "of '=', '<', '<=', '>', '>=', or '~', and value should be a valid value for the field. For example," +
            "filter expression for time field should use xsd:date or xsd:dateTime values. The op '~' represents " +
            "regular expression matching where value should be a valid Java regular expression and should match " +
            "the entire value of the given field.", title = "filter", arity = Integer.MAX_VALUE)
    public List<String> mFilters = Lists.newArrayList();

    /**
     * The delimeter to use between fields
     */
    @Option(name = {"-d", "--delimeter"}, description = "Delimeter to use for separating fields in the output. By default the output is" +
            " printed in a tabular format but this option can be used to output in CSV or TSV format.",
            title = "delimeter")
    public String mDelimeter = null;

    /**
     * True if the file should be tailed and new events printed
     */
    @Option(name = "--tail", description = "Wait for new events to be logged and print them as they are logged.", title = "tail", arity = 0)
    public boolean mTail = false;

    // No-argument constructor for injection; the annotated public fields hold the parsed options
    // that call reads.
    @Inject
    public LogPrint() {

    }

    // Invalid field names or filter expressions throw from createFields or parseFilters before the
    // log file is opened.
    @Override
    public Void call() throws Exception {

        final Field[] fields = createFields();

        final LogReader<KernelEvent> reader = mText ? new ProtobufTextLogReader() : new ProtobufLogReader();
        final TextTabularOutput exporter = createExporter(fields);
        final Predicate<KernelEvent<?>> filter = parseFilters();

        if (mTail) {
            // Force columns to process input as they are read.
            exporter.setPrefetchLimit(0);
        }

        // One array is refilled for every kept event and passed to addRow each time; its length
        // equals the column count given to the exporter.
        final Object[] row = new Object[fields.length];

        // The event iterator is closed once output has been written, even if reading or output
        // throws.
        try (CloseableIterator<KernelEvent> events = reader.read(createInputStream())) {
            while (events.hasNext()) {
                KernelEvent<?> event = events.next();
                if (filter.test(event)) {
                    for (int i = 0; i < fields.length; i++) {
                        row[i] = getFormattedField(event, fields[i]);
                    }
                    exporter.addRow(row);
                }
            }
            exporter.output();
        }
        return null;
    }

    // Upper-cases each --field name and resolves it with enumOf; a name listed twice gives two
    // identical columns, and an unknown name throws IllegalArgumentException. Without --field, the
    // columns are Time, Event, Database, User, IP, Value and Flags.
    private Field[] createFields() {
        final Field[] fields;
        if (mFieldNames == null) {
            // get all fields except the query
            fields = EnumSet.complementOf(EnumSet.of(Field.QUERY)).toArray(new Field[0]);
        }
        else {
            fields = new Field[mFieldNames.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = enumOf(Field.class, mFieldNames.get(i).toUpperCase());
            }
        }
        return fields;
    }

    private TextTabularOutput createExporter(final Field[] fields) {
        // Without --delimeter, rows go to a TableExporter on standard output; otherwise a
        // CsvExporter configured with that delimiter is used.
        return new TextTabularOutput(mDelimeter == null ? new TableExporter(System.out) : new CsvExporter(createExportOptions()),
                Iterables.transform(Arrays.asList(fields), field -> {
                    // The header is the enum name with only its first letter upper case, so IP
                    // becomes "Ip".
                    Column c = new WordWrapStringColumn(StringUtils.capitalize(field.name().toLowerCase()));
                    c.setWidth(getFieldWidth(field));
                    return c;
                }));
    }

    private CsvExportOptions createExportOptions() {
        final CsvExportOptions options = new CsvExportOptions();
        options.setDelimiter(mDelimeter);
        options.setNullString(""); // Otherwise value ends up with "null"
        return options;
    }

    // With --tail, the buffered file stream is wrapped in TailInputStream to support waiting for
    // newly logged events.
    private InputStream createInputStream() throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(mFile));
        if (mTail) {
            in = new TailInputStream(in);
        }
        return in;
    }

    // Turns the raw value into display text; null stays null, and the CSV options print it as an
    // empty string.
    private static String getFormattedField(final KernelEvent event, final Field field) {
        Object value = getField(event, field);
        if (value == null) {
            return null;
        }
        switch (field) {
            case TIME:
                // TIME is printed as an xsd:dateTime string from the Calendar built by getField.
                value = DatatypeConverter.printDateTime((Calendar) value);
                break;
            case FLAGS:
                // Flags are joined with ", " and get a trailing space, so flags [A, B] print as
                // "A, B ".
                value = Joiner.on(", ").join((Iterable) value) + " ";
                break;
            default:
                value = value.toString();
        }
        return value.toString();
    }

    // Single source of raw values for both filtering and display; TIME turns the event timestamp
    // into a Calendar through DateTime, so it can be ordered against parseDate results.
    private static Object getField(final KernelEvent event, final Field field) {
        switch (field) {
            case TIME:
                return new DateTime(event.getTimestamp()).toCalendar();
            case FLAGS:
                return event.getFlags();
            case EVENT:
                return event.getType();
            case DATABASE:
                return event.getDB();
            case USER:
                return event.getUser();
            case IP:
                return event.getIP();
            case VALUE:
                return event.getValue();
            case QUERY:
                // QUERY is the query text only when the event's value is a QueryInfo; otherwise it
                // is null, which every filter treats as not matching.
                return (event.getValue() instanceof QueryInfo ? ((QueryInfo) event.getValue()).getQuery() : null);
            default:
                throw new AssertionError("Invalid field " + field);
        }
    }

    // Widths handed to each WordWrapStringColumn; VALUE and QUERY get the widest, 72.
    private int getFieldWidth(final Field field) {
        switch (field) {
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
                throw new AssertionError("Invalid field " + field);
        }
    }

    private Predicate<KernelEvent<?>> parseFilters() {
        // Starts from an always-true predicate, so with no --filter every event is printed; each
        // expression narrows the result.
        Predicate<KernelEvent<?>> filter = e -> true;
        for (String filterStr : mFilters) {
            filter = filter.and(parseFilter(filterStr));
        }
        return filter;
    }

    private Filter parseFilter(final String filter) {
        for (FilterType filterType : FilterType.values()) {
            if (filter.contains(filterType.toString())) {
                // Splits on the matched operator symbol; none of the symbols is a regex
                // metacharacter, so split treats it literally. The left part names the field and
                // the right part is the value.
                String[] args = filter.split(filterType.toString());

                final Field field = enumOf(Field.class, args[0].trim().toUpperCase());
                // REGEX keeps the pattern as trimmed text; other operators get a converted value,
                // for example "time>=2014-01-06" yields a GregorianCalendar.
                final Object value = (filterType == FilterType.REGEX ? args[1].trim() : parseFieldValue(field, args[1].trim()));

                return new Filter(field, filterType, value);
            }
        }
        // Reached only when the expression contains none of the operator symbols.
        throw new IllegalArgumentException("Invalid filter expression: " + filter);
    }

    // Converts filter text for comparison: TIME through parseDate, FLAGS and EVENT into enum
    // constants through enumOf, and the other fields except VALUE stay as the trimmed text.
    private Object parseFieldValue(final Field field, final String value) {

        switch (field) {
            case TIME:
                return parseDate(value);
            case FLAGS:
                return enumOf(KernelEvent.Flags.class, value);
            case EVENT:
                return enumOf(KernelEventType.class, value);
            case VALUE:
                // No conversion exists for VALUE, so any non-regex filter on it throws, while a
                // "~" filter never reaches this method and is accepted.
                throw new UnsupportedOperationException("Filters cannot be defined on the 'value' field");
            default:
                return value;
        }
    }

    // Tries xsd:dateTime first and falls back to xsd:date, so both "2014-01-06T10:00:00" and
    // "2014-01-06" are accepted; any exception in the first attempt, including a failed cast, just
    // moves on to the second.
    static GregorianCalendar parseDate(final String str) {
        try {
            return (GregorianCalendar) DatatypeConverter.parseDateTime(str);
        }
        catch (Exception e) {
            // try again
        }
        try {
            return (GregorianCalendar) DatatypeConverter.parseDate(str);
        }
        catch (Exception e) {
            // Only the second failure is reported, as IllegalArgumentException carrying the
            // original text.
            throw new IllegalArgumentException("Invalid date/time value: " + str);
        }
    }

    // Resolves a constant by exact name, then by a case-insensitive scan, so "query" or "Query"
    // would find a constant named QUERY; a name with no match throws IllegalArgumentException
    // naming the enum type.
    private static <T extends Enum<T>, E extends Enum<E>> T enumOf(final Class<T> clazz, final String name) {
        try {
            return Enum.valueOf(clazz, name);
        }
        catch (Exception e) {
            // try again
        }
        for (T value : EnumSet.allOf(clazz)) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }

        throw new IllegalArgumentException("Not a valid " + clazz.getSimpleName() + ": " + name);
    }
}
