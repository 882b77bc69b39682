/*
 * Converts a Calcite literal into a Drasator Value by switching on the JDBC type code of its SQL
 * type and reading the literal as the Java class that fits that code. Any code not listed falls
 * through to an UnsupportedTranslation.
 */
package com.selrobex.drasator.virtual.vega;

import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConstants;

import org.apache.calcite.avatica.util.ByteString;
import org.apache.calcite.rex.RexLiteral;

public class RexLiteralToValue {

	public static Value rexLiteralToValue(final RexLiteral rl) {
		switch (rl.getType().getSqlTypeName().getJdbcOrdinal()) {
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.ROWID:
			case Types.BIT:
				// All integer-like codes, ROWID and BIT included, are read as a long and tagged as
				// INTEGER.
				return Values.literal(rl.getValueAs(Long.class).longValue(), Datatype.INTEGER);
			case Types.BOOLEAN:
				return Values.literal(rl.getValueAs(Boolean.class).booleanValue());
			case Types.DATE:
				// The date is copied into a UTC calendar, so the year, month and day read below
				// are the UTC ones.
				final GregorianCalendar aCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				aCal.setTime(rl.getValueAs(Calendar.class).getTime());
				// Calendar months start at zero, so March (2) becomes 3 in the XML date; the time
				// zone field is left undefined.
				return Values.literal(Values.DATATYPE_FACTORY.newXMLGregorianCalendarDate(
					aCal.get(Calendar.YEAR),
    					aCal.get(Calendar.MONTH) + 1,
    					aCal.get(Calendar.DAY_OF_MONTH),
    					DatatypeConstants.FIELD_UNDEFINED));
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return Values.literal(rl.getValueAs(BigDecimal.class));
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.NVARCHAR:
			case Types.NCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.NCLOB:
			case Types.SQLXML:
				return Values.literal(rl.getValueAs(String.class));
			case Types.BINARY:
			case Types.VARBINARY:
				return Values.literal(rl.getValueAs(ByteString.class).toString());
			case Types.TIMESTAMP:
				return Values.literal((GregorianCalendar) rl.getValueAs(Calendar.class));
		}

		throw new UnsupportedTranslation("Unknown literal: " + rl.toString() + " (type=" +
				rl.getTypeName() + ")");
	}
}
