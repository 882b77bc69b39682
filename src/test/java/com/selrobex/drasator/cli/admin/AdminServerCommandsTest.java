package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.ServerTestBase;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.common.io.ByteStreams;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.SchedulerRepository;

import static com.selrobex.drasator.cli.admin.AdminDatabaseCommandsTest.cli;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code server}, {@code property} and {@code diagnostics} groups of {@code drasator-admin} and the admin routes,
 * run in process against the test server.
 */
public class AdminServerCommandsTest extends ServerTestBase {

	/**
	 * GET of a route of the server as admin: the status code, then the body.
	 */
	private static String get(final String thePath, final int theCode) throws Exception {
		final HttpURLConnection aConn = (HttpURLConnection) new URL(serverURL() + thePath).openConnection();
		aConn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		assertEquals(thePath, theCode, aConn.getResponseCode());
		final String aBody = new String(ByteStreams.toByteArray(theCode < 400 ? aConn.getInputStream() : aConn.getErrorStream()), StandardCharsets.UTF_8);
		System.out.println("== GET " + thePath + "\n" + aBody.substring(0, Math.min(aBody.length(), 300)));
		return aBody;
	}

	@Test
	public void serverStatus() {
		cli(0, "db", "create", "-n", "st1");
		final String aOut = cli(0, "server", "status");
		assertTrue(aOut, aOut.matches("(?s).*\\n\\| st1 .*"));
		assertTrue(aOut, aOut.contains("Uptime "));
		assertTrue(aOut, aOut.contains("Heap memory "));
	}

	@Test
	public void serverMetrics() {
		final String aOut = cli(0, "server", "metrics");
		assertTrue(aOut, aOut.contains("admin.threads.size"));
	}

	@Test
	public void serverMetricsWithThreadDump() {
		final String aOut = cli(0, "server", "metrics", "--threads", "jvm.threads");
		assertTrue(aOut, aOut.startsWith("jvm.threads") && aOut.contains("\"main\" id=1") && aOut.contains("\tat "));
	}

	@Test
	public void serverLogs() throws Exception {
		final File aZip = new File(home, "logs.zip");
		cli(0, "server", "logs", "-o", aZip.getPath());
		try (ZipFile aFile = new ZipFile(aZip)) {
			final java.util.List<String> aNames = new java.util.ArrayList<>();
			Collections.list(aFile.entries()).forEach(aEntry -> aNames.add(aEntry.getName()));
			// the storage's log in the home's data (the server's own messages go to standard error in the tests, and the
			// native layer's starrocks.log to the home of the first kernel of the JVM)
			assertTrue(aNames.toString(), aNames.contains("data/LOG"));
		}
		// --rotated takes the server's rotated logs too
		java.nio.file.Files.write(new File(home, "drasator.log.1").toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
		cli(0, "server", "logs", "--rotated", "-o", new File(home, "rotated.zip").getPath());
		try (ZipFile aFile = new ZipFile(new File(home, "rotated.zip"))) {
			assertTrue(aFile.getEntry("drasator.log.1") != null);
		}
		// without -o: drasator-report_YYYY-MM-DD_hh-mm-ss.zip in the current directory, as its help says
		final String aOut = cli(0, "server", "logs");
		final File aDefault = new File(aOut.substring(aOut.indexOf(": ") + 2).trim());
		try {
			assertTrue(aOut, aDefault.getName().matches("drasator-report_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.zip") && aDefault.getAbsoluteFile().getParentFile().equals(new File(System.getProperty("user.dir")).getAbsoluteFile()) && aDefault.isFile());
		}
		finally {
			aDefault.delete();
		}
	}

	@Test
	public void serverBackupSavesEveryDatabase() throws Exception {
		cli(0, "db", "create", "-n", "all1");
		cli(0, "db", "create", "-n", "all2");
		final File aDir = new File(home, "all-backups");
		final String aOut = cli(0, "server", "backup", aDir.getPath());
		assertTrue(aOut, aOut.contains(aDir.getPath()));
		assertTrue(aDir.list().length > 0);
		// to the default location: a database's own backup there stays
		cli(0, "db", "backup", "all1");
		cli(0, "server", "backup");
		assertTrue(new File(home, ".backup/all1").isDirectory());
	}

	@Test
	public void propertySetThenGet() throws Exception {
		cli(0, "property", "set", "query.timeout=3m");
		final String aOut = cli(0, "property", "get", "query.timeout");
		assertTrue(aOut, aOut.matches("(?s).*query\\.timeout\\s*\\|\\s*3m.*"));
		// more than one name: each is shown
		final String aBoth = cli(0, "property", "get", "query.timeout", "watchdog.remote.access");
		assertTrue(aBoth, aBoth.contains("query.timeout") && aBoth.contains("watchdog.remote.access"));
		// a POST of two properties sets both
		final HttpURLConnection aConn = (HttpURLConnection) new URL(serverURL() + "/admin/properties").openConnection();
		aConn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		aConn.setRequestProperty("Content-Type", "application/json");
		aConn.setDoOutput(true);
		aConn.getOutputStream().write("{\"query.timeout\": \"4m\", \"password.length.max\": \"512\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, aConn.getResponseCode());
		final String aTwo = cli(0, "property", "get", "query.timeout", "password.length.max");
		assertTrue(aTwo, aTwo.matches("(?s).*query\\.timeout\\s*\\|\\s*4m.*") && aTwo.matches("(?s).*password\\.length\\.max\\s*\\|\\s*512.*"));
	}

	@Test
	public void remoteDiagnosticsReport() throws Exception {
		final File aZip = new File(home, "report.zip");
		final String aOut = cli(0, "diagnostics", "report", "--remote", "-o", aZip.getPath());
		try (ZipFile aFile = new ZipFile(aZip)) {
			assertFalse(aOut, Collections.list(aFile.entries()).isEmpty());
		}
	}

	@Test
	public void aliveAndHealthcheck() throws Exception {
		get("/admin/alive", 200);
		get("/admin/healthcheck", 200);
	}

	@Test
	public void licenceExpiryShutdownIsScheduled() throws Exception {
		// the kernel schedules its shutdown job at the licence's expiry (a year on) plus the grace period (7 days)
		final long aExpected = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365 + 7);
		final java.util.List<Trigger> aTriggers = new java.util.ArrayList<>();
		for (Scheduler aScheduler : SchedulerRepository.getInstance().lookupAll()) {
			aTriggers.addAll(aScheduler.getTriggersOfJob(new JobKey("job:shutdown", "shutdown")));
		}
		assertEquals(aTriggers.toString(), 1, aTriggers.size());
		assertTrue(aTriggers.toString(), Math.abs(aTriggers.get(0).getStartTime().getTime() - aExpected) < TimeUnit.MINUTES.toMillis(5));
	}

	@Test
	public void memoryMonitorReportsTheProcessMemory() {
		// metrics are on: the kernel's memory monitor runs and its gauges are the server's metrics
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("memory-monitor")));
		final String aOut = cli(0, "server", "metrics");
		assertTrue(aOut, aOut.matches("(?s).*dbms\\.memory\\.system\\.rss\\W+[1-9].*"));
	}

	@Test
	public void configProperties() throws Exception {
		final String aBody = get("/admin/config_properties", 200);
		assertTrue(aBody, aBody.contains("query.timeout"));
	}
}
