package com.selrobex.drasator.watchdog;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.SystemStatusOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.drasator.watchdog.impl.DatabaseMXBeanImpl;
import com.selrobex.drasator.watchdog.impl.DrasatorDBMSBeanImpl;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance that registers a DBMS bean and one bean per database at startup, then keeps
 * their counters current from kernel events. Remote access over RMI is optional.
 */
@Singleton
public final class Watchdog implements KernelEventListener, KernelExtension {

	/**
	 * The JMX port to be used if none was provided in the configuration and RMI connectivity was asked for
	 */
	public static final int DEFAULT_PORT = 5833;

	/**
	 * The attribute name for a live watchdog connection
	 */
	public static final String WATCHDOG_LIVE_CONNECTION = "watchdog_live_conn";

	/**
	 * A property that is set to 'true' or 'false' indicating whether or not the watchdog is enabled
	 */
	public static final String PROP_WATCHDOG_ENABLED = "watchdog.enabled";
	/**
	 * Drasator property that controls the port the Watchdog server will use for remote support via RMI
	 */
	public static final String PROP_WATCHDOG_PORT = "watchdog.port";
	/**
	 * Drasator property that indicates whether remote access to the Watchdog should be enabled
	 */
	public static final String PROP_WATCHDOG_REMOTE_ACCESS = "watchdog.remote.access";

	/**
	 * The logger used by this class.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(Watchdog.class);

	private static final String RMI_SERVICE_URL = "service:jmx:rmi:///jndi/rmi://:%s/jmxrmi";

	/**
	 * The kernel that is monitored by this watchdog
	 */
	private final Provider<Kernel> mKernel;

	/**
	 * The license in use by this DBMS
	 */
	private final DrasatorLicense mLicense;

	/**
	 * Runs kernel calls as the watchdog super user
	 */
	private KernelAccess mKernelAccess;

	/**
	 * The type of the Drasator license that is in use
	 */
	private String mLicenseType = null;

	/**
	 * The bean server used for registering the Drasator mxbeans
	 */
	private final MBeanServer mServer;

	/**
	 * The default connector server that creates an RMI JMX connector server if
	 * remote access has been configured and is allowed
	 */
	private JMXConnectorServer mJmxConnectorServer = null;

	/**
	 * The RMI registry the connector server is bound in, null when remote access is off.
	 */
	private Registry mRegistry = null;

	/**
	 * The JMX beans of the databases, keyed by database name
	 */
	private final Map<String, DatabaseMXBeanImpl> mDatabaseMXBeanMap = Maps.newConcurrentMap();

	/**
	 * Whether the watchdog has already been initialized; initialization is only done once.
	 */
	private boolean initialized = false;

	/**
	 * ********* Various constants for the attribute strings ***************
	 */
	/**
	 * ********* Open connections per db ***************
	 */
	public static final String OPEN_CONNECTIONS = "OpenConnections";

	/**
	 * ********* Open transactions per db ***************
	 */
	public static final String OPEN_TRANSACTIONS = "OpenTransactions";

	/**
	 * ********* Queries started per second per database ***************
	 */
	public static final String QUERIES_PER_SECOND = "QueriesPerSecond";

	/**
	 * ********* Average query time per database ***************
	 */
	public static final String AVG_QUERY_TIME = "AverageQueryTime";

	/**
	 * ********* Running queries per database ***************
	 */
	public static final String RUNNING_QUERIES = "RunningQueries";

	/**
	 * The {@link ObjectName} used for the top-level (non-database-specific) instance of {@link DrasatorDBMSBeanImpl}
	 */
	private static ObjectName DBMS_OBJECT_NAME;

	static {
		try {
			// The name is a fixed literal, so the malformed case is not expected.
			DBMS_OBJECT_NAME = new ObjectName("com.drasator:type=DBMS");
		}
		catch (MalformedObjectNameException e) {
			throw new AssertionError();
		}
	}

	/**
	 * Set to false if the watchdog is disabled on startup
	 */
	private boolean mEnabled;

