/*
 * Checks the offset and the instant of the XML calendar that ValueGenerator.timestampToXmlCal
 * builds from a Timestamp and a zone.
 */
package com.selrobex.drasator.virtual;

import java.sql.Timestamp;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ValueGeneratorTest {

	@Test
	public void winterTimestampGetsTheZonesWinterOffset() {
		final TimeZone aZone = TimeZone.getTimeZone("Europe/Berlin");

		// +01:00 in January, +02:00 only in summer
		assertEquals(60, ValueGenerator.timestampToXmlCal(Timestamp.valueOf("2024-01-15 12:00:00"), aZone).getTimezone());
		// getTimezone is in minutes, so 120 is +02:00.
		assertEquals(120, ValueGenerator.timestampToXmlCal(Timestamp.valueOf("2024-07-15 12:00:00"), aZone).getTimezone());
	}

	@Test
	public void zonedTimestampKeepsItsInstant() {
		final Timestamp aTs = new Timestamp(1705320000000L); // 2024-01-15T12:00:00Z

		// at least one of these zones differs from the JVM default zone
		for (String aZone : new String[] { "Asia/Tokyo", "America/New_York" }) {
			// Converting the calendar back to epoch milliseconds must give the original value for
			// each zone.
			assertEquals(aTs.getTime(), ValueGenerator.timestampToXmlCal(aTs, TimeZone.getTimeZone(aZone)).toGregorianCalendar().getTimeInMillis());
		}
	}
}
