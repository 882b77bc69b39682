package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The server stopped and started again on the same home still has the data and the statistics it wrote.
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

	@Test
	public void statisticsOutliveRestart() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			ServerDatabaseTest.createFromTurtle(aAdmin, "planned");
		}
		final String aQuery = "select * { ?s <urn:test:p> ?o }";
		final String aPlan;
		try (Connection aConn = connect("planned")) {
			// one triple more: the statistics stored at the creation are kept, and so are the estimates
			aConn.begin();
			aConn.update("insert data { <urn:test:x> <urn:test:p> <urn:test:y> }").execute();
			aConn.commit();
			aPlan = aConn.select(aQuery).explain();
		}
		stop();
		start();
		try (Connection aConn = connect("planned")) {
			assertEquals(aPlan, aConn.select(aQuery).explain());
		}
	}
}