	/**
	 * Create a new Watchdog
	 *
	 * @param theKernelProvider the kernel whose metrics this Watchdog monitors
	 */
	@Inject
	public Watchdog(final Provider<Kernel> theKernelProvider, final DrasatorLicense theLicense) {
		mKernel = theKernelProvider;
		mServer = ManagementFactory.getPlatformMBeanServer();
		mLicense = theLicense;
		mEnabled = true;
	}

	@Override
	public void dispose() {
		shutDownWatchdog();
	}

	private Kernel kernel() {
		return mKernel.get();
	}

	private boolean disableWatchdog() {
		// Community licenses never run the watchdog. Otherwise it runs unless watchdog.enabled is
		// set to false.
		return mLicense.isCommunity() || !mKernel.get().getConfiguration().asProperties().getPropertyAsBoolean(PROP_WATCHDOG_ENABLED, true);
	}

	private KernelAccess kernelAccess() {
		// Created on first use because its constructor reads the kernel's security manager from
		// the provider.
		if (mKernelAccess == null) {
			mKernelAccess = new KernelAccess();
		}

		return mKernelAccess;
	}

	private void initWatchdog() {
		// Only a run that reaches the end leaves initialized set. Until then handleKernelEvent drops
		// every event after the Startup switch.
		if (!mEnabled || initialized) {
			return;
		}

		try {
			// The DBMS bean goes first, because getJMXMetadata treats its presence as the sign
			// that the watchdog is running.
			mServer.registerMBean(new DrasatorDBMSBeanImpl(mKernel.get().getHome().getAbsolutePath()), DBMS_OBJECT_NAME);

			// Remote access is on when the property is absent.
			boolean isRemoteAccess = mKernel.get().getConfiguration().asProperties().getPropertyAsBoolean(PROP_WATCHDOG_REMOTE_ACCESS, true);
			if (isRemoteAccess) {
				try {

					// Only JREs whose vendor string contains "sun" try to load the exporter by
					// name.
					final boolean isSunJRE = Boolean.valueOf(System.getProperty("java.vendor")
					                                               .toLowerCase().contains("sun"));

					int aPort = mKernel.get().getConfiguration().asProperties().getPropertyAsInt(PROP_WATCHDOG_PORT, DEFAULT_PORT);
					String aServiceUrlStr = String.format(RMI_SERVICE_URL, aPort);

					/*
					 * Clients are authenticated with their Drasator credentials; the RMI objects of the
					 * connector server are exported through the PermanentExporter where it loads below.
					 */
					Map<String, Object> aEnvironment = new HashMap<String, Object>() {
						{
							put(JMXConnectorServer.AUTHENTICATOR, new DrasatorJmxAuthenticator(mKernel.get()));
						}
					};

					/*
					 * If the PermanentExporter cannot be loaded reflectively on a Sun JRE, don't fail,
					 * but launch a monitor thread that stops the connector server once the JVM can exit.
					 */
					boolean needCrazyMonitorThread = false;
					if (isSunJRE) {
						try {
							// The PermanentExporter is loaded by name. If loading fails, the monitor
							// thread stops the connector at exit instead.
							aEnvironment.put("com.sun.jmx.remote.rmi.exporter",
							                 Class.forName("com.selrobex.drasator.watchdog.PermanentExporter").newInstance());
						}
						catch (Throwable e) {
							needCrazyMonitorThread = true;
						}
					}

					// The registry must exist on the port before the connector starts, since the
					// service URL names "jmxrmi" in that registry. A failure here is a
					// RemoteException, an IOException, so it is logged and only local access
					// remains.
					mRegistry = LocateRegistry.createRegistry(aPort);

					mJmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(aServiceUrlStr), aEnvironment, mServer);
					mJmxConnectorServer.start();

					// Daemon so this thread never keeps the JVM alive itself.
					if (needCrazyMonitorThread) {
						Thread t = new JVMCanExitMonitorThread();
						t.setDaemon(true);
						t.start();
					}
				}
				catch (IOException e) {
					LOGGER.error("There was an error while starting the JMX connector server, JMX server will not be available remotely.", e);
				}
			}
		}
		catch (Exception e) {
			LOGGER.error("There was an error while registering the kernel jmx bean, watchdog could not be initialized", e);
			return;
		}

