package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.security.DrasatorAuthenticationException;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Users authenticated through Kerberos: a KDC served in process (Apache Kerby's SimpleKdcServer on 127.0.0.1) holds the
 * server's service principal, whose keytab the server is given ({@code krb5.keytab}), and the users' principals; a
 * user connects with the credential of a login with its keytab (SPNEGO), and the principal's name is translated to the
 * server's user ({@code krb5.user.translation.regex}), whose permissions hold.
 */
public class ServerKerberosRealmTest extends SecurityTestBase {

	private static SimpleKdcServer kdc;

	private static File keytabs;

	@BeforeClass
	public static void startKdcAndConfigureTheServer() throws Exception {
		keytabs = Files.createTempDirectory(home.toPath(), "kdc").toFile();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(keytabs);
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcRealm("EXAMPLE.ORG");
		kdc.setAllowUdp(false);
		try (ServerSocket aSocket = new ServerSocket(0)) {
			kdc.setKdcTcpPort(aSocket.getLocalPort());
		}
		kdc.init();
		kdc.start();
		System.setProperty("java.security.krb5.conf", new File(keytabs, "krb5.conf").getAbsolutePath());
		kdc.createAndExportPrincipals(new File(keytabs, "server.keytab"), "HTTP/127.0.0.1@EXAMPLE.ORG");
		kdc.createAndExportPrincipals(new File(keytabs, "lee.keytab"), "lee@EXAMPLE.ORG");
		kdc.createAndExportPrincipals(new File(keytabs, "max.keytab"), "max@EXAMPLE.ORG");

		stop();
		Files.write(new File(home, "drasator.properties").toPath(),
		            ("krb5.keytab = " + new File(keytabs, "server.keytab").getAbsolutePath() + "\n" +
		             "krb5.user.translation.regex = (.*)@EXAMPLE.ORG:$1\n").getBytes(StandardCharsets.UTF_8));
		start();
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("realm").create(turtle("<urn:test:a> <urn:test:p> <urn:test:b> ."));
		}
	}

	@AfterClass
	public static void stopKdc() throws Exception {
		System.clearProperty("java.security.krb5.conf");
		if (kdc != null) {
			kdc.stop();
		}
	}

	private static boolean ask(final String thePrincipal) {
		final File aKeytab = new File(keytabs, thePrincipal + ".keytab");
		try (Connection aConn = configuration("realm").credentialSupplier(() -> ConnectionCredentials.createKrb5Credential(aKeytab, thePrincipal + "@EXAMPLE.ORG", false))
		                                              .set(LoginConnectionConfiguration.KRB5_REVERSE_DNS, false)
		                                              .connect()) {
			return aConn.ask("ask { <urn:test:a> <urn:test:p> <urn:test:b> }").execute();
		}
	}

	@Test
	public void kerberosPrincipalLogsIn() {
		admin(0, "user", "add", "-N", "pw_lee", "lee");
		admin(0, "user", "grant", "-a", "read", "-o", "db:realm", "lee");
		assertTrue(ask("lee"));

		// a principal of the realm whom the server has no user for is refused
		try {
			ask("max");
			throw new AssertionError("max has no user on the server");
		}
		catch (DrasatorAuthenticationException e) {
			// refused
		}
	}
}
