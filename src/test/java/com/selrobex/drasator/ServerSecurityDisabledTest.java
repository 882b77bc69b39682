package com.selrobex.drasator;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.impl.ServerStart;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * {@code drasator-admin server start --disable-security}: anyone is let in.
 */
public class ServerSecurityDisabledTest extends SecurityTestBase {

	@BeforeClass
	public static void createDatabase() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("open").create(turtle("<urn:test:a> <urn:test:p> <urn:test:b> ."));
		}
	}

	@Test
	public void anyoneIsLetIn() throws Exception {
		admin(0, "user", "add", "-N", "pw_ned", "ned");
		has(query(1, "ned", "pw_ned", "open", "ask { ?s ?p ?o }"), "Permission denied.");

		// the same home, started as the user starts it
		stop();
		final String aOut = adminDb(0, "server", "start", "--disable-security", "--home", home.getAbsolutePath(),
		                            "--port", String.valueOf(port), "--bind", "127.0.0.1");
		try {
			assertTrue(aOut, aOut.contains("WARNING: All security for the Drasator Server has been disabled."));

			has(query(0, "ned", "pw_ned", "open", "ask { <urn:test:a> <urn:test:p> <urn:test:b> }"), "true");
			has(query(0, "nobody", "wrong", "open", "ask { <urn:test:a> <urn:test:p> <urn:test:b> }"), "true");
			assertEquals(200, ServerPermissionTest.get("open/size", null, null).statusCode());
		}
		finally {
			ServerStart.LAST_SERVER_STARTED.stop();
			ServerStart.LAST_DRASATOR_STARTED.shutdown();
		}
	}
}
