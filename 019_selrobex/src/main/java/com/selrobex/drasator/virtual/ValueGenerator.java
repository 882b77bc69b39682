/*
 * Turns the raw text of a relational result row into RDF values and dictionary ids. A
 * StringGenerator yields the text for a row; AbstractValueGenerator passes non-null text to a
 * subclass's createValue, and generate then adds the resulting value to the MappingDictionary to
 * get a long id. The IRI and blank node subclasses wrap the text directly. LiteralGenerator either
 * attaches a language tag from a second generator or reads the column again by datatype, using the
 * static timestamp helpers to build dateTime text.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.xml.datatype.XMLGregorianCalendar;

public interface ValueGenerator {

    /**
     * Passes a null zone, so the fields are read in the JVM default zone and no offset is set on
     * the result, because setTimezone is only reached when a zone is given.
     */
    static XMLGregorianCalendar timestampToXmlCal(Timestamp ts) {
        return timestampToXmlCal(ts, null);
    }

    // XMLGregorianCalendar does not have a method which accepts java.sql.Timestamp
    static XMLGregorianCalendar timestampToXmlCal(Timestamp ts, @Nullable TimeZone tz) {
        // Without a time zone the JVM default zone is used, so every field below is the wall-clock
        // reading of the timestamp in the zone that is also emitted as the offset.
        Calendar aCal = tz == null ? Calendar.getInstance() : Calendar.getInstance(tz);
        aCal.setTime(ts);

        XMLGregorianCalendar aXmlCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
        aXmlCal.setYear(aCal.get(Calendar.YEAR));
        aXmlCal.setMonth(1 + aCal.get(Calendar.MONTH));
        aXmlCal.setDay(aCal.get(Calendar.DATE));
        // XMLGregorianCalendar hours are [0,23], so use HOUR_OF_DAY rather than the 12-hour HOUR
        aXmlCal.setHour(aCal.get(Calendar.HOUR_OF_DAY));
        aXmlCal.setMinute(aCal.get(Calendar.MINUTE));
        aXmlCal.setSecond(aCal.get(Calendar.SECOND));
        if (tz != null) {
            // The zone's offset at this instant, with daylight savings only when in effect. For
            // example, a raw offset of 3,600,000 ms plus 3,600,000 ms of summer savings gives
            // 7,200,000 ms.
            int aOffsetMillis = tz.getOffset(ts.getTime());
            aXmlCal.setTimezone(aOffsetMillis / 1000 / 60);
        }
        // Generate the fractional second only if necessary, with nanosecond precision.
        if (ts.getNanos() > 0) {
            // The nanos become an unscaled value with scale 9; for example, 950000000 nanos give
            // 0.950000000, which is why the trailing-zero stripping below exists.
            aXmlCal.setFractionalSecond(new BigDecimal(BigInteger.valueOf(ts.getNanos()), 9));
        }

        return aXmlCal;

    }

    // XMLGregorianCalendar may add trailing zeros to a fraction of second, like
    // 2024-04-19T16:15:18.950000Z.
    // This method strips out trailing zeroes from a fraction of second.
    static String xmlDateTimeWithoutTrailingZeroes(XMLGregorianCalendar c) {
        // The lazy group keeps at least one digit and the lookahead requires the zero run to end
        // the number; for example, "18.950000Z" becomes "18.95Z" and "18.500" becomes "18.5".
        return c.toXMLFormat().replaceFirst("(\\.\\d+?)0+(?!\\d)", "$1");
    }

    /**
     * Returns null when the row yields no value for this generator.
     */
    Value generateValue( RelResult resultSet ) throws SQLException;

    /**
     * Returns the dictionary id of the row's value, or 0 when generateValue returns null.
     */
    long generate(RelResult resultSet) throws SQLException;

    interface StringGenerator {
        String generate(RelResult resultSet) throws SQLException;

        /**
         * -1 means the generator is not tied to a single result column; LiteralGenerator then
         * skips every typed branch that reads the column directly.
         */
        default int column() {
            return -1;
        }
    }

    abstract class AbstractValueGenerator implements ValueGenerator {

        protected final StringGenerator mGenerator;

        protected final MappingDictionary mDict;


        protected AbstractValueGenerator(MappingDictionary theDict, StringGenerator theGenerator) {
            mGenerator = theGenerator;
            mDict = theDict;
        }

        @Override
        public Value generateValue(RelResult resultSet) throws SQLException {
            String str = mGenerator.generate(resultSet);

            // createValue is never called with null text, so subclasses need no null check, and
            // typed column reads in LiteralGenerator only happen for rows whose text is non-null.
            return str == null ? null : createValue(str, resultSet);
        }

        @Override
        public long generate(RelResult resultSet) throws SQLException {
            Value value = generateValue(resultSet);
            // Every non-null value goes through mDict.add, so the dictionary decides which id a
            // repeated value gets.
            return value == null ? 0 : mDict.add(value);
        }

        /**
         * Builds the value from non-null text; the row is also passed so a subclass can read typed
         * columns or other generators from the same row.
         */
        protected abstract Value createValue(String theStr, RelResult rs) throws SQLException;

        @Override
        public String toString() {
            return "<" + mGenerator + ">";
        }
    }

    class IRIGenerator extends AbstractValueGenerator {

        public IRIGenerator(MappingDictionary theDict, StringGenerator theGenerator) {
            super(theDict, theGenerator);
        }

        @Override
        protected Value createValue(String theStr, RelResult resultSet) {
            return Values.iri(theStr);
        }

        @Override
        public String toString() {
            return "<" + mGenerator + ">";
        }
    }

    class BNodeGenerator extends AbstractValueGenerator {

        public BNodeGenerator(MappingDictionary theDict, StringGenerator theGenerator) {
            super(theDict, theGenerator);
        }

        @Override
        protected Value createValue(String theStr, RelResult resultSet) {
            return Values.bnode(theStr);
        }

        @Override
        public String toString() {
            return "_:" + mGenerator;
        }
    }

    class LiteralGenerator extends AbstractValueGenerator {

        private final VegaSqlDialect mDialect;

        private final ValueGenerator mLangGenerator;

        /**
         * Compared by equals against the XSD constants below to choose how the literal is built;
         * only consulted when there is no language generator.
         */
        protected final IRI mDatatype;

        public LiteralGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, StringGenerator theGenerator, ValueGenerator theLangGenerator, IRI theDatatype) {
            super(theDict, theGenerator);

            mDialect = theDialect;
            mLangGenerator = theLangGenerator;
            mDatatype = theDatatype;
        }

        @Override
        protected Value createValue(String theStr, RelResult rs) throws SQLException {
            // A language generator takes priority over the datatype: a null language value makes
            // the whole literal null (id 0), and the lexical form "_NO_LANG_" yields a plain
            // literal without a tag.
            if (mLangGenerator != null) {
                Value lang = mLangGenerator.generateValue(rs);
                return lang == null
                        ? null
                        : Value.lex(lang).equals("_NO_LANG_")
                            ? Values.literal(theStr)
                            : Values.literal(theStr, Value.lex(lang));
            } else if (mDatatype.equals(XSD.BOOLEAN) && mGenerator.column() != -1) {
                // Reads the column as a JDBC boolean rather than parsing theStr, so the lexical
                // form comes from the boolean literal, not the database text.
                return Values.literal(rs.getBoolean(mGenerator.column()));
            } else if (mDatatype.equals(XSD.DOUBLE)) {
                return Values.literal(theStr, XSD.DOUBLE);
            } else if (mDatatype.equals(XSD.DATETIME) && mGenerator.column() != -1) {
                // Unlike the DATETIMESTAMP branch, no zone is passed here, so the literal carries
                // the default-zone wall-clock time with no offset.
                Timestamp aTs = rs.getTimestamp(mGenerator.column());
                // Uses the current JVM timezone for transforming the value.
                return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(ValueGenerator.timestampToXmlCal(aTs)), mDatatype);
            } else if (mDatatype.equals(Datatype.DATETIMESTAMP.iri()) && mGenerator.column() != -1) {
                // The dialect builds the whole value, so zone handling for this type depends on
                // the database platform.
                return mDialect.getDatetimeStamp(rs, mGenerator.column());
            } else if (mDatatype.equals(XSD.DATE) && mGenerator.column() != -1) {
                // Build the date manually rather than relying on the driver's string format

                Date aDate = rs.getDate(mGenerator.column());
                // Uses the default-zone calendar, so the day fields are those of the JDBC date in
                // the JVM zone; no time zone is set on the result.
                Calendar aCal = Calendar.getInstance();
                aCal.setTime(aDate);
                XMLGregorianCalendar aXmlCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
                aXmlCal.setYear(aCal.get(Calendar.YEAR));
                aXmlCal.setMonth(1 + aCal.get(Calendar.MONTH));
                aXmlCal.setDay(aCal.get(Calendar.DATE));

                return Values.literal(aXmlCal, Datatype.DATE);
            }else if(mDatatype.equals(XSD.TIME)){
                // Replaces every space with 'T', for example "2024 12:30:00" style text becomes
                // "2024T12:30:00" — any space in the text is affected, not just the first.
                return Values.literal(theStr.replace(' ', 'T'), mDatatype);
            }

            // Fallback for all other datatypes, and for BOOLEAN, DATETIME, DATETIMESTAMP and DATE
            // when the generator has no column (column() is -1).
            return Values.literal(theStr, mDatatype);
        }

        @Override
        public String toString() {
            // Prints the datatype only when there is no language generator, matching the
            // precedence used in createValue.
            return '"' + String.valueOf(mGenerator) + '"' + (mLangGenerator == null ? ("^^<" + mDatatype + '>') : ('@' + mLangGenerator.toString()));
        }
    }
}
