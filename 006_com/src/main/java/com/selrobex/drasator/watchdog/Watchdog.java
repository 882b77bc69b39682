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
import com.google.common.eventbus.Subscribe;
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

@Singleton
public final class Watchdog implements KernelEventListener, KernelExtension {
    /**
     * The default port used to export the RMI registry for accessing the JMX
     * interface via let's say jconsole, for example, when Drasator runs on a
     * remote host.
     */
    public static final int DEFAULT_PORT = 5833;
    public static final String WATCHDOG_LIVE_CONNECTION = "watchdog_live_conn";
    public static final String PROP_WATCHDOG_ENABLED = "watchdog.enabled";
    /**
     * This property configures the port for accessing the server's RMI registry.
     */
    public static final String PROP_WATCHDOG_PORT = "watchdog.port";
    /**
     * Whether remote access to Watchdog is allowed or not.  If true, using the port
     * from {@link #PROP_WATCHDOG_PORT} a JMX connector server will be started which
     * allows remote access through that port.  If false, then the registered beans will
     * accessible from within the same JVM that the server runs in as per usual, but
     * no remote registry will be constructed allowing remote access.
     */
    public static final String PROP_WATCHDOG_REMOTE_ACCESS = "watchdog.remote.access";

    private static final Logger LOGGER = LoggerFactory.getLogger(Watchdog.class);

    /**
     * The address of the Service URL used for JMX
     */
    private static final String RMI_SERVICE_URL = "service:jmx:rmi:///jndi/rmi://:%s/jmxrmi";

    private final Provider<Kernel> mKernel;

    private final DrasatorLicense mLicense;

    private KernelAccess mKernelAccess;

    private String mLicenseType = null;
    /**
     * Platform MBeanServer, created once
     */
    private final MBeanServer mServer = ManagementFactory.getPlatformMBeanServer();
    /**
     * Holds the reference to JMX remote connector. We stop it during shutdown.
     */
    private JMXConnectorServer mJmxConnectorServer = null;
    /**
     * Holds the reference to the RMI registry created for remote access. We unexport it during shutdown.
     */
    private Registry mRegistry = null;
    /**
     * Map of the database-specific watchdog beans, keyed by database name
     */
    private final Map<String, DatabaseMXBeanImpl> mDatabaseMXBeanMap = Maps.newConcurrentMap();
    /**
     * Whether Watchdog is operational or not
     */
    private boolean initialized = false;
    /**
     * Constants that represent the simple attributes of the Watchdog system, DB-specific
     * ones.  In particular, each of these constants must map to a method defined in
     * {@link DatabaseMXBean} and all of these constants must be attributes which return
     * the same value for both {@link DatabaseMXBean} as specified in the interface and
     * {@link DatabaseMXBeanImpl} as implemented. A mismatch on this violates the spec
     * of the MBean pattern in JMX.
     */
    public static final String OPEN_CONNECTIONS = "OpenConnections";
    public static final String OPEN_TRANSACTIONS = "OpenTransactions";
    public static final String QUERIES_PER_SECOND = "QueriesPerSecond";
    public static final String AVG_QUERY_TIME = "AverageQueryTime";
    public static final String RUNNING_QUERIES = "RunningQueries";
    /**
     * The object name used to bind the top-level DBMS MBean
     */
    private static ObjectName DBMS_OBJECT_NAME;

    static {
        try {
            DBMS_OBJECT_NAME = new ObjectName("com.drasator:type=DBMS");
        }
        catch (MalformedObjectNameException e) {
            throw new AssertionError(); // never happens. Famous last words.
        }
    }

    /**
     * State flag indicating whether the watchdog should be running
     */
    private boolean mEnabled;

    @Inject
    public Watchdog(final Provider<Kernel> theKernelProvider, final DrasatorLicense theLicense) {
        mKernel = theKernelProvider;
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
        return mLicense.isCommunity() || !mKernel.get().getConfiguration().getPropertyAsBoolean(PROP_WATCHDOG_ENABLED, true);
    }

    private KernelAccess kernelAccess() {
        if (mKernelAccess == null) {
            mKernelAccess = new KernelAccess();
        }

        return mKernelAccess;
    }

