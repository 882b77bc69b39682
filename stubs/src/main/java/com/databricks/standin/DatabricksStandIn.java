package com.databricks.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.spark.sql.SparkSession;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for a Databricks workspace, which can't be had here: an HTTPS server on 127.0.0.1 that takes the REST calls
 * Drasator's Databricks client makes ({@code DatabricksComputeVirtualGraphMaterializer}) and runs the submitted jobs on
 * this machine, in Spark's local mode.
 * <ul>
 * <li>DBFS ({@code /api/2.0/dbfs/put}, {@code get-status}, {@code delete}): the files are those under a local folder
 * (DBFS path {@code /a/b} is {@code FOLDER/a/b}). A multipart {@code put} (the loader jar) is taken and not kept: jobs
 * run on the classes of this machine.</li>
 * <li>Jobs ({@code /api/2.1/jobs/create}, {@code run-now}, {@code runs/submit}, {@code runs/get}, {@code runs/cancel}):
 * a run calls the {@code main} of its tasks' {@code spark_jar_task.main_class_name} with the run's {@code jar_params}
 * (else the task's {@code parameters}), one run at a time, in a local Spark session. On the cluster DBFS is the default
 * file system and is mounted at {@code /dbfs}: a parameter that is an absolute path ({@code /a/b},
 * {@code /dbfs/a/b}, {@code dbfs:/a/b}) is given as the file under the folder.</li>
 * </ul>
 * Every call needs the bearer token the stand-in was made with. The certificate is self-signed (made by the JDK's
 * keytool for 127.0.0.1); {@link #trustStore()} is a PKCS12 store (password {@link #STORE_PASSWORD}) for clients to
 * trust it.
 */
public final class DatabricksStandIn implements AutoCloseable {

	public static final String STORE_PASSWORD = "standin";

	private static final ObjectMapper JSON = new ObjectMapper();

	private final File mFolder;

	private final String mToken;

	private final File mKeyStore;

	private final HttpsServer mServer;

	private final ExecutorService mRunner = Executors.newSingleThreadExecutor();

	// job ids beyond the int range, as the workspace's are
	private final AtomicLong mJobIds = new AtomicLong(1_000_000_000_000L);

	private final AtomicInteger mRunIds = new AtomicInteger(1000);

	private final Map<Long, JsonNode> mJobs = new ConcurrentHashMap<>();

	private final Map<Integer, Run> mRuns = new ConcurrentHashMap<>();

	private final List<String> mMainClasses = new CopyOnWriteArrayList<>();

	private static final class Run {
		final long mJobId;
		volatile String mLifeCycle = "PENDING";
		volatile String mResult;
		volatile String mMessage = "";
		volatile Future<?> mFuture;

		Run(long theJobId) {
			mJobId = theJobId;
		}
	}

	public DatabricksStandIn(final File theFolder, final String theToken) throws Exception {
		mFolder = theFolder;
		mToken = theToken;
		mKeyStore = File.createTempFile("databricks-standin", ".p12");
		mKeyStore.delete();
		final Process aKeytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
		                                            "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
		                                            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
		                                            "-storetype", "PKCS12", "-keystore", mKeyStore.getPath(),
		                                            "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
				.redirectErrorStream(true).start();
		final String aOut = new String(aKeytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (aKeytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + aOut);
		}
		final KeyStore aStore = KeyStore.getInstance("PKCS12");
		try (InputStream aIn = new FileInputStream(mKeyStore)) {
			aStore.load(aIn, STORE_PASSWORD.toCharArray());
		}
		final KeyManagerFactory aKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		aKeys.init(aStore, STORE_PASSWORD.toCharArray());
		final SSLContext aContext = SSLContext.getInstance("TLS");
		aContext.init(aKeys.getKeyManagers(), null, null);

		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(aContext));
		mServer.createContext("/api/", this::handle);
		mServer.start();
	}

	/**
	 * The workspace's host name as the client takes it ({@code external.compute.host.name}): {@code 127.0.0.1:PORT}.
	 */
	public String hostName() {
		return "127.0.0.1:" + mServer.getAddress().getPort();
	}

	public File trustStore() {
		return mKeyStore;
	}

	/**
	 * The main classes of the tasks of the runs queued so far ({@code run-now} and {@code runs/submit}), in order.
	 */
	public List<String> mainClasses() {
		return new ArrayList<>(mMainClasses);
	}

	@Override
	public void close() {
		mServer.stop(0);
		mRunner.shutdownNow();
		mKeyStore.delete();
	}

	private File dbfs(final String thePath) {
		String aPath = thePath.startsWith("dbfs:") ? thePath.substring(5) : thePath;
		aPath = aPath.startsWith("/dbfs/") ? aPath.substring(5) : aPath;
		return new File(mFolder, aPath);
	}

	private void handle(final HttpExchange theExchange) throws IOException {
		try {
			if (!("Bearer " + mToken).equals(theExchange.getRequestHeaders().getFirst("Authorization"))) {
				send(theExchange, 403, error("PERMISSION_DENIED", "Invalid access token."));
				return;
			}
			final String aRoute = theExchange.getRequestURI().getPath().substring("/api/".length());
			final Map<String, String> aQuery = query(theExchange.getRequestURI().getRawQuery());
			final byte[] aBody = theExchange.getRequestBody().readAllBytes();
			final String aType = String.valueOf(theExchange.getRequestHeaders().getFirst("Content-type"));
			final JsonNode aJson = aBody.length == 0 || aType.startsWith("multipart") ? JSON.createObjectNode() : JSON.readTree(aBody);
			final ObjectNode aReply = JSON.createObjectNode();
			switch (aRoute) {
				case "2.0/dbfs/put":
					if (!aType.startsWith("multipart")) {
						final File aFile = dbfs(aJson.get("path").asText());
						if (aFile.exists() && !aJson.path("overwrite").asBoolean(false)) {
							send(theExchange, 400, error("RESOURCE_ALREADY_EXISTS", "A file or directory already exists at the input path " + aJson.get("path").asText() + "."));
							return;
						}
						aFile.getParentFile().mkdirs();
						Files.write(aFile.toPath(), Base64.getDecoder().decode(aJson.path("contents").asText("")));
					}
					break;
				case "2.0/dbfs/get-status": {
					final File aFile = dbfs(aQuery.get("path"));
					if (!aFile.exists()) {
						send(theExchange, 404, error("RESOURCE_DOES_NOT_EXIST", "No file or directory exists on path " + aQuery.get("path") + "."));
						return;
					}
					aReply.put("path", aQuery.get("path")).put("is_dir", aFile.isDirectory()).put("file_size", aFile.length());
					break;
				}
				case "2.0/dbfs/delete":
					dbfs(aJson.get("path").asText()).delete();
					break;
				case "2.1/jobs/create": {
					final long aJobId = mJobIds.incrementAndGet();
					mJobs.put(aJobId, aJson);
					aReply.put("job_id", aJobId);
					break;
				}
				case "2.1/jobs/run-now": {
					final long aJobId = aJson.get("job_id").asLong();
					final JsonNode aJob = mJobs.get(aJobId);
					if (aJob == null) {
						send(theExchange, 400, error("INVALID_PARAMETER_VALUE", "Job " + aJobId + " does not exist."));
						return;
					}
					aReply.put("run_id", run(aJobId, aJob.path("tasks"), aJson.get("jar_params")));
					break;
				}
				case "2.1/jobs/runs/submit":
					aReply.put("run_id", run(0, aJson.path("tasks"), null));
					break;
				case "2.1/jobs/runs/get": {
					final int aRunId = Integer.parseInt(aQuery.get("run_id"));
					final Run aRun = mRuns.get(aRunId);
					if (aRun == null) {
						send(theExchange, 400, error("INVALID_PARAMETER_VALUE", "Run " + aRunId + " does not exist."));
						return;
					}
					aReply.put("job_id", aRun.mJobId).put("run_id", aRunId);
					final ObjectNode aState = aReply.putObject("state").put("life_cycle_state", aRun.mLifeCycle).put("state_message", aRun.mMessage);
					if (aRun.mResult != null) {
						aState.put("result_state", aRun.mResult);
					}
					break;
				}
				case "2.1/jobs/runs/cancel": {
					final Run aRun = mRuns.get(aJson.get("run_id").asInt());
					if (aRun != null && aRun.mFuture.cancel(true)) {
						aRun.mLifeCycle = "TERMINATED";
						aRun.mResult = "CANCELED";
					}
					break;
				}
				default:
					send(theExchange, 404, error("ENDPOINT_NOT_FOUND", "No API found for '" + theExchange.getRequestMethod() + " /api/" + aRoute + "'"));
					return;
			}
			send(theExchange, 200, aReply);
		}
		catch (RuntimeException e) {
			send(theExchange, 400, error("INVALID_PARAMETER_VALUE", String.valueOf(e.getMessage())));
		}
	}

	/**
	 * Queues a run of the given tasks, each with the given parameters or, without them, its own.
	 */
	private int run(final long theJobId, final JsonNode theTasks, final JsonNode theJarParams) {
		final int aRunId = mRunIds.incrementAndGet();
		final Run aRun = new Run(theJobId);
		mRuns.put(aRunId, aRun);
		theTasks.forEach(t -> mMainClasses.add(t.path("spark_jar_task").path("main_class_name").asText()));
		aRun.mFuture = mRunner.submit(() -> {
			aRun.mLifeCycle = "RUNNING";
			final SparkSession aSpark = SparkSession.builder().master("local[*]").appName("run-" + aRunId)
			                                        .config("spark.ui.enabled", "false").getOrCreate();
			try {
				for (JsonNode aTask : theTasks) {
					final List<String> aArgs = new ArrayList<>();
					for (JsonNode aParam : theJarParams != null ? theJarParams : aTask.path("spark_jar_task").path("parameters")) {
						final String aValue = aParam.asText();
						aArgs.add(aValue.startsWith("/") || aValue.startsWith("dbfs:/") ? dbfs(aValue).getPath() : aValue);
					}
					final Method aMain = Class.forName(aTask.path("spark_jar_task").path("main_class_name").asText()).getMethod("main", String[].class);
					aMain.invoke(null, (Object) aArgs.toArray(new String[0]));
				}
				aRun.mResult = "SUCCESS";
			}
			catch (Throwable e) {
				final Throwable aCause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
				aRun.mResult = "FAILED";
				aRun.mMessage = String.valueOf(aCause);
			}
			finally {
				aSpark.stop();
				aRun.mLifeCycle = "TERMINATED";
			}
		});
		return aRunId;
	}

	private static ObjectNode error(final String theCode, final String theMessage) {
		return JSON.createObjectNode().put("error_code", theCode).put("message", theMessage);
	}

	private static Map<String, String> query(final String theQuery) {
		final Map<String, String> aParams = new HashMap<>();
		if (theQuery != null) {
			for (String aPair : theQuery.split("&")) {
				final String[] aParts = aPair.split("=", 2);
				aParams.put(URLDecoder.decode(aParts[0], StandardCharsets.UTF_8), aParts.length > 1 ? URLDecoder.decode(aParts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return aParams;
	}

	private static void send(final HttpExchange theExchange, final int theCode, final JsonNode theBody) throws IOException {
		final byte[] aBytes = JSON.writeValueAsBytes(theBody);
		theExchange.getResponseHeaders().set("Content-Type", "application/json");
		theExchange.sendResponseHeaders(theCode, aBytes.length);
		try (OutputStream aOut = theExchange.getResponseBody()) {
			aOut.write(aBytes);
		}
	}
}
