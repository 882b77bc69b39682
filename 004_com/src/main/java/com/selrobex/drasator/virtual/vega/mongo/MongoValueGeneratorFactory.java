/*
 * Supplies literal generators for Mongo-backed virtual graphs that build xsd:dateTime and xsd:date
 * values from the column's typed value in the result set rather than from its string form. Every
 * other datatype goes through the inherited conversion. literalGenerator returns an anonymous
 * LiteralGenerator whose createValue chooses the conversion by the generator's datatype.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * (Slightly) customized value generator factory for Mongo-backed virtual graphs.
 * At a minimum, post-process date and dtm columns.
 */
public class MongoValueGeneratorFactory extends ValueGeneratorFactory.ValueGeneratorFactoryImpl {

    /**
     * Shared zone used to read the calendar fields of date columns.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public MongoValueGeneratorFactory() {
    }

    @Override
    public ValueGenerator.LiteralGenerator literalGenerator(final VegaSqlDialect theDialect,
                                                            final MappingDictionary theDict,
                                                            final ValueGenerator.StringGenerator theGenerator,
                                                            final ValueGenerator theLangGenerator,
                                                            final IRI theDatatype) {
        // The anonymous subclass reads mDatatype and mGenerator, which it inherits from
        // LiteralGenerator.
        return new ValueGenerator.LiteralGenerator(theDialect, theDict, theGenerator, theLangGenerator, theDatatype) {
            @Override
            protected Value createValue(final String theStr, final ResultSet rs) throws SQLException {
                // For dateTime the string argument is ignored: the timestamp is read from the
                // generator's column and converted in the JVM default time zone. The XML form then
                // passes through xmlDateTimeWithoutTrailingZeroes.
                if (mDatatype.equals(XSD.DATETIME)) {
                    final Timestamp aTs = rs.getTimestamp(mGenerator.column());
                    return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(ValueGenerator.timestampToXmlCal(aTs, TimeZone.getDefault())), mDatatype);
                } else if (mDatatype.equals(XSD.DATE)) {
                    // Build an xsd:date from the year, month and day in UTC
                    final Date aDate = rs.getDate(mGenerator.column());
                    // The fields are read in UTC, so an instant at 00:00 UTC keeps its UTC day
                    // even on a JVM whose default zone is behind UTC, where the local day would be
                    // the previous one.
                    final Calendar aCal = Calendar.getInstance(UTC);
                    aCal.setTime(aDate);
                    // Only year, month and day are set below; the time and timezone fields of a
                    // new XMLGregorianCalendar stay undefined, so the value carries no time part.
                    final XMLGregorianCalendar aXmlCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
                    aXmlCal.setYear(aCal.get(Calendar.YEAR));
                    // Calendar months count from 0 and XML months from 1, so January (0) becomes
                    // 1.
                    aXmlCal.setMonth(1 + aCal.get(Calendar.MONTH));
                    aXmlCal.setDay(aCal.get(Calendar.DATE));
                    return Values.literal(aXmlCal);
                }
                // All other datatypes are built from the string value by the superclass.
                return super.createValue(theStr, rs);
            }
        };
    }
}
