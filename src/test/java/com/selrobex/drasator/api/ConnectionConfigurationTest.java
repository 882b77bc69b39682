/*
 * Checks how a connection string splits into a server URL and options after semicolons.
 */
package com.selrobex.drasator.api;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The options of a connection string.
 */
public class ConnectionConfigurationTest {

	@Test
	public void aValueKeepsItsEqualsSigns() {
		// Only the first equals sign separates key from value, so the password stays a=b.
		ConnectionConfiguration aConfig = ConnectionConfiguration.from("http://localhost:5820;database=people;password=a=b");

		assertEquals("a=b", aConfig.get(ConnectionConfiguration.PASSWORD));
	}

	@Test
	public void theDatabaseOptionReplacesThePathDatabase() {
		// The database option wins over the path segment, and the server keeps its trailing slash.
		ConnectionConfiguration aConfig = ConnectionConfiguration.from("http://localhost:5820/people;database=other");

		assertEquals("http://localhost:5820/", aConfig.get(ConnectionConfiguration.SERVER));
		assertEquals("other", aConfig.get(ConnectionConfiguration.DATABASE));
	}
}