    /**
     * Main entry point for watchdog initialization
     */
    private void initWatchdog() {
        if (!mEnabled || initialized) {
            return;
        }

        try {
            // register the top-level DBMS bean
            mServer.registerMBean(new DrasatorDBMSBeanImpl(mKernel.get().getHome().getAbsolutePath()), DBMS_OBJECT_NAME);

            boolean isRemoteAccess = mKernel.get().getConfiguration().getPropertyAsBoolean(PROP_WATCHDOG_REMOTE_ACCESS, true);

            if (isRemoteAccess) {
                try {
                    final boolean isSunJRE = System.getProperty("java.vendor").toLowerCase().contains("sun");
                    final int aPort = mKernel.get().getConfiguration().getPropertyAsInt(PROP_WATCHDOG_PORT, DEFAULT_PORT);
                    final String aServiceUrlStr = String.format(RMI_SERVICE_URL, aPort);
                    Map<String, Object> aEnvironment = new HashMap<String, Object>() {
                        {
                            put("com.sun.jmx.remote.rmi.exporter", new PermanentExporter());
                            // clients log in with their Drasator credentials
                            put(JMXConnectorServer.AUTHENTICATOR, new DrasatorJmxAuthenticator(mKernel.get()));
                        }
                    };

                    boolean needCrazyMonitorThread = false;

                    if (isSunJRE) {
                        try {
                            // load the exporter reflectively; if that fails, the monitor thread stops the server instead
                            aEnvironment.put("com.sun.jmx.remote.rmi.exporter", Class.forName("com.selrobex.drasator.watchdog.PermanentExporter").newInstance());
                        } catch (Throwable e) {
                            needCrazyMonitorThread = true;
                        }
                    }

                    mRegistry = LocateRegistry.createRegistry(aPort);

                    mJmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                            new JMXServiceURL(aServiceUrlStr),
                            aEnvironment,
                            mServer);
                    mJmxConnectorServer.start();
                    /**
                     * A monitor thread which waits for all non-daemon threads to finish and then
                     * stops the connector server so that it does not keep the JVM alive.
                     */
                    if (needCrazyMonitorThread) {
                        Thread t = new JVMCanExitMonitorThread();
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    LOGGER.error("There was an error while starting the JMX connector server, JMX server will not be available remotely.", e);
                }
            }
        }
        catch (Exception e) {
            LOGGER.error("There was an error while registering the kernel jmx bean, watchdog could not be initialized", e);
            return;
        }

        // register database beans
        try {

            // TODO: Add invocations to appropriate setters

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
            return;
        }

        initialized = true;
    }

    private void shutDownWatchdog() {
        try {
            if (mJmxConnectorServer != null) {
                mJmxConnectorServer.stop();
            }
            if (mRegistry != null) {
                UnicastRemoteObject.unexportObject(mRegistry, true);
                mRegistry = null;
            }
        }
        catch (IOException e) {
            LOGGER.error("There was an error while stopping the watchdog.", e);
        }
    }

