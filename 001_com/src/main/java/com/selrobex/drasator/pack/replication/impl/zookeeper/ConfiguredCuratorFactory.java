/*
 * Builds and starts Curator ZooKeeper clients for the pack cluster. The configuration-based
 * newCurator copies the timeout, auth and retry settings onto ClusterOptions defaults, reads the
 * address from pack.zookeeper.address, and hands both to the string-and-options variant. That
 * variant drops unresolvable hosts from the connection string and requires a non-empty address and
 * digest auth string. It then builds the client through the overridable build hook, starts it and
 * blocks until it connects. Any failure along that path closes the partly built client and reaches
 * the caller as a DrasatorException.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.google.common.io.Closeables;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.utils.ZookeeperFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.pack.replication.ClusterOptions.CONNECTION_TIMEOUT;
import static com.selrobex.drasator.pack.replication.ClusterOptions.CURATOR_RETRY_COUNT;
import static com.selrobex.drasator.pack.replication.ClusterOptions.CURATOR_RETRY_DELAY;
import static com.selrobex.drasator.pack.replication.ClusterOptions.CURATOR_ZK_34;
import static com.selrobex.drasator.pack.replication.ClusterOptions.SESSION_TIMEOUT;
import static com.selrobex.drasator.pack.replication.ClusterOptions.ZOOKEEPER_AUTH_STRING;
import static com.selrobex.drasator.pack.replication.ClusterOptions.ZOOKEEPER_FACTORY;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Throwables.throwIfInstanceOf;
import static java.util.Arrays.asList;

/**
 * Initializes Curator clients from defaulted configuration settings.
 */