		//Database level initialization
		try {
			// Failing to register one database is logged and skipped. Only failing to list the
			// databases aborts initialization.
			for (String aDb : kernelAccess().list()) {
				try {
					DatabaseMXBeanImpl aBean = new DatabaseMXBeanImpl(kernel(), aDb);
					mDatabaseMXBeanMap.put(aDb, aBean);
					mServer.registerMBean(aBean, dbToObjectName(aDb));
				}
				catch (Exception e) {
					LOGGER.error("Cannot monitor {}, there was an error while registering with the JMX server", aDb, e);
				}

			}
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error initializing metrics for each database, watchdog could not be initialized", e);
			// Release the registry and the DBMS bean set up above; shutDownWatchdog clears the flag again.
			initialized = true;
			shutDownWatchdog();
			return;
		}

		initialized = true;
	}


	private synchronized void shutDownWatchdog() {
		try {
			// Null when remote access is off or its setup failed.
			if (mJmxConnectorServer != null) {
				mJmxConnectorServer.stop();
			}
		}
		catch (IOException e) {
			LOGGER.error("There was an error while stopping the watchdog.", e);
		}

		// The registry and the beans go with the kernel (once: dispose and the Shutdown event both end here), so that
		// another kernel of this JVM registers its own.
		if (initialized) {
			initialized = false;
			try {
				if (mRegistry != null) {
					UnicastRemoteObject.unexportObject(mRegistry, true);
				}
				mServer.unregisterMBean(DBMS_OBJECT_NAME);
				for (String aDb : mDatabaseMXBeanMap.keySet()) {
					if (mServer.isRegistered(dbToObjectName(aDb))) {
						mServer.unregisterMBean(dbToObjectName(aDb));
					}
				}
			}
			catch (IOException | InstanceNotFoundException | MBeanRegistrationException e) {
				LOGGER.error("There was an error while unregistering the watchdog's JMX beans.", e);
			}
		}
	}

	private static ObjectName dbToObjectName(String theDb) {
		try {
			// The database name is used as is; database "foo" gives
			// com.drasator:type=databases,name=foo.
			return new ObjectName("com.drasator:type=databases,name=" + theDb);
		}
		catch (MalformedObjectNameException e) {
			throw new AssertionError();
		}
	}

	/**
	 * Returns {@code true} if the {@link Watchdog} is capable of running, {@code false} otherwise.
	 *
	 * @return {@code true} if the {@link Watchdog} is capable of running, {@code false} otherwise
	 */
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Receives the kernel's events, as a listener and as a kernel extension, and hands them to handleKernelEvent.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void handleEvent(final KernelEvent theEvent) {
		handleKernelEvent(theEvent);
	}

	public <T> void handleKernelEvent(final KernelEvent<T> theEvent) {
		// Once disabled at Startup, no later event is handled.
		if (!mEnabled) {
			return;
		}

		if (theEvent == null) {
			return;
		}

		switch (theEvent.getType()) {
			case Startup:
				// The enabled state is only decided here. Until Startup, mEnabled is true so
				// events reach this switch.
				mEnabled = !disableWatchdog();
				initWatchdog();
				break;
			default:
		}

		//we cannot get started even if we have some enabled events before initialization
		if (!initialized) {
			return;
		}

		switch (theEvent.getType()) {
			case ConnectionOpen:
				// Events for a database with no bean, such as one whose registration failed, are
				// ignored.
				if (mDatabaseMXBeanMap.get(theEvent.getDB()) != null) {
					mDatabaseMXBeanMap.get(theEvent.getDB()).connectionOpened();
				}
				break;
			case ConnectionClose:
				if (mDatabaseMXBeanMap.get(theEvent.getDB()) != null) {
					mDatabaseMXBeanMap.get(theEvent.getDB()).connectionClosed();
				}
				break;
			case CreateDatabase:
				final String aDb = theEvent.getDB();

				DatabaseMXBeanImpl aBean = new DatabaseMXBeanImpl(kernel(), aDb);

				mDatabaseMXBeanMap.put(aDb, aBean);
				try {
					mServer.registerMBean(aBean, dbToObjectName(aDb));
				}
				catch (InstanceAlreadyExistsException e) {
					LOGGER.warn("A JMX bean for the database {} was re-registered", aDb);
				}
				catch (MBeanRegistrationException e) {
					LOGGER.error("There was an error registering the JMX bean for the new database {}", aDb, e);
				}
				catch (NotCompliantMBeanException e) {
					throw new AssertionError();
				}

				break;
			case TxBegin:
				DatabaseMXBeanImpl aBean1 = mDatabaseMXBeanMap.get(theEvent.getDB());
				if (aBean1 != null) {
					aBean1.transactionStarted();
				}
				break;
			case TxRollback:
			// Commit and rollback both close a transaction.
			case TxCommit:
				DatabaseMXBeanImpl aBean2 = mDatabaseMXBeanMap.get(theEvent.getDB());
				if (aBean2 != null) {
					aBean2.transactionFinished();
				}
				break;
			case Query:
				// Query events carry a QueryInfo value, and the database is taken from it.
				QueryInfo aInfo = (QueryInfo) theEvent.getValue();

				DatabaseMXBeanImpl aBean3 = mDatabaseMXBeanMap.get(aInfo.getDB());

				if (aBean3 != null) {
					aBean3.startQuery();
				}

				break;
			case QueryEnd:
				QueryInfo aInfo1 = (QueryInfo) theEvent.getValue();

				DatabaseMXBeanImpl aBean4 = mDatabaseMXBeanMap.get(aInfo1.getDB());

				if (aBean4 != null) {
					aBean4.finishQuery(aInfo1.getExecutionTime());
				}

				break;
			case DropDatabase:
				String aDb1 = theEvent.getDB();
				// Removed from the map before unregistering, so later events for the name are
				// ignored even if unregistering fails.
				mDatabaseMXBeanMap.remove(aDb1);
				try {
					mServer.unregisterMBean(dbToObjectName(aDb1));
				}
				catch (InstanceNotFoundException e) {
					LOGGER.warn("A JMX bean for the database {} does not exist, cannot remove.", aDb1);
				}
				catch (MBeanRegistrationException e) {
					LOGGER.error("There was an error unregistering the JMX bean for the dropped database {}", aDb1, e);
				}
				break;
			case Shutdown:
				// The remote connector is stopped and the beans unregistered from the platform server.
				shutDownWatchdog();
				break;
			default:
		}

	}

	/**
	 * Flattens the status into an immutable map keyed by property name. It fails in the same cases
	 * as getJMXMetadata.
	 */
	public Map<String, Object> getCurrentData() throws DrasatorException {
		Metadata theData = getJMXMetadata();
		ImmutableMap.Builder<String, Object> aMapBuilder = ImmutableMap.builder();
		for (MetaProperty aProp : theData) {
			aMapBuilder.put(aProp.getName(), theData.get(aProp));
		}
		return aMapBuilder.build();
	}

	public Metadata getJMXMetadata() throws DrasatorException {

		// Without the DBMS bean there is nothing to read, so this throws rather than returning an
		// empty status.
		if (!mServer.isRegistered(DBMS_OBJECT_NAME)) {
			throw new DrasatorException("No watchdog is registered");
		}
		Metadata aWatchdogStatus = Metadata.create();
		try {
			aWatchdogStatus.set(SystemStatusOptions.DBMS_HOME, mServer.getAttribute(DBMS_OBJECT_NAME, "Home").toString());
			aWatchdogStatus.set(SystemStatusOptions.DBMS_SYSTEM_OS, mServer.getAttribute(DBMS_OBJECT_NAME, "SystemInfo").toString());
			aWatchdogStatus.set(SystemStatusOptions.DBMS_VERSION, mServer.getAttribute(DBMS_OBJECT_NAME, "DrasatorInfo").toString());
			// The casts rely on the getter return types, e.g. getCpuUsage returns double.
			aWatchdogStatus.set(WatchdogOptions.DBMS_CPU, (Double) mServer.getAttribute(DBMS_OBJECT_NAME, "CpuUsage"));
			aWatchdogStatus.set(WatchdogOptions.DBMS_UPTIME, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "Uptime"));
			aWatchdogStatus.set(WatchdogOptions.DBMS_HEAP_USED, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "HeapUsed"));
			aWatchdogStatus.set(WatchdogOptions.DBMS_HEAP_MAX, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "HeapMax"));

			Collection<WatchdogDBOptions> aAllDBOptions = Sets.newHashSet();
			// Databases are listed again rather than read from the map.
			for (String aDb : kernelAccess().list()) {
				WatchdogDBOptions aDBOptions = new WatchdogDBOptions();
				aDBOptions.setName(aDb);
				aDBOptions.setConnectionsOpen((Long) mServer.getAttribute(dbToObjectName(aDb), OPEN_CONNECTIONS));
				aDBOptions.setTransactionsOpen((Long) mServer.getAttribute(dbToObjectName(aDb), OPEN_TRANSACTIONS));
				aDBOptions.setQueriesRunning((Long) mServer.getAttribute(dbToObjectName(aDb), RUNNING_QUERIES));
				aDBOptions.setQueriesAverageTime((Double) mServer.getAttribute(dbToObjectName(aDb), AVG_QUERY_TIME));
				aDBOptions.setQueriesPerSecond((Double) mServer.getAttribute(dbToObjectName(aDb), QUERIES_PER_SECOND));

				aAllDBOptions.add(aDBOptions);
			}

			aWatchdogStatus.set(WatchdogOptions.DBMS_DBS, aAllDBOptions);

		}
		catch (AttributeNotFoundException e) {
			LOGGER.warn("A expected attribute was not found, Watchdog init was not completed successfully", e);
		}
		catch (InstanceNotFoundException e) {
			LOGGER.error("An expected MXBean was not found, Watchdog init was not completed successfully", e);
		}
		catch (Exception e) {
			LOGGER.error("Something went wrong trying to get data from the mbean server", e);
		}
		return aWatchdogStatus;
	}

	/**
	 * Lists databases as the "watchdog" super user through a task submitted to the Drasator
	 * executor and waited on.
	 */
	private final class KernelAccess extends DrasatorSecurityUtils.SuperUser {

		public KernelAccess() {
			super(mKernel.get().getSecurityManager(), "watchdog");
		}

		Collection<String> list() throws DrasatorException {
			try {
				return DrasatorExecutor.get().submit(associateWith(GetList)).get();
			}
			catch (InterruptedException e) {
				throw new DrasatorException(e);
			}
			catch (ExecutionException e) {
				// A DrasatorException thrown by the listing is rethrown as is. Any other cause is
				// wrapped.
				Throwables.propagateIfInstanceOf(e.getCause(), DrasatorException.class);

				throw new DrasatorException(e);
			}
		}

		private Callable<Collection<String>> GetList = new Callable<Collection<String>>() {
			@Override
			public Collection<String> call() throws DrasatorException {
				return kernel().list();
			}
		};
	}

	/*
	 *  Keeps checking the threads until only daemon threads, the 'RMI Reaper' and the
	 *  'DestroyJavaVM' threads remain, joining any other thread it finds, and then stops
	 *  the JMX connector server so the JVM can exit.
	 */

	private final class JVMCanExitMonitorThread extends Thread {
		/**
		 * Joins one non-daemon thread at a time, then rescans. It ends when a scan finds only
		 * daemon, RMI Reaper or DestroyJavaVM threads.
		 */
		public void run() {

			boolean loop = true;
			try {
				while (loop) {
					/* check all the threads at once */
					Thread[] all = new Thread[Thread.activeCount() + 100];
					// The array has 100 spare slots because enumerate silently drops threads that
					// do not fit.
					int count = Thread.enumerate(all);
					loop = false;
					for (int i = 0; i < count; i++) {
						Thread t = all[i];
						if (!t.isDaemon()) {
							if (!(t.getName().startsWith("RMI Reaper") ||
							      t.getName().startsWith("DestroyJavaVM"))) {
								loop = true;
								try {
									t.join();
									break; /* we will continue until this is gone, or we can't join the thread... */
								}
								catch (Exception ex) {
									// A failed join also leads to a rescan, since loop is already
									// true.
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
			}
			finally {
				try {
					// Runs even if the scan ends with an exception.
					mJmxConnectorServer.stop();
				}
				catch (Exception ex) {
					LOGGER.warn("There was an error stopping the JMX server", ex);
				}
			}
		}
	}
}
