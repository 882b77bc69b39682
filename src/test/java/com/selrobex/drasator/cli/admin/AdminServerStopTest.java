package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.ServerTestBase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import io.prometheus.client.CollectorRegistry;
import org.junit.Test;

import static com.selrobex.drasator.cli.admin.AdminDatabaseCommandsTest.cli;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * {@code drasator-admin server stop} against the test server: the server stops answering.
 */
public class AdminServerStopTest extends ServerTestBase {

	@Test
	public void serverStop() throws Exception {
		final String aOut = cli(0, "server", "stop");
		assertTrue(aOut, aOut.contains("successfully received the shutdown request"));
		try {
			final HttpURLConnection aConn = (HttpURLConnection) new URL(serverURL() + "/admin/alive").openConnection();
			aConn.setConnectTimeout(2000);
			aConn.setReadTimeout(2000);
			fail("still answering: " + aConn.getResponseCode());
		}
		catch (IOException e) {
			// stopped
		}
		// the stop runs on to its end on the request's thread: wait until it has released the server's metrics
		// exporter (from the JVM's one default registry), as the next server started in this JVM registers its own
		final long aEnd = System.currentTimeMillis() + 30000;
		while (CollectorRegistry.defaultRegistry.getSampleValue("admin_threads_active") != null && System.currentTimeMillis() < aEnd) {
			Thread.sleep(50);
		}
		assertNull(CollectorRegistry.defaultRegistry.getSampleValue("admin_threads_active"));
	}
}
