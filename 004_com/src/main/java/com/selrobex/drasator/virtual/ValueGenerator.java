/*
 * Produces RDF terms and their dictionary ids from the current row of a JDBC result set. A
 * StringGenerator reads a string from the row. The abstract base turns a null string into a null
 * value and id 0; otherwise a subclass builds an IRI, blank node or literal, which generate then
 * adds to the mapping dictionary. The literal generator either uses a language tag or converts by
 * datatype, using the static timestamp helpers to format dateTime values.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.xml.datatype.XMLGregorianCalendar;

public interface ValueGenerator {

    /**
     * Returns null when the row yields no string for this term.
     */
    @SuppressWarnings("ProhibitedExceptionDeclared")
    Value generateValue(ResultSet theResultSet) throws SQLException;

    /**
     * Returns the dictionary id of the generated value, or 0 when generateValue gave null.
     */
    @SuppressWarnings("ProhibitedExceptionDeclared")
    long generate(ResultSet theResultSet) throws SQLException;

    abstract class AbstractValueGenerator implements ValueGenerator {

        protected final StringGenerator mGenerator;

        protected final MappingDictionary mDict;

        protected AbstractValueGenerator(final MappingDictionary theDict, final StringGenerator theGenerator) {
            mGenerator = theGenerator;
            mDict = theDict;
        }

        public Value generateValue(ResultSet theResultSet) throws SQLException {
            final String aStr = mGenerator.generate(theResultSet);

            // createValue is reached only with a non-null string, so subclasses need not test for
            // null.
            return aStr == null ? null : createValue(aStr, theResultSet);
        }

        public long generate(ResultSet theResultSet) throws SQLException {
            final Value aValue = generateValue(theResultSet);

            // mDict.add is called on every row with a value, so repeated terms rely on the
            // dictionary returning their existing id.
            return aValue == null ? 0 : mDict.add(aValue);
        }

        protected abstract Value createValue(String theStr, ResultSet theResultSet) throws SQLException;

        public String toString() {
            return "<" + mGenerator + ">";
        }
    }

    class IRIGenerator extends AbstractValueGenerator {
        public IRIGenerator(MappingDictionary theDict, StringGenerator theGenerator) {
            super(theDict, theGenerator);
        }

        protected Value createValue(final String theStr, final ResultSet theResultSet) {
            return Values.iri(theStr);
        }

        public String toString() {
            return "<" + mGenerator + ">";
        }
    }

    class BNodeGenerator extends AbstractValueGenerator {
        public BNodeGenerator(MappingDictionary theDict, StringGenerator theGenerator) {
            super(theDict, theGenerator);
        }

        protected Value createValue(final String theStr, final ResultSet theResultSet) {
            return Values.bnode(theStr);
        }

        public String toString() {
            return "_:" + mGenerator;
        }
    }

    class LiteralGenerator extends AbstractValueGenerator {

        private final VegaSqlDialect mDialect;

        private final ValueGenerator mLangGenerator;

        protected final IRI mDatatype;

        public LiteralGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, StringGenerator theGenerator, ValueGenerator theLangGenerator, IRI theDatatype) {
            super(theDict, theGenerator);
            mDialect = theDialect;
            mLangGenerator = theLangGenerator;
            mDatatype = theDatatype;
        }

        /**
         * The first matching branch wins. The language generator is checked first, so a literal
         * with a language ignores mDatatype completely.
         */
        protected Value createValue(final String theStr, final ResultSet rs) throws SQLException {
            if (mLangGenerator != null) {
                // The lexical form of the language generator's value becomes the tag.
                return Values.literal(theStr, Value.lex(mLangGenerator.generateValue(rs)));
            }
            else if (mDatatype.equals(XSD.BOOLEAN)) {
                // Reads the boolean from the column itself. The generated string only decided, in
                // generateValue, that the value is not null.
                return Values.literal(rs.getBoolean(mGenerator.column()));
            }
            else if (mDatatype.equals(XSD.DOUBLE)) {
                return Values.literal(theStr, XSD.DOUBLE);
            }
            else if (mDatatype.equals(XSD.DATETIME)) {
                // The timestamp is read from the column and formatted with no zone, using the JVM
                // default time zone's fields; the fraction is then trimmed by the helper below.
                final java.sql.Timestamp aTs = rs.getTimestamp(mGenerator.column());
                // strip trailing zeroes (eg. .31190000 --> .3119)
                return Values.literal(xmlDateTimeWithoutTrailingZeroes(timestampToXmlCal(aTs)), mDatatype);
            }

            else if (mDatatype.equals(Datatype.DATETIMESTAMP.iri())) {
                // The dialect reads and builds this value itself from the column index.
                return mDialect.getDatetimeStamp(rs, mGenerator.column());
            }
            else if (mDatatype.equals(XSD.DATE)) {
                final java.sql.Date aDate = rs.getDate(mGenerator.column());

                // keep only year, month and day of the date
                Calendar aCal = Calendar.getInstance();
                aCal.setTime(aDate);
                final XMLGregorianCalendar aXmlCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();

                aXmlCal.setYear(aCal.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so January comes out as 0 and is stored as 1.
                aXmlCal.setMonth(aCal.get(Calendar.MONTH) + 1);
                aXmlCal.setDay(aCal.get(Calendar.DAY_OF_MONTH));
                return Values.literal(aXmlCal, Datatype.DATE);
            }
            else if (mDatatype.equals(XSD.TIME)) {
                // Replace all occurrences of ' ' with 'T' in the string of the ISO 8601 representation.
                final String v = theStr.replace(' ', 'T');
                return Values.literal(v, mDatatype);
            }

            // Any other datatype keeps the generated string unchanged as its lexical form.
            return Values.literal(theStr, mDatatype);
        }

        public String toString() {
            // Renders as the quoted generator followed by either ^^<datatype> or @ and the
            // language generator.
            return "\"" + mGenerator + "\"" + (mLangGenerator == null ? "^^<" + mDatatype + ">" : "@" + mLangGenerator);
        }
    }

    static XMLGregorianCalendar timestampToXmlCal(java.sql.Timestamp ts) {
        // With no zone given, the XML calendar's timezone stays undefined, so its XML form carries
        // no offset suffix.
        return timestampToXmlCal(ts, null);
    }

    static XMLGregorianCalendar timestampToXmlCal(java.sql.Timestamp theTimestamp, @Nullable final TimeZone thetz) {
        // The calendar uses the JVM default time zone, so the copied fields are wall-clock values
        // in that zone.
        final java.util.Calendar aCal = java.util.Calendar.getInstance();
        aCal.setTime(theTimestamp);
        final XMLGregorianCalendar aXmlCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();

        // layout is year/month(number)/day; the month numbers in GregorianCalendar go from 0=Jan to 11=Dec
        aXmlCal.setYear(aCal.get(java.util.Calendar.YEAR));
        aXmlCal.setMonth(aCal.get(java.util.Calendar.MONTH) + 1);
        aXmlCal.setDay(aCal.get(java.util.Calendar.DAY_OF_MONTH));
        aXmlCal.setHour(aCal.get(java.util.Calendar.HOUR_OF_DAY));
        aXmlCal.setMinute(aCal.get(java.util.Calendar.MINUTE));
        // Only whole seconds are set here; the fraction is added separately below from the nanos.
        aXmlCal.setSecond(aCal.get(java.util.Calendar.SECOND));

        if (thetz != null) {
            // Offset in minutes at this instant, including DST savings only when in effect,
            // e.g. 3600000 + 3600000 ms = 120 minutes.
            final int aOffsetMillis = thetz.getOffset(theTimestamp.getTime());
            // convert to min
            aXmlCal.setTimezone(aOffsetMillis / 1000 / 60);
        }

        // only set the fractional second when there are nanos; the value has a scale of 9 digits
        if (theTimestamp.getNanos() > 0) {
            // For example, 311900000 nanos with scale 9 gives 0.311900000, which keeps its
            // trailing zeros until the formatter strips them.
            final BigDecimal bd = new BigDecimal(BigInteger.valueOf(theTimestamp.getNanos()), 9);
            aXmlCal.setFractionalSecond(bd);
        }

        return aXmlCal;
    }

    static String xmlDateTimeWithoutTrailingZeroes(XMLGregorianCalendar c) {
        // Removes trailing zeros after the last non-zero fractional digit, so .311900000 becomes
        // .3119 and .500 becomes .5. The negative lookahead makes the zero run end the digit
        // sequence.
        return c.toXMLFormat().replaceFirst("(\\.\\d*?[1-9])0+(?!\\d)", "$1");
    }

    /**
     * Supplies the raw string for one term from the current row; a null result means the term is
     * absent.
     */
    interface StringGenerator {

        @SuppressWarnings("ProhibitedExceptionDeclared")
        public String generate(ResultSet theResultSet) throws SQLException;

        /**
         * The default is -1. The boolean, dateTime, dateTimeStamp and date branches pass column()
         * straight to ResultSet getters, so those datatypes need a generator that returns a real
         * JDBC column index.
         */
        public default int column() {
            return -1;
        }
    }
}