public class ConfiguredCuratorFactory implements CuratorFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(CuratorFactory.class);

	@Override
	public CuratorFramework newCurator(String theZKConnString, Options theZkClusterOptions) throws DrasatorException {
		LOGGER.debug("Initializing ZooKeeper instance");
		// Hosts are filtered before the emptiness check, so an address whose every host fails to
		// resolve becomes "" and fails with the same "address required" message as a missing
		// setting.
		theZKConnString = removeUnknownHosts(theZKConnString);
		if (isNullOrEmpty(theZKConnString)) {
			throw new DrasatorException("Can't initialize Drasator Cluster: `pack.zookeeper.address` setting is required in drasator.properties file.");
		}

		// The auth string is sent below as ZooKeeper "digest" credentials, so it must have the
		// username:password form.
		final String aZKAuthString = theZkClusterOptions.get(ZOOKEEPER_AUTH_STRING);
		if (isNullOrEmpty(aZKAuthString)) {
			throw new DrasatorException("Can't initialize Drasator Cluster: `pack.zookeeper.auth` setting username:password is required in drasator.properties file.");
		}

		// The client is declared outside the try so that the catch block can close one that was
		// built but failed to connect.
		CuratorFramework aFramework = null;

		try {
			// Ints.checkedCast throws if the milliseconds exceed int range (a duration over about
			// 24.8 days). The catch below wraps that in a DrasatorException.
			final int aConnTimeout = Ints.checkedCast(theZkClusterOptions.get(CONNECTION_TIMEOUT).getMillis());
			final int aSessionTimeout = Ints.checkedCast(theZkClusterOptions.get(SESSION_TIMEOUT).getMillis());
			// The retry count is narrowed with checkedCast like the timeouts, so an out-of-range
			// count fails here rather than silently truncating.
			final int aCuratorRetryCount = Ints.checkedCast(theZkClusterOptions.get(CURATOR_RETRY_COUNT));
			final int aCuratorRetryDelayMs = Ints.checkedCast(theZkClusterOptions.get(CURATOR_RETRY_DELAY).getMillis());
			final boolean aCuratorZK34 = theZkClusterOptions.get(CURATOR_ZK_34);
			final ZookeeperFactory zkFactory = theZkClusterOptions.get(ZOOKEEPER_FACTORY);

			// defaultData(null) gives nodes that are created without explicit data null content.
			// With RetryNTimes, a count of 3 and a delay of 1000 ms mean up to 3 retries of a
			// failed operation, spaced 1 s apart.
			aFramework = build(CuratorFrameworkFactory.builder()
					      .connectString(theZKConnString)
					      .defaultData(null)
					      .connectionTimeoutMs(aConnTimeout)
					      .sessionTimeoutMs(aSessionTimeout)
					      .retryPolicy(new RetryNTimes(aCuratorRetryCount, aCuratorRetryDelayMs))
					      .aclProvider(new ZkACLProvider())
					      .zookeeperFactory(zkFactory)
					      .zk34CompatibilityMode(aCuratorZK34)
					      .authorization("digest", aZKAuthString.getBytes()), theZkClusterOptions);

			// The client must be started before it can connect. blockUntilConnectedOrTimedOut then
			// waits up to the connection timeout.
			aFramework.start();
			final boolean aConnected = aFramework.getZookeeperClient().blockUntilConnectedOrTimedOut();
			// The DrasatorException thrown here is caught below, which closes the client and
			// rethrows it unwrapped.
			if (!aConnected || aFramework.getState() != CuratorFrameworkState.STARTED) {
				throw new DrasatorException("Couldn't connect to ZooKeeper: ZK startup timed out");
			}

			// The ZooKeeper server clamps the requested session timeout to its own bounds, which
			// by default are 2 to 20 ticks. For example, a request of 60000 ms against a 2000 ms
			// tick yields 40000. The mismatch is only logged, and the client is still returned.
			final int actualSessionTimeout = aFramework.getZookeeperClient().getZooKeeper().getSessionTimeout();
			if (actualSessionTimeout != aSessionTimeout) {
				LOGGER.warn("Session timeout for ZooKeeper client has been overriden by the ZooKeeper Server. Expected: {}, actual {}. Increase the tick time on the ZooKeeper server if this is not acceptable",
				            aSessionTimeout, actualSessionTimeout);
			}

			return aFramework;
		}
		catch (Throwable t) {
			// Throwable is caught so that even an Error or a checkedCast IllegalArgumentException
			// closes the started client before it propagates.
			LOGGER.error("Unable to initialize ZooKeeper", t);

			if (aFramework != null) {
				try {
					// Passing true tells Closeables to log and swallow any IOException from close.
					Closeables.close(aFramework, true);
				}
				catch (IOException theE) {
                    throw new AssertionError(theE);// since we won't get an exception
				}
			}

			// A DrasatorException is rethrown as is. Anything else is wrapped once.
			throwIfInstanceOf(t, DrasatorException.class);
			throw new DrasatorException(t);
		}
	}

	/**
	 * Only five settings are copied from the configuration. The ZK 3.4 compatibility flag and the
	 * ZookeeperFactory keep their ClusterOptions defaults.
	 */
	@Override
	public CuratorFramework newCurator(final DrasatorConfiguration config) throws DrasatorException {
		Options aClusterOptions = ClusterOptions.defaults();
		aClusterOptions.set(ClusterOptions.SESSION_TIMEOUT, config.get(ClusterOptions.SESSION_TIMEOUT));
		aClusterOptions.set(ClusterOptions.CONNECTION_TIMEOUT, config.get(ClusterOptions.CONNECTION_TIMEOUT));
		aClusterOptions.set(ClusterOptions.ZOOKEEPER_AUTH_STRING, config.get(ClusterOptions.ZOOKEEPER_AUTH_STRING));
		aClusterOptions.set(ClusterOptions.CURATOR_RETRY_COUNT, config.get(CURATOR_RETRY_COUNT));
		aClusterOptions.set(ClusterOptions.CURATOR_RETRY_DELAY, config.get(CURATOR_RETRY_DELAY));
		return newCurator(getZkConnString(config), aClusterOptions);
	}

	/**
	 * This is an extension point. Subclasses can adjust the preset builder, or read extraOptions,
	 * before building. The default ignores extraOptions and builds as-is.
	 */
	protected CuratorFramework build(final CuratorFrameworkFactory.Builder presetBuilder, Options extraOptions) {
		return presetBuilder.build();
	}

	/**
	 * Keeps the properties under pack.zookeeper, strips the "pack.zookeeper." prefix and reads
	 * "address", which yields the value of pack.zookeeper.address.
	 */
	private static String getZkConnString(DrasatorConfiguration configuration) {
		return configuration.asProperties()
				.select(theStr -> theStr.startsWith("pack.zookeeper"))
				.transformKeys(theStr -> theStr.substring("pack.zookeeper.".length()))
				.getProperty("address");
	}

	/*
	Drops the entries of the comma-separated connection string whose host is malformed or cannot be resolved
	 */
	private static String removeUnknownHosts(String theConnString) {
		// A null string is returned unchanged so that newCurator reports the address as missing.
		if (theConnString == null) {
			return null;
		}

		LOGGER.debug("Checking hosts in `pack.zookeeper.address` {}", theConnString);
		List<String> aConnStrings = asList(theConnString.split(","));

		List<String> aResolvableConnStrings = new ArrayList<>();
		for (String aConnString : aConnStrings) {
			try {
				aConnString = aConnString.trim();
				URI aUri = new URI("http://" + aConnString);
				// The result is discarded. The lookup only proves that the host resolves, and an
				// UnknownHostException drops the entry.
				InetAddress.getByName(aUri.getHost());
				aResolvableConnStrings.add(aConnString);
			} catch (UnknownHostException uEx) {
				LOGGER.warn("Unknown host {}, removing from `pack.zookeeper.address`", aConnString);
			} catch (URISyntaxException uEx) {
				LOGGER.warn("Invalid connection string {} format, removing from `pack.zookeeper.address`", aConnString);
			}
		}

		// Surviving entries keep their order and are trimmed. For example, "zk1:2181,
		// bad:2181,zk2:2181" becomes "zk1:2181,zk2:2181" when bad does not resolve.
		String aResolvableConnString = String.join(",", aResolvableConnStrings);
		// The counts differ only when an entry was removed. Trimming alone does not trigger this
		// log line.
		if (aResolvableConnStrings.size() != aConnStrings.size()) {
			LOGGER.info("Updated `pack.zookeeper.address` after removing unknown hosts: {}", aResolvableConnString);
		}

		return aResolvableConnString;
	}
}
