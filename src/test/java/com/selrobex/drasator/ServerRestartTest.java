package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The server stopped and started again on the same home still has the data.
 */
public class ServerRestartTest extends ServerTestBase {

	@Test
	public void dataOutlivesRestart() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			ServerDatabaseTest.createFromTurtle(aAdmin, "kept");
		}
		stop();
		start();
		assertEquals(3, ServerDatabaseTest.size("kept"));
		try (Connection aConn = connect("kept")) {
			assertTrue(aConn.ask("ask { <urn:test:a> <urn:test:p> <urn:test:b> }").execute());
		}
	}
}
