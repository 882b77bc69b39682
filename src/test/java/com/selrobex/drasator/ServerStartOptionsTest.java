package com.selrobex.drasator;

import com.selrobex.drasator.cli.impl.ServerStart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The options of {@code drasator-admin server start}, each test starting the home of the test server as the user does.
 */
public class ServerStartOptionsTest extends SecurityTestBase {

	private static final String STORE_PASSWORD = "changeit";

	private static File keystore;

	/**
	 * A self-signed certificate for 127.0.0.1 made with keytool, named in the home's drasator.properties as the
	 * server reads its key store.
	 */
	@BeforeClass
	public static void makeKeystore() throws Exception {
		keystore = new File(home, "test.p12");
		final Process aKeytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
		                                            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
		                                            "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
		                                            "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
			                         .inheritIO().start();
		assertEquals(0, aKeytool.waitFor());
		properties("javax.net.ssl.keyStore=" + keystore.getPath(),
		           "javax.net.ssl.keyStorePassword=" + STORE_PASSWORD,
		           "javax.net.ssl.keyStoreType=PKCS12");
	}

	private static void properties(final String... theLines) throws IOException {
		Files.write(new File(home, "drasator.properties").toPath(), ("\n" + String.join("\n", theLines) + "\n").getBytes(StandardCharsets.UTF_8),
		            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * Stops the test server and runs {@code drasator-admin server start} on its home with the given options.
	 */
	private static String serverStart(final String... theOptions) {
		stop();
		final String[] aArgs = { "server", "start", "--home", home.getAbsolutePath(), "--port", String.valueOf(port), "--bind", "127.0.0.1" };
		final String[] aAll = Arrays.copyOf(aArgs, aArgs.length + theOptions.length);
		System.arraycopy(theOptions, 0, aAll, aArgs.length, theOptions.length);
		return adminDb(0, aAll);
	}

	@After
	public void stopStarted() {
		if (ServerStart.LAST_SERVER_STARTED != null) {
			ServerStart.LAST_SERVER_STARTED.stop();
			ServerStart.LAST_SERVER_STARTED = null;
		}
		if (ServerStart.LAST_DRASATOR_STARTED != null) {
			ServerStart.LAST_DRASATOR_STARTED.shutdown();
			ServerStart.LAST_DRASATOR_STARTED = null;
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket aSocket = new ServerSocket(0)) {
			return aSocket.getLocalPort();
		}
	}

	/**
	 * GET of a URL as admin, with a client that trusts the test's certificate.
	 */
	private static HttpResponse<String> get(final String theURL, final String... theHeaders) throws Exception {
		final KeyStore aStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream aIn = new FileInputStream(keystore)) {
			aStore.load(aIn, STORE_PASSWORD.toCharArray());
		}
		final TrustManagerFactory aTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		aTrust.init(aStore);
		final SSLContext aContext = SSLContext.getInstance("TLS");
		aContext.init(null, aTrust.getTrustManagers(), null);
		final HttpRequest.Builder aRequest = HttpRequest.newBuilder(URI.create(theURL)).GET()
		                                                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		for (int i = 0; i < theHeaders.length; i += 2) {
			aRequest.header(theHeaders[i], theHeaders[i + 1]);
		}
		return HttpClient.newBuilder().sslContext(aContext).build().send(aRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void enableSsl() throws Exception {
		final int aSslPort = freePort();
		final String aOut = serverStart("--enable-ssl", "--ssl-port", String.valueOf(aSslPort));
		assertTrue(aOut, aOut.contains("HTTPS server available at https://127.0.0.1:" + aSslPort));
		assertEquals(200, get("https://127.0.0.1:" + aSslPort + "/admin/alive").statusCode());
		assertEquals(200, get(serverURL() + "/admin/alive").statusCode());
	}

	@Test
	public void requireSsl() throws Exception {
		final String aOut = serverStart("--require-ssl");
		assertTrue(aOut, aOut.contains("SSL is required for all incoming client connections."));
		assertEquals(200, get("https://127.0.0.1:" + port + "/admin/alive").statusCode());
		try {
			fail("plain HTTP answered: " + get(serverURL() + "/admin/alive").statusCode());
		}
		catch (IOException e) {
			// refused
		}
	}

	@Test
	public void noCors() throws Exception {
		final String aOrigin = "http://app.example";
		serverStart();
		assertEquals(aOrigin, "*", get(serverURL() + "/admin/alive", "Origin", aOrigin).headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		stopStarted();
		serverStart("--no-cors");
		final HttpResponse<String> aResponse = get(serverURL() + "/admin/alive", "Origin", aOrigin);
		assertEquals(200, aResponse.statusCode());
		assertFalse(aResponse.headers().toString(), aResponse.headers().firstValue("Access-Control-Allow-Origin").isPresent());
	}

	@Test
	public void userPoolSmallerThanTheProcessors() throws Exception {
		// 2 user threads, fewer than the processors of most hosts
		properties("thread.pool.user.size=2");
		serverStart();
		assertEquals(200, get(serverURL() + "/admin/alive").statusCode());
	}

	@Test
	public void bindAndPort() throws Exception {
		stop();
		final int aPort = freePort();
		final String aOut = adminDb(0, "server", "start", "--home", home.getAbsolutePath(), "--port", String.valueOf(aPort), "--bind", "127.0.0.1");
		assertTrue(aOut, aOut.contains("Drasator server is listening on 127.0.0.1."));
		assertTrue(aOut, aOut.contains("HTTP server available at http://127.0.0.1:" + aPort + "."));
		assertEquals(200, get("http://127.0.0.1:" + aPort + "/admin/alive").statusCode());
	}

	@Test
	public void webConsoleWhereWebRootIsSet() throws Exception {
		final File aRoot = Files.createTempDirectory(home.toPath(), "web").toFile();
		Files.write(new File(aRoot, "index.html").toPath(), "<html>console</html>".getBytes(StandardCharsets.UTF_8));
		properties("web.root=" + aRoot.getPath());
		serverStart();
		// the root serves the web root's index.html, as a file of the web root is served by its name
		for (String aPath : new String[] { "/", "/index.html" }) {
			final HttpResponse<String> aResponse = get(serverURL() + aPath);
			assertEquals(aPath, 200, aResponse.statusCode());
			assertEquals(aPath, "<html>console</html>", aResponse.body());
		}
	}
}
