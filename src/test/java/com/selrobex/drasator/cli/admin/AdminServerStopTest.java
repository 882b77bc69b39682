package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.ServerTestBase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import static com.selrobex.drasator.cli.admin.AdminDatabaseCommandsTest.cli;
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
	}
}
