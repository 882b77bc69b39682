/*
 * Supplies literal generators that build xsd:dateTime and xsd:date literals from typed JDBC values
 * read from the result row instead of from the column's string form. Every other datatype keeps
 * the inherited conversion. literalGenerator returns an anonymous LiteralGenerator whose
 * createValue chooses the path by the target datatype.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

public class MongoValueGeneratorFactory extends ValueGeneratorFactory.ValueGeneratorFactoryImpl {

    /**
     * Shared zone instance, so the zone is looked up once rather than on each date value.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Override
    public ValueGenerator.LiteralGenerator literalGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGenerator.StringGenerator theGenerator, ValueGenerator theLangGenerator, IRI theDatatype) {
        return new ValueGenerator.LiteralGenerator(theDialect, theDict, theGenerator, theLangGenerator, theDatatype) {
            @Override
            protected Value createValue(String theStr, RelResult rs) throws SQLException {
                // In both temporal branches theStr is ignored and the value is read again from rs
                // at the generator's column.
                if (mDatatype.equals(XSD.DATETIME)) {
                    // Read the value as a timestamp and serialize it using the default timezone
                    Timestamp aTs = rs.getTimestamp(mGenerator.column());
                    // Because the calendar is built in the JVM's default zone, the same stored
                    // instant can give different lexical forms on servers with different default
                    // zones.
                    return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(ValueGenerator.timestampToXmlCal(aTs, TimeZone.getDefault())), mDatatype);
                } else if (mDatatype.equals(XSD.DATE)) {
                    // Read the value as a java.sql.Date and take its date fields in UTC
                    Date aDate = rs.getDate(mGenerator.column());
                    // A new Calendar is made for each value because Calendar instances are mutable
                    // and cannot be shared between calls.
                    Calendar aCal = Calendar.getInstance(UTC);
                    aCal.setTime(aDate);

                    // A freshly created XMLGregorianCalendar has every field undefined, and only
                    // year, month and day are set below. The literal therefore carries no time and
                    // no timezone.
                    XMLGregorianCalendar aXmlCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
                    aXmlCal.setYear(aCal.get(Calendar.YEAR));
                    // Months in calendar values are zero-indexed, so we need to +1
                    aXmlCal.setMonth(1 + aCal.get(Calendar.MONTH));
                    aXmlCal.setDay(aCal.get(Calendar.DAY_OF_MONTH));
                    return Values.literal(aXmlCal);
                } else {
                    // Strings and all other datatypes fall through to the inherited handling of
                    // the string value.
                    return super.createValue(theStr, rs);
                }
            }
        };
    }
}
