/*
 * Runs a live cluster through the admin and client CLIs. startCluster launches ZooKeeper, then
 * stops the inherited test server and starts it again with cluster settings, creates the database
 * early, and only after that starts the second node. The static fields hold the processes and
 * ports that all tests share. Tests run in name order and depend on state left by earlier ones:
 * addedVirtualGraph sorts before standbyNode, and stopEndsEveryNode sorts last. stopCluster ends
 * the node processes first, then the inherited server, and ZooKeeper last.
 */
package com.selrobex.drasator.pack.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.ServerTestBase;
import com.selrobex.drasator.cli.CLIServerTestBase;
import com.selrobex.drasator.cli.admin.CLI;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ConfiguredCuratorFactory;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A cluster of two nodes on the ZooKeeper of {@code cluster zkstart}: the test server (restarted with the cluster
 * settings) and a second node in a JVM of its own ({@link ServerTestBase#main}), which joins once a database is on the
 * first; the {@code cluster} and {@code zk} commands against it. {@code cluster stop} ends the nodes (the standby
 * node too, which runs on once it joined): it runs last.
 * The virtual graph is added before the standby node starts, whose full sync of the system database carries it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterCommandsTest extends CLIServerTestBase {

	/**
	 * One triple in N-Triples form, loaded into early at startup and queried by several tests.
	 */
	private static final String DATA = "<urn:test:a> <urn:test:p> <urn:test:b> .\n";

	/**
	 * ZooKeeper's client port, chosen at startup and written into every node's settings.
	 */
	private static int zkPort;

	/**
	 * The zkstart JVM; stopCluster destroys it in finally, after the nodes.
	 */
	private static Process zooKeeper;

	/**
	 * Home of the second node, outside the test home; deleted after the class.
	 */
	private static File home2;

	private static int port2;

	/**
	 * The second node's JVM; stopEndsEveryNode expects it to exit on cluster stop.
	 */
	private static Process node2;

	/**
	 * Set only by the standby test, so it stays null if that test never launched the node;
	 * stopCluster and stopEndsEveryNode both allow for null.
	 */
	private static Process standby;

	/**
	 * Binds port 0 so the system picks a free port, and returns that port number once the socket
	 * is closed.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket aSocket = new ServerSocket(0)) {
			return aSocket.getLocalPort();
		}
	}

	/**
	 * Appends the cluster keys to the node's properties file and keeps what is already there; a
	 * new file starts with remote watchdog access off. For the standby home the standby keys
	 * written first are kept, and the watchdog line is not added.
	 */
	private static void settings(final File theHome, final int thePort) throws IOException {
		final File aFile = new File(theHome, "drasator.properties");
		FileUtils.writeStringToFile(aFile, (aFile.exists() ? FileUtils.readFileToString(aFile, StandardCharsets.UTF_8) : "watchdog.remote.access=false\n")
		                                   + "\npack.enabled=true\npack.zookeeper.address=127.0.0.1:" + zkPort
		                                   + "\npack.node.address=127.0.0.1:" + thePort + "\n", StandardCharsets.UTF_8);
	}

	/**
	 * Returns true only on HTTP 200 from the alive endpoint within the two-second timeouts; a
	 * refused connection or a timeout gives false, which is how stopEndsEveryNode sees the first
	 * node is down.
	 */
	private static boolean alive(final int thePort) {
		try {
			final HttpURLConnection aConn = (HttpURLConnection) new URL("http://127.0.0.1:" + thePort + "/admin/alive").openConnection();
			aConn.setConnectTimeout(2000);
			aConn.setReadTimeout(2000);
			return aConn.getResponseCode() == 200;
		}
		catch (IOException e) {
			return false;
		}
	}

	@BeforeClass
	public static void startCluster() throws Exception {
		final File aZkHome = Files.createTempDirectory(home.toPath(), "zk").toFile();
		zkPort = freePort();
		zooKeeper = ClusterZooKeeperCommandsTest.zkstart(aZkHome, zkPort, new File(aZkHome, "data"));

		// The inherited server is stopped before its settings change and started again so that it
		// reads them.
		stop();
		settings(home, port);
		start();
		drasatorAdmin("db", "create", "-n", "early", "--", file("early.ttl", DATA).toString());

		home2 = Files.createTempDirectory("drasator-home2").toFile();
		port2 = freePort();
		settings(home2, port2);
		// The second node runs ServerTestBase's main with its own home and port, and counts as
		// started once its log contains a line that is exactly "started".
		node2 = launch(new File(home2, "node.log"), "\nstarted\n", ServerTestBase.class.getName(), home2.getPath(), String.valueOf(port2));
	}

	/**
	 * A main of the build in a JVM of its own, with this JVM's options and class path, once it has printed the text
	 * given.
	 */
	private static Process launch(final File theLog, final String theStarted, final String... theMainAndArgs) throws Exception {
		final List<String> aCommand = new ArrayList<>();
		aCommand.add(System.getProperty("java.home") + "/bin/java");
		// Copies this JVM's input arguments so that the child runs with the same options.
		aCommand.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		aCommand.addAll(List.of("-cp", System.getProperty("java.class.path")));
		aCommand.addAll(List.of(theMainAndArgs));
		// Standard error is merged into the log file, and that file is polled for the start text.
		final Process aProcess = new ProcessBuilder(aCommand).redirectErrorStream(true).redirectOutput(theLog).start();
		String aOut = "";
		// Polls every 200 ms for up to 600 rounds, about two minutes, and stops early if the
		// process exits or the text appears.
		for (int i = 0; i < 600 && aProcess.isAlive() && !aOut.contains(theStarted); i++) {
			Thread.sleep(200);
			aOut = FileUtils.readFileToString(theLog, StandardCharsets.UTF_8);
		}
		// A process that never printed the text is killed so that it does not outlive the failing
		// test; the assertion then shows its whole log.
		if (!aOut.contains(theStarted)) {
			aProcess.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		}
		assertTrue(aOut, aOut.contains(theStarted));
		return aProcess;
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		try {
			// Either process may be null: the standby if its test never launched it, or node2 if
			// startCluster failed before launching it.
			for (Process aNode : new Process[] { node2, standby }) {
				if (aNode != null) {
					aNode.destroy();
					aNode.waitFor(60, TimeUnit.SECONDS);
				}
			}
			stop();
		}
		finally {
			if (zooKeeper != null) {
				zooKeeper.destroy();
				zooKeeper.waitFor(30, TimeUnit.SECONDS);
			}
			FileUtils.deleteQuietly(home2);
		}
	}

	/**
	 * URL of a database on the second node, in the form the client commands take.
	 */
	private static String node2(final String theDb) {
		return "http://127.0.0.1:" + port2 + "/" + theDb;
	}

	@Test
	public void aNodeThatJoinsLaterSyncsTheDatabases() {
		// early was created on the first node before node2 started, so its triple can be on node2
		// only through sync.
		assertEquals("Result: true", drasator("query", "execute", node2("early"), "ask { <urn:test:a> <urn:test:p> <urn:test:b> }").trim());
	}

	@Test
	public void dataAddedOnOneNodeIsReadOnTheOther() throws Exception {
		// The database is created through the admin CLI and written on the second node; the read
		// on the first node checks that the change travelled back.
		drasatorAdmin("db", "create", "-n", "shared");
		drasator("data", "add", node2("shared"), file("more.ttl", "<urn:test:b> <urn:test:p> <urn:test:c> .\n").toString());
		assertEquals("Result: true", drasator("query", "execute", db("shared"), "ask { <urn:test:b> <urn:test:p> <urn:test:c> }").trim());
	}

	@Test
	public void adminChangeGivesEveryNodeTheSameLastAdminTxId() {
		drasatorAdmin("db", "create", "-n", "txids");
		assertSameLastAdminTxId();
	}

	/**
	 * Takes the first "Last Admin TX ID" in the status, checks that ZooKeeper's system tx id
	 * equals it, then finds the next node's entry and checks that it matches too. The pattern
	 * relies on the exact label padding and the trailing newline.
	 */
	private static void assertSameLastAdminTxId() {
		final String aStatus = drasatorAdmin("cluster", "status");
		final Matcher aTxs = Pattern.compile("Last Admin TX ID         : (\\S+)\n").matcher(aStatus);
		assertTrue(aStatus, aTxs.find());
		final String aTx = aTxs.group(1);
		assertTrue(aStatus, aStatus.contains("Last System TX ID in ZK  : " + aTx + "\n"));
		assertTrue(aStatus, aTxs.find());
		assertEquals(aStatus, aTx, aTxs.group(1));
	}

	@Test
	public void constraintsAddedOnOneNodeHoldOnTheOther() throws Exception {
		// run asserts exit code 0, so a failed add fails here.
		ClusterZooKeeperCommandsTest.run(0, "icv", "add", db("early"), file("constraint.ttl", "<urn:test:p> <http://www.w3.org/2000/01/rdf-schema#range> <urn:test:C> .\n").toString());
		final String aConstraints = drasator("icv", "export", node2("early"));
		// The export from the second node shows the range constraint with the rdfs prefix, so the
		// constraint reached that node.
		assertTrue(aConstraints, aConstraints.contains("<urn:test:p> rdfs:range <urn:test:C>"));
		// <urn:test:b> is no <urn:test:C>
		final String aValid = drasator("icv", "validate", node2("early"));
		assertTrue(aValid, aValid.startsWith("Data is NOT valid."));
		// After the constraint change, both nodes again agree on the last admin tx id.
		assertSameLastAdminTxId();
	}

	@Test
	public void infoAndStatusShowBothNodesAndTheCoordinator() {
		// Exact output: the first node is the coordinator and node2 is the only other member; the
		// standby has not started yet in name order.
		assertEquals("Coordinator:\n   127.0.0.1:" + port + "\nNodes:\n   127.0.0.1:" + port2 + "\n", drasatorAdmin("cluster", "info"));
		final String aStatus = drasatorAdmin("cluster", "status");
		assertTrue(aStatus, aStatus.contains("Node                     : 127.0.0.1:" + port + " (Coordinator)\nType                     : FULL\n"));
		assertTrue(aStatus, aStatus.contains("Node                     : 127.0.0.1:" + port2 + "\nType                     : FULL\n"));
	}

	@Test
	public void metricsOfEveryNode() throws Exception {
		final String aMetrics = drasatorAdmin("cluster", "metrics");
		assertTrue(aMetrics, aMetrics.contains("Node                     : 127.0.0.1:" + port + " (Coordinator)\n"));
		// the joined node synced the first's databases in full
		final String aNode2 = aMetrics.substring(aMetrics.indexOf("Node                     : 127.0.0.1:" + port2 + "\n"));
		// The substring starts at node2's header, so these checks cover that node's section and
		// any that follow it.
		assertTrue(aMetrics, aNode2.contains("cluster.fullsync.failures: 0\n"));
		assertFalse(aMetrics, aNode2.contains("cluster.fullsync.success.count: 0\n"));
		// the watchdog of this node, started before it joined, monitors the database created since
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("com.drasator:type=databases,name=early")));
	}

	@Test
	public void estimateOfASyncIsJson() throws Exception {
		// A fresh random UUID is used for both ends of the estimated range; the estimate expected
		// back is zero bytes.
		final String aTx = UUID.randomUUID().toString();
		final HttpURLConnection aConn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/admin/cluster/early/sync/estimate/" + aTx + "/" + aTx).openConnection();
		// Basic authentication with the test user: "user:password" encoded as UTF-8 and then as
		// Base64.
		aConn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, aConn.getResponseCode());
		// a strict JSON parser, as the clients of other languages have
		assertEquals(0L, new ObjectMapper().readTree(aConn.getInputStream()).get("bytes").asLong());
	}

	@Test
	public void everyNodeAndDatabaseIsInZooKeeper() {
		// zk info indents two spaces per tree level; each node is listed under its address with a
		// ZooKeeper sequence suffix, and the first node holds the lower one.
		final String aTree = drasatorAdmin("zk", "info");
		assertTrue(aTree, aTree.contains("  databases\n    early\n"));
		assertTrue(aTree, aTree.contains("    127.0.0.1:" + port + "-0000000000\n"));
		assertTrue(aTree, aTree.contains("    127.0.0.1:" + port2 + "-0000000001\n"));
	}

	@Test
	public void diagnosticsReport() throws Exception {
		final File aZip = new File(home, "cluster-report.zip");
		assertEquals("Created the file: " + aZip.getPath() + "\n", drasatorAdmin("cluster", "diagnostics-report", "-o", aZip.getPath()));
		// each node's files, under its address
		try (ZipFile aFile = new ZipFile(aZip)) {
			// Entry names are the node's address followed by the file's path on that node.
			assertNotNull(aFile.getEntry("127.0.0.1:" + port + "/" + new File(home, "drasator.properties").getPath()));
			assertNotNull(aFile.getEntry("127.0.0.1:" + port2 + "/" + new File(home2, "drasator.properties").getPath()));
		}
	}

	@Test
	public void diagnosticsReportOfANameInUseKeepsTheLastAsOld() throws Exception {
		final File aZip = new File(home, "same-report.zip");
		// Three runs to the same path must each report success; afterwards a .old file sits beside
		// the report.
		for (int i = 0; i < 3; i++) {
			assertEquals("Created the file: " + aZip.getPath() + "\n", drasatorAdmin("cluster", "diagnostics-report", "-o", aZip.getPath()));
		}
		assertTrue(new File(aZip.getPath() + ".old").isFile());
	}

	@Test
	public void proxyRoutesRequestsToTheNodes() throws Exception {
		final File aHome = Files.createTempDirectory(home.toPath(), "proxy").toFile();
		final int aPort = freePort();
		// The proxy runs the CLI main in its own JVM with its own home and port, finds the cluster
		// through ZooKeeper, and counts as started once its log has the start text.
		final Process aProxy = launch(new File(aHome, "start.log"), "Proxy started at", CLI.class.getName(), "cluster", "proxystart", "--home", aHome.getPath(),
		                              "--bind", "127.0.0.1", "--port", String.valueOf(aPort), "--zkconnstr", "127.0.0.1:" + zkPort, "--user", USER, "--password", PASSWORD);
		try {
			final String aDb = "http://127.0.0.1:" + aPort + "/early";
			// A read through the proxy is answered by the cluster; the write through it then shows
			// up on node2.
			assertEquals("Result: true", drasator("query", "execute", aDb, "ask { <urn:test:a> <urn:test:p> <urn:test:b> }").trim());
			drasator("data", "add", aDb, file("proxied.ttl", "<urn:test:x> <urn:test:p> <urn:test:y> .\n").toString());
			assertEquals("Result: true", drasator("query", "execute", node2("early"), "ask { <urn:test:x> <urn:test:p> <urn:test:y> }").trim());
			// proxystop finds the proxy through its home, and the proxy process must have ended.
			assertEquals("Proxy was shut down successfully.\n", ClusterZooKeeperCommandsTest.run(0, "cluster", "proxystop", "--home", aHome.getPath()));
			assertFalse(aProxy.isAlive());
		}
		finally {
			// Runs even if an assertion failed, so the proxy JVM does not outlive the test.
			aProxy.destroy();
			aProxy.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	public void standbyNodePausesResumesAndJoins() throws Exception {
		final File aHome = Files.createTempDirectory(home.toPath(), "standby").toFile();
		final int aPort = freePort();
		// Standby settings are written first and then settings appends the cluster keys; the
		// one-second sync interval keeps the standby's syncing frequent.
		FileUtils.writeStringToFile(new File(aHome, "drasator.properties"), "pack.standby=true\npack.standby.node.sync.interval=1s\n", StandardCharsets.UTF_8);
		settings(aHome, aPort);
		// a transaction of the log (the bulk load of the creation is none) that the standby's first sync takes
		drasator("data", "add", db("early"), file("logged.ttl", "<urn:test:l> <urn:test:p> <urn:test:m> .\n").toString());
		// a standby node's start goes on syncing until it joins: it serves once synced
		standby = launch(new File(aHome, "node.log"), "The standby node finished synching with the cluster", ServerTestBase.class.getName(), aHome.getPath(), String.valueOf(aPort));
		final String aServer = "http://127.0.0.1:" + aPort;
		// Empty output means success; --wait with a one-minute limit is given so that the pause is
		// in effect before the next write.
		assertEquals("", ClusterZooKeeperCommandsTest.run(0, "--server", aServer, "cluster", "standby-pause", "--wait", "-t", "1m"));
		// data added on the cluster while the standby is paused is left to sync
		drasator("data", "add", db("early"), file("standby.ttl", "<urn:test:s> <urn:test:p> <urn:test:t> .\n").toString());
		// While paused, the status must show the ZooKeeper address, the PAUSED state, at least one
		// finished sync, and a non-zero backlog from the data added since.
		final String aStatus = ClusterZooKeeperCommandsTest.run(0, "--server", aServer, "cluster", "standby-status");
		assertTrue(aStatus, aStatus.contains("Cluster Sync Address     : 127.0.0.1:" + zkPort + "\n"));
		assertTrue(aStatus, aStatus.contains("State                    : PAUSED\n"));
		assertTrue(aStatus, aStatus.matches("(?s).*\nSync Count               : [1-9][0-9]*\n.*"));
		assertFalse(aStatus, aStatus.contains("Total Bytes To Sync      : 0\n"));
		// Resume, then start a sync by hand; afterwards no bytes are left to sync.
		assertEquals("", ClusterZooKeeperCommandsTest.run(0, "--server", aServer, "cluster", "standby-resume"));
		assertEquals("A sync attempt has been initiated for the node\n", ClusterZooKeeperCommandsTest.run(0, "--server", aServer, "cluster", "standby-attempt-sync"));
		final String aSynced = ClusterZooKeeperCommandsTest.run(0, "--server", aServer, "cluster", "standby-status");
		assertTrue(aSynced, aSynced.contains("Total Bytes To Sync      : 0\n"));
		// its partial sync of the data added while paused took the cluster's database options: none failed
		final String aSyncs = ClusterZooKeeperCommandsTest.run(0, "--server", aServer, "server", "metrics", "cluster.sync.failure.count");
		assertEquals(aSyncs, "cluster.sync.failure.count: 0\n", aSyncs);
		// a standby is no member until it joins as a full node
		assertFalse(drasatorAdmin("cluster", "info").contains("127.0.0.1:" + aPort));
		// After standby-join, cluster info is polled every 500 ms for up to a minute until the
		// standby's address appears.
		assertEquals("", ClusterZooKeeperCommandsTest.run(0, "--server", aServer, "cluster", "standby-join"));
		String aInfo = "";
		for (int i = 0; i < 120 && !aInfo.contains("127.0.0.1:" + aPort); i++) {
			Thread.sleep(500);
			aInfo = drasatorAdmin("cluster", "info");
		}
		assertTrue(aInfo, aInfo.contains("   127.0.0.1:" + aPort + "\n"));
		// the joined node loads the virtual graph of its synced system database once active
		String aList = "";
		// The same polling, against the joined node's own server.
		for (int i = 0; i < 120 && !aList.contains("virtual://people"); i++) {
			Thread.sleep(500);
			aList = ClusterZooKeeperCommandsTest.run(0, "--server", aServer, "virtual", "list");
		}
		assertTrue(aList, aList.contains("| virtual://people | data-source://people | *        | true   |\n"));
		// The triple added while the standby was paused can be read on the joined node.
		assertEquals("Result: true", drasator("query", "execute", aServer + "/early", "ask { <urn:test:s> <urn:test:p> <urn:test:t> }").trim());
	}

	@Test
	public void addedVirtualGraphIsListedOnTheOtherNode() throws Exception {
		// an in-memory database in each node's JVM, its table made on connecting
		final String aUrl = "jdbc:h2:mem:people;DB_CLOSE_DELAY=-1;INIT=create table if not exists person (id int primary key, name varchar(20))";
		// The graph is added through the first node with H2's URL, user sa with an empty password,
		// and the driver; the next lines read node2's list.
		assertEquals("Successfully added virtual graph people\n",
		             drasatorAdmin("virtual", "add", "-n", "people", file("people.properties", "jdbc.url=" + aUrl + "\njdbc.username=sa\njdbc.password=\njdbc.driver=org.h2.Driver\n").toString()));
		final String aList = ClusterZooKeeperCommandsTest.run(0, "--server", "http://127.0.0.1:" + port2, "virtual", "list");
		assertTrue(aList, aList.contains("| virtual://people | data-source://people | *        | true   |\n"));
	}

	@Test
	public void readOnlyClusterRefusesCommitsOnEveryNode() throws Exception {
		// The file is created once and used for the refused writes and for the final write that is
		// allowed.
		final String aData = file("readonly.ttl", "<urn:test:r> <urn:test:p> <urn:test:s> .\n").toString();
		// readonly-stop runs in finally, so later tests get a writable cluster even if an
		// assertion fails.
		assertEquals("The cluster is read only\n", drasatorAdmin("cluster", "readonly-start"));
		try {
			for (String aDb : List.of(db("early"), node2("early"))) {
				// Writes fail with the read-only message on both nodes, while the next query shows
				// that reads still work.
				final String aOut = drasatorFails("data", "add", aDb, aData);
				assertTrue(aOut, aOut.contains("The cluster is read only"));
			}
			assertEquals("Result: true", drasator("query", "execute", node2("early"), "ask { <urn:test:a> <urn:test:p> <urn:test:b> }").trim());
			// Creating a database through node2 fails with exit code 1.
			final String aCreate = ClusterZooKeeperCommandsTest.run(1, "--server", "http://127.0.0.1:" + port2, "db", "create", "-n", "rodb");
			assertTrue(aCreate, aCreate.contains("The cluster is read only"));
			// an admin change, which the second node forwards to the coordinator
			final String aDrop = ClusterZooKeeperCommandsTest.run(1, "--server", "http://127.0.0.1:" + port2, "db", "drop", "early");
			assertTrue(aDrop, aDrop.contains("The cluster is read only"));
			final String aStatus = drasatorAdmin("cluster", "status");
			// Every node's status line says read only: "true" appears and "false" does not.
			assertTrue(aStatus, aStatus.contains("Read Only Cluster        : true\n"));
			assertFalse(aStatus, aStatus.contains("Read Only Cluster        : false\n"));
		}
		finally {
			assertEquals("The cluster is no longer read only\n", drasatorAdmin("cluster", "readonly-stop"));
		}
		// After readonly-stop, a write on node2 can be read on the first node.
		drasator("data", "add", node2("early"), aData);
		assertEquals("Result: true", drasator("query", "execute", db("early"), "ask { <urn:test:r> <urn:test:p> <urn:test:s> }").trim());
	}

	@Test
	public void repairZkRestoresTheNodesTransactionIds() throws Exception {
		final String aEarly = "/drasator/cluster/4.3/databases/early";
		// A Curator client authenticated with the ZooKeeper auth string option, closed by
		// try-with-resources.
		try (CuratorFramework aZk = new ConfiguredCuratorFactory().newCurator("127.0.0.1:" + zkPort, Options.of(ClusterOptions.ZOOKEEPER_AUTH_STRING, "admin:admin"))) {
			// Keeps early's real id, replaces it with a random one and deletes system's node, so
			// zk-repair has both a wrong id and a missing one to fix.
			final byte[] aTx = aZk.getData().forPath(aEarly);
			aZk.setData().forPath(aEarly, UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
			aZk.delete().forPath("/drasator/cluster/4.3/databases/system");
			// the status shows no id where ZooKeeper lacks one
			assertTrue(drasatorAdmin("cluster", "status").contains("Last System TX ID in ZK  : null\n"));
			// zk-repair names each database it restored; early's id is the saved bytes again and
			// system's node exists again.
			assertEquals("Repaired the transaction ids in ZooKeeper of: early, system\n", drasatorAdmin("cluster", "zk-repair"));
			assertEquals(new String(aTx, StandardCharsets.UTF_8), new String(aZk.getData().forPath(aEarly), StandardCharsets.UTF_8));
			assertNotNull(aZk.checkExists().forPath("/drasator/cluster/4.3/databases/system"));
		}
		// A second run finds nothing to repair.
		assertEquals("ZooKeeper already held the transaction ids of the nodes\n", drasatorAdmin("cluster", "zk-repair"));
	}

	@Test
	public void stopEndsEveryNode() throws Exception {
		// Runs last by name order; the second node and the standby must exit within a minute, and
		// the first node's alive endpoint must stop answering.
		final String aOut = drasatorAdmin("cluster", "stop");
		assertTrue(aOut, aOut.contains("Cluster successfully received the shutdown request."));
		assertTrue(node2.waitFor(60, TimeUnit.SECONDS));
		// a node that started as a standby and joined ends too
		assertTrue(standby == null || standby.waitFor(60, TimeUnit.SECONDS));
		assertFalse(alive(port));
	}
}
