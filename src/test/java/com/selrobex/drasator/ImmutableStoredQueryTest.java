/*
 * Writes an ImmutableStoredQuery, built with no trigger status, through Java serialization into a
 * byte array and reads it back. It checks that the read copy reports itself available and has a
 * null trigger status.
 */
package com.selrobex.drasator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An ImmutableStoredQuery as it comes back from Java serialization.
 */
public class ImmutableStoredQueryTest {

	@Test
	public void deserializedQueryIsAvailableWithoutTriggerStatus() throws Exception {
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		try (ObjectOutputStream aOut = new ObjectOutputStream(aBytes)) {
			// The try-with-resources closes the stream, flushing what was written, before the
			// bytes are read below.
			aOut.writeObject(ImmutableStoredQuery.builder().name("q").database("db").creator("admin").query("select * {?s ?p ?o}").build());
		}
		try (ObjectInputStream aIn = new ObjectInputStream(new ByteArrayInputStream(aBytes.toByteArray()))) {
			final StoredQuery aQuery = (StoredQuery) aIn.readObject();
			assertTrue(aQuery.isAvailable());
			assertNull(aQuery.getTriggerStatus());
		}
	}
}
