package com.selrobex.drasator.cli;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * {@code query execute} with a {@code SERVICE} to a second server on this machine: the database query endpoint of the
 * second server, called as a SPARQL endpoint (the program has one kind of remote service, {@code http(s)://}), with the
 * credentials the user gives the test server in {@code services.sdpass} of its home.
 */
public class CLIServiceQueryTest extends CLIServerTestBase {

	@BeforeClass
	public static void startRemote() throws Exception {
		// the user puts the credentials of the remote endpoints in the server's home (host:port:database:user:password;
		// the database is the first segment of the endpoint's path) and restarts the server
		Files.write(new File(home, "services.sdpass").toPath(), ("127.0.0.1:*:remote:" + USER + ":" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
		stop();
		start();
		startTarget();
		assertEquals(0, com.selrobex.drasator.cli.admin.CLI.instance().execute("--server", targetURL(), "db", "create", "-n", "remote", "--",
		                                                                         file("remote.ttl", "<urn:a> <urn:name> \"Ann\" . <urn:b> <urn:name> \"Bob\" .").toString()));
		drasatorAdmin("db", "create", "-n", "local", "--", file("local.ttl", "<urn:a> <urn:knows> <urn:b> .").toString());
	}

	@AfterClass
	public static void stopRemote() {
		stopTarget();
	}

	@Test
	public void serviceJoinsTheSecondServersDataWithLocalData() {
		final String aOut = drasator("query", "execute", "-f", "CSV", db("local"),
		                             "select ?x ?name { ?x <urn:knows> ?y SERVICE <" + targetURL() + "/remote/query> { ?y <urn:name> ?name } }");
		assertEquals("x,name\nurn:a,Bob\n", aOut.replace("\r\n", "\n"));
	}

	@Test
	public void serviceJoinsEachLocalSolution() {
		// the local solutions go to the endpoint in one batch: each keeps its own binding
		final String aOut = drasator("query", "execute", "-f", "CSV", db("local"),
		                             "select ?y ?name { VALUES ?y { <urn:a> <urn:b> } SERVICE <" + targetURL() + "/remote/query> { ?y <urn:name> ?name } } order by ?y");
		assertEquals("y,name\nurn:a,Ann\nurn:b,Bob\n", aOut.replace("\r\n", "\n"));
	}

	@Test
	public void silentServiceKeepsASolutionWhoseServiceIsALiteral() {
		final String aOut = drasator("query", "execute", "-f", "CSV", db("local"),
		                             "select ?y ?name { VALUES (?y ?svc) { (<urn:a> \"lit\") (<urn:b> <" + targetURL() + "/remote/query>) } SERVICE SILENT ?svc { ?y <urn:name> ?name } } order by ?y");
		assertEquals("y,name\nurn:a,\nurn:b,Bob\n", aOut.replace("\r\n", "\n"));
	}

	@Test
	public void serviceWithoutCredentialsIsRefused() {
		// services.sdpass has no entry for the host name localhost: the call goes without a login, the endpoint refuses it
		final String aOut = drasatorFails("query", "execute", db("local"),
		                                  "select ?name { SERVICE <http://localhost:" + targetPort + "/remote/query> { ?y <urn:name> ?name } }");
		assertTrue(aOut, aOut.contains("401"));
	}
}