    /**
     * Simple helper method to create the MBean name of a database.
     * @param theDb the db name
     * @return the db name transformed into a MBean ObjectName
     */
    private static ObjectName dbToObjectName(String theDb) {
        try {
            return new ObjectName("com.drasator:type=databases,name="+theDb);
        }
        catch (MalformedObjectNameException e) {
            throw new AssertionError(); // never happens. Famous last words.
        }
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public <T> void handleEvent(KernelEvent<T> theEvent) throws DrasatorException {
    }

    @Subscribe
    @SuppressWarnings("fallthrough")
    public <T> void handleKernelEvent(KernelEvent<T> theEvent) {
        if(!mEnabled) {
            return;
        }

        if (theEvent == null) {
            return;
        }

        // first we do init handling
        switch (theEvent.getType()) {
            case Startup:
                /**
                 * Disable if either the license type is community or
                 * the watchdog.enabled property is set to false
                 */
                mEnabled = !disableWatchdog();
                initWatchdog();
            default:
                break;
        }

        /**
         * If Watchdog is not initialized, there is nothing else to handle
         */
        if (!initialized) {
            return;
        }

        // otherwise handle the db-specific events
        switch (theEvent.getType()) {
            case ConnectionOpen:
                if (mDatabaseMXBeanMap.get(theEvent.getDB()) != null) {
                    mDatabaseMXBeanMap.get(theEvent.getDB()).connectionOpened();
                }
                break;
            case ConnectionClose:
                if (mDatabaseMXBeanMap.get(theEvent.getDB()) != null) {
                    mDatabaseMXBeanMap.get(theEvent.getDB()).connectionClosed();
                }
                break;
            case CreateDatabase: {
                // register the new MBean for the bean and keep a reference to it in the map
                String aDb = theEvent.getDB();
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
            }
            case TxBegin: {
                DatabaseMXBeanImpl aBean = mDatabaseMXBeanMap.get(theEvent.getDB());

                if (aBean != null) {
                    aBean.transactionStarted();
                }
                break;
            }
            case TxRollback:
            case TxCommit: {
                DatabaseMXBeanImpl aBean = mDatabaseMXBeanMap.get(theEvent.getDB());

                if (aBean != null) {
                    aBean.transactionFinished();
                }
                break;
            }
            case Query: {
                QueryInfo aInfo = (QueryInfo) theEvent.getValue();
                DatabaseMXBeanImpl aBean = mDatabaseMXBeanMap.get(aInfo.getDB());
                if (aBean != null) {
                    aBean.startQuery();
                }
                break;
            }
            case QueryEnd: {
                QueryInfo aInfo = (QueryInfo) theEvent.getValue();
                DatabaseMXBeanImpl aBean = mDatabaseMXBeanMap.get(aInfo.getDB());

                if (aBean != null) {
                    aBean.finishQuery(aInfo.getExecutionTime());
                }
                break;
            }
            case DropDatabase: {
                // deregister the MBean
                String aDb = theEvent.getDB();
                mDatabaseMXBeanMap.remove(aDb); // remove reference from the map, it's a GC hint
                try {
                    mServer.unregisterMBean(dbToObjectName((String)theEvent.getDB()));
                }
                catch (InstanceNotFoundException e) {
                    LOGGER.warn("A JMX bean for the database {} does not exist, cannot remove.", aDb);
                }
                catch (MBeanRegistrationException e) {
                    LOGGER.error("There was an error unregistering the JMX bean for the dropped database {}", aDb, e);
                }
                break;
            }
            case Shutdown:
                shutDownWatchdog();
                break;
            default:
                break;
        }
    }

    /**
     * A simple map of the property names to the values currently returned from the {@link Watchdog#getJMXMetadata()}
     * call.
     *
     * @return a simple Map representing the data returned from {@link Watchdog#getJMXMetadata()}
     */
    public Map<String, Object> getCurrentData() throws DrasatorException {
        final Metadata theData = getJMXMetadata();

        final ImmutableMap.Builder<String, Object> aMapBuilder = ImmutableMap.builder();

        for (MetaProperty aProp : theData) {
            aMapBuilder.put(aProp.getName(), theData.get(aProp));
        }

        return aMapBuilder.build();
    }

    /**
     * Gets the {@link WatchdogOptions} data for the Watchdog
     *
     * @return Metadata Object contained the current state of Watchdog data
     * @throws DrasatorException if no watchdog is registered
     */
    public Metadata getJMXMetadata() throws DrasatorException {
        if (!mServer.isRegistered(DBMS_OBJECT_NAME)) {
            throw new DrasatorException("No watchdog is registered");
        }

        Metadata aWatchdogStatus = Metadata.create();

        // we got a bean!
        try {
            aWatchdogStatus.set(SystemStatusOptions.DBMS_HOME, mServer.getAttribute(DBMS_OBJECT_NAME, "Home").toString());
            aWatchdogStatus.set(SystemStatusOptions.DBMS_SYSTEM_OS, mServer.getAttribute(DBMS_OBJECT_NAME, "SystemInfo").toString());
            aWatchdogStatus.set(SystemStatusOptions.DBMS_VERSION, mServer.getAttribute(DBMS_OBJECT_NAME, "DrasatorInfo").toString());

            aWatchdogStatus.set(WatchdogOptions.DBMS_CPU, (Double) mServer.getAttribute(DBMS_OBJECT_NAME, "CpuUsage"));

            aWatchdogStatus.set(WatchdogOptions.DBMS_UPTIME, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "Uptime"));

            aWatchdogStatus.set(WatchdogOptions.DBMS_HEAP_USED, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "HeapUsed"));
            aWatchdogStatus.set(WatchdogOptions.DBMS_HEAP_MAX, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "HeapMax"));

            Collection<WatchdogDBOptions> aAllDBOptions = Sets.newHashSet();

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
        } catch (InstanceNotFoundException e) {
            LOGGER.error("An expected MXBean was not found, Watchdog init was not completed successfully", e);
        }
        catch (Exception e) {
            LOGGER.error("Something went wrong trying to get data from the mbean server", e);
        }

        return aWatchdogStatus;
    }

    /**
     * Simple delegating class whose only purpose is to provide simple SuperUser access to the kernel to retrieve
     * list of the database names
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

    private final class JVMCanExitMonitorThread extends Thread {
        @Override
        public void run() {
            boolean loop = true;
            try {
                while (loop) {
                    Thread[] all = new Thread[Thread.activeCount() + 100];
                    final int count = Thread.enumerate(all);
                    loop = false;
                    for (int i = 0; i < count; i++) {
                        final Thread t = all[i];
                        if (! t.isDaemon() &&
                                ! t.getName().startsWith("RMI Reaper") &&
                                ! t.getName().startsWith("DestroyJavaVM")) {
                            loop = true;
                            try {
                                t.join();
                                break;
                            }
                            catch (Exception ex) {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // the connector server is stopped below
            } finally {
                try {
                    mJmxConnectorServer.stop();
                } catch (Exception ex) {
                    LOGGER.warn("There was an error stopping the JMX server", ex);
                }
            }
        }
    }
}
