/*
 * Exposes database-server and per-database statistics over JMX and reads them back as Metadata.
 * Kernel events drive the lifecycle: on Startup, handleKernelEvent decides from the license and
 * configuration whether monitoring runs. initWatchdog then registers one DBMS bean and one bean
 * per database in the platform MBean server and, if remote access is configured, starts an RMI
 * registry and a JMX connector server on the configured port. Later events add or remove database
 * beans, pass query start and end to them, or tear everything down. A read-write lock keeps bean
 * registration and removal apart from getJMXMetadata, which reads attributes back through the
 * MBean server.
 */
package com.selrobex.drasator.watchdog;

import com.selrobex.common.base.Option;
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
import com.selrobex.drasator.security.ShiroUtils;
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
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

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
     * Used only as the default of PROP_WATCHDOG_PORT; the port also names the RMI registry in the
     * connector URL.
     */
    public static final int DEFAULT_PORT = 5833;

	/**
	 * All three options are read from the kernel configuration: enabled at Startup, and remote
	 * access and port inside initWatchdog.
	 */
	public static final Option<Boolean> PROP_WATCHDOG_ENABLED = Option.create("watchdog.enabled", true);
    public static final Option<Integer> PROP_WATCHDOG_PORT = Option.create("watchdog.port", DEFAULT_PORT);
    public static final Option<Boolean> PROP_WATCHDOG_REMOTE_ACCESS = Option.create("watchdog.remote.access", true);

	private static final Logger LOGGER = LoggerFactory.getLogger(Watchdog.class);

    private static final String RMI_SERVICE_URL = "service:jmx:rmi:///jndi/rmi://:%s/jmxrmi";
    private final Provider<Kernel> mKernel;
    private final DrasatorLicense mLicense;

    /**
     * Created lazily by kernelAccess() on first use, so the kernel provider is not consulted while
     * this class is constructed.
     */
    private KernelAccess mKernelAccess;

    /**
     * All beans go into the JVM-wide platform server, so their names must be unique within the
     * process; registering a taken name throws InstanceAlreadyExistsException.
     */
    private final MBeanServer mServer = ManagementFactory.getPlatformMBeanServer();

    /**
     * Both stay null when remote access is off or its setup failed, and shutDownWatchdog checks
     * for null before stopping them.
     */
    private JMXConnectorServer mJmxConnectorServer = null;

    private Registry mRegistry = null;

    /**
     * Concurrent because Query and QueryEnd events read it without taking mLock; keys are database
     * names, and values are the beans registered under dbToObjectName.
     */
    private final Map<String, DatabaseMXBeanImpl> mDatabaseMXBeanMap = Maps.newConcurrentMap();

    /**
     * Set only after initWatchdog finishes both the DBMS and the database registration.
     * handleKernelEvent ignores every non-Startup event while this is false, and shutDownWatchdog
     * resets it.
     */
    private boolean initialized = false;

    /**
     * The write lock is held while beans are registered or unregistered, and getJMXMetadata takes
     * the read lock, so it never sees a half-built or half-removed set of beans.
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Opened connections
     */
    public static final String OPEN_CONNECTIONS = "OpenConnections";

    /**
     * Opened transactions
     */
    public static final String OPEN_TRANSACTIONS = "OpenTransactions";

    /**
     * Queries per second
     */
    public static final String QUERIES_PER_SECOND = "QueriesPerSecond";

    /**
     * Average query time
     */
    public static final String AVG_QUERY_TIME = "AverageQueryTime";

    /**
     * Currently running queries
     */
    public static final String RUNNING_QUERIES = "RunningQueries";

    /**
     * Fixed name of the server-wide bean; the AssertionError below fires only if this literal is
     * not a valid ObjectName.
     */
    private static ObjectName DBMS_OBJECT_NAME;

    static {
        try {
            DBMS_OBJECT_NAME = new ObjectName("com.drasator:type=DBMS");
        }
        catch (MalformedObjectNameException e) {
            throw new AssertionError();
        }
    }

    /**
     * Starts true so the first event passes the guard in handleKernelEvent; Startup then
     * recomputes it, and once it is false every later event is ignored.
     */
    private boolean mEnabled;

    @Inject
    public Watchdog(final Provider<Kernel> theKernelProvider, DrasatorLicense theLicense) {
        mKernel = theKernelProvider;
        mLicense = theLicense;
        mEnabled = true;
	}

    /**
     * Stops the Watchdog.
     */
    public void dispose() {
        // Same teardown as the Shutdown event; repeating it leaves the beans alone, since
        // unregisterBean skips names that are no longer registered and the registry field is
        // nulled after unexport.
        shutDownWatchdog();
    }

    private Kernel kernel() {
        return mKernel.get();
    }

    private boolean disableWatchdog() {
        // True, meaning no monitoring, for a community license or when watchdog.enabled is false;
        // the license is checked first, so the configuration is not read in that case.
        return (mLicense.isCommunity() || !mKernel.get().getConfiguration().get(PROP_WATCHDOG_ENABLED));
    }

    private KernelAccess kernelAccess() {
        if (mKernelAccess == null) {
            mKernelAccess = new KernelAccess();
        }
        return mKernelAccess;
    }

    private void initWatchdog() {

        // Checked before the lock, so a disabled watchdog or a second Startup returns without
        // touching the MBean server.
        if (!mEnabled || initialized) {
            return;
        }
        mLock.writeLock().lock();
        try {
            try {
                // The DBMS bean goes first because getJMXMetadata refuses to read anything unless
                // this name is present; a failure here aborts with initialized still false.
                mServer.registerMBean(new DrasatorDBMSBeanImpl(mKernel.get().getHome().getAbsolutePath()), DBMS_OBJECT_NAME);
                boolean isRemoteAccess = mKernel.get().getConfiguration().get(PROP_WATCHDOG_REMOTE_ACCESS);
                if (isRemoteAccess) {
                    try {
                        // Matches any vendor string containing sun, in any case; only on such
                        // runtimes is the exporter also created reflectively below.
                        boolean isSunJRE = System.getProperty("java.vendor").toLowerCase().contains("sun");
                        int aPort = mKernel.get().getConfiguration().get(PROP_WATCHDOG_PORT);
                        String aServiceUrlStr = String.format(RMI_SERVICE_URL, aPort);
                        Map<String, Object> aEnvironment = Maps.newHashMap();
                        aEnvironment.put("com.sun.jmx.remote.rmi.exporter", new PermanentExporter());
                        // clients log in with their Drasator credentials
                        aEnvironment.put(JMXConnectorServer.AUTHENTICATOR, new DrasatorJmxAuthenticator(mKernel.get()));
                        // Stays false when the vendor check does not match or the exporter loads;
                        // the flag is acted on only after the connector server has started.
                        boolean needCrazyMonitorThread = false;
                        if (isSunJRE) {
                            // we also provide an implementation of an option that is provided by the Sun runtime
                            try {
                                Class exporter = Class.forName("com.selrobex.drasator.watchdog.PermanentExporter");
                                aEnvironment.put("com.sun.jmx.remote.rmi.exporter", exporter.newInstance());
                            } catch (Throwable e) {
                                // the exporter could not be loaded; a monitor thread is needed so the JVM can still exit
                                needCrazyMonitorThread = true;
                            }
                        }
                        // The registry must exist on the port before the connector starts, because
                        // the service URL binds the connector under jmxrmi in it. An IOException
                        // from here on is only logged, leaving the local beans registered, so
                        // initialization goes on.
                        mRegistry = LocateRegistry.createRegistry(aPort);
                        mJmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(aServiceUrlStr), aEnvironment, mServer);
                        mJmxConnectorServer.start();
                        if (needCrazyMonitorThread) {
                            // Daemon, so this thread does not itself keep the JVM alive while it
                            // waits for the others.
                            Thread t = new JVMCanExitMonitorThread();
                            t.setDaemon(true);
                            t.start();
                        }
                    } catch (IOException e) {
                        LOGGER.error("There was an error while starting the JMX connector server, JMX server will not be available remotely.", e);
                    }
                }
            } catch (Exception e) {
                // Any failure other than the IOException handled above lands here and stops
                // initialization before any per-database beans are created.
                LOGGER.error("There was an error while registering the kernel jmx bean, watchdog could not be initialized", e);
                return;
            }

            try {
                // Database names come from the kernel through KernelAccess; a failure listing them
                // aborts initialization, but a failure for one database only skips that database.
                for (String aDb : kernelAccess().list()) {
                    try {
                        DatabaseMXBeanImpl aBean = new DatabaseMXBeanImpl(kernel(), aDb);
                        // The bean is mapped before it is registered with the server or the
                        // kernel; a failed kernel listener registration is only logged, so the
                        // bean still serves JMX reads.
                        mDatabaseMXBeanMap.put(aDb, aBean);
                        mServer.registerMBean(aBean, dbToObjectName(aDb));
                        try {
                            kernel().registerDatabaseEventListener(aDb, aBean);
                        } catch (Throwable t) {
                            LOGGER.warn("unable to register bean for database events", t);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Cannot monitor {}, there was an error while registering with the JMX server", aDb, e);
                    }
                }
            } catch (DrasatorException e) {
                LOGGER.error("There was an error initializing metrics for each database, watchdog could not be initialized", e);
                return;
            }

            // Reached only when both phases finished; the early returns above still release the
            // lock through finally.
            initialized = true;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    private void shutDownWatchdog() {
        try {
            // The connector and registry are shut down before, and outside, the write lock; only
            // the bean removal below is guarded.
            if (mJmxConnectorServer != null) {
                mJmxConnectorServer.stop();
            }
        } catch (IOException e) {
            LOGGER.error("There was an error while stopping the watchdog.", e);
        }
        if (mRegistry != null) {
            try {
                // Passing true unexports the registry even if calls to it are pending or in
                // progress.
                UnicastRemoteObject.unexportObject(mRegistry, true);
            } catch (NoSuchObjectException e) {
                LOGGER.warn("The RMI registry was already unexported", e);
            }
            mRegistry = null;
        }
        mLock.writeLock().lock();
        try {
            // Names come from the map, so a database whose bean failed to register is still
            // visited; unregisterBean tolerates names that are not registered.
            for (String aDb : mDatabaseMXBeanMap.keySet()) {
                unregisterBean(dbToObjectName(aDb));
            }
            mDatabaseMXBeanMap.clear();
            // Once the DBMS bean is removed, getJMXMetadata throws until the next successful
            // initialization.
            unregisterBean(DBMS_OBJECT_NAME);
            initialized = false;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    private void unregisterBean(ObjectName theName) {
        try {
            // Checking first avoids InstanceNotFoundException on repeated teardown; any other
            // failure is logged and does not stop the caller's loop.
            if (mServer.isRegistered(theName)) {
                mServer.unregisterMBean(theName);
            }
        } catch (Exception e) {
            LOGGER.warn("There was an error unregistering the JMX bean {}", theName, e);
        }
    }

    private static ObjectName dbToObjectName(String theDb) {
        try {
            // For example, database sales becomes com.drasator:type=databases,name=sales; the name
            // is not quoted, so one that ObjectName rejects surfaces as an AssertionError.
            return new ObjectName("com.drasator:type=databases,name=" + theDb);
        }
        catch (MalformedObjectNameException e) {
            throw new AssertionError();
        }
    }

    public boolean isEnabled() {
        // Reflects only the Startup decision; it is true before Startup and says nothing about
        // whether initialization succeeded.
        return mEnabled;
    }

    /**
     * Does nothing; kernel events are handled by {@link #handleKernelEvent}.
     *
     * @param theEvent kernel event
     */
    public <T> void handleEvent(KernelEvent<T> theEvent) throws DrasatorException {

    }

    /**
     * Called by the event bus for each kernel event; the two switches run in order so that Startup
     * can initialize before the initialized gate is checked.
     */
    @Subscribe
    public <T> void handleKernelEvent(KernelEvent<T> theEvent) {

        if (!mEnabled) {
            return;
        }

        if (theEvent == null) {
            return;
        }

        switch (theEvent.getType()) {
            case Startup:
                // The only place where the license and watchdog.enabled are consulted; false here
                // makes initWatchdog return at once and every later event stop at the first check.
                mEnabled = !disableWatchdog();
                initWatchdog();
                break;
            default:
                break;
        }

        // Failed or skipped initialization leaves this false, so create, drop, query and shutdown
        // events are all ignored.
        if (!initialized) {
            return;
        }

        switch (theEvent.getType()) {
            case CreateDatabase:
                String aDb = theEvent.getDB();
                // The kernel listener is attached before the bean is mapped or exposed; a listener
                // failure is only logged, and JMX registration still goes ahead.
                DatabaseMXBeanImpl aBean = new DatabaseMXBeanImpl(kernel(), aDb);
                try {
                    kernel().registerDatabaseEventListener(aDb, aBean);
                } catch (Throwable t) {
                    LOGGER.warn("unable to register bean for database events", t);
                }
                mDatabaseMXBeanMap.put(aDb, aBean);
                try {
                    // Only the MBean server call is under the write lock; the map update above
                    // relies on the map's own concurrency.
                    mLock.writeLock().lock();
                    try {
                        mServer.registerMBean(aBean, dbToObjectName(aDb));
                    } finally {
                        mLock.writeLock().unlock();
                    }
                }
                catch (InstanceAlreadyExistsException e) {
                    // If the name is taken, only a warning is logged, and the map entry already
                    // points at the new bean.
                    LOGGER.warn("A JMX bean for the database {} was re-registered", aDb);
                }
                catch (MBeanRegistrationException e) {
                    LOGGER.error("There was an error registering the JMX bean for the new database {}", aDb, e);
                }
                catch (NotCompliantMBeanException e) {
                    // thats is wrong
                    throw new AssertionError();
                }
                break;
            case Query:
                // Query and QueryEnd values are cast to QueryInfo; a database without a mapped
                // bean is ignored, so counting starts only once its bean exists.
                QueryInfo aInfo = (QueryInfo) theEvent.getValue();
                aBean = mDatabaseMXBeanMap.get(aInfo.getDB());
                if (aBean != null) {
                    aBean.startQuery();
                }
                break;
            case QueryEnd:
                aInfo = (QueryInfo) theEvent.getValue();
                aBean = mDatabaseMXBeanMap.get(aInfo.getDB());
                if (aBean != null) {
                    // The end event's execution time goes to the same bean that startQuery
                    // updated, matched by database name.
                    aBean.finishQuery(aInfo.getExecutionTime());
                }
                break;
            case DropDatabase:
                aDb = theEvent.getDB();
                // Removed from the map first, so Query events for the dropped database stop
                // reaching the bean even if unregistering fails.
                mDatabaseMXBeanMap.remove(aDb);
                try {
                    mLock.writeLock().lock();
                    try {
                        mServer.unregisterMBean(dbToObjectName(aDb));
                    } finally {
                        mLock.writeLock().unlock();
                    }
                }
                catch (InstanceNotFoundException e) {
                    LOGGER.warn("A JMX bean for the database {} does not exist, cannot remove.", aDb);
                }
                catch (MBeanRegistrationException e) {
                    LOGGER.error("There was an error unregistering the JMX bean for the dropped database {}", aDb, e);
                }
                break;
            case Shutdown:
                // Leaves mEnabled true, so a later Startup event would run initWatchdog again.
                shutDownWatchdog();
                break;
            default:
                break;
        }
    }

    /**
     * Flattens getJMXMetadata into an immutable map keyed by each property's name, and throws the
     * same DrasatorException when no DBMS bean is registered.
     */
    public Map<String, Object> getCurrentData() throws DrasatorException {

        Metadata theData = getJMXMetadata();

        ImmutableMap.Builder<String, Object> aMapBuilder = ImmutableMap.builder();

        for (MetaProperty aProp : theData) {
            aMapBuilder.put(aProp.getName(), theData.get(aProp));
        }

        return aMapBuilder.build();
    }

    /**
     * Get system metadata from jmx mbean server.
     */
    Metadata getJMXMetadata() throws DrasatorException {

        // Under the read lock, the set of registered beans cannot change between the check below
        // and the attribute reads.
        mLock.readLock().lock();
        try {
            if (!mServer.isRegistered(DBMS_OBJECT_NAME)) {
                throw new DrasatorException("No watchdog is registered");
            }

            Metadata aWatchdogStatus = Metadata.create();

            try {
                // system info
                aWatchdogStatus.set(SystemStatusOptions.DBMS_HOME, mServer.getAttribute(DBMS_OBJECT_NAME, "Home").toString());
                // Attribute names follow the MXBean getters, so SystemInfo is read through
                // getSystemInfo and DrasatorInfo through getDrasatorInfo; these text values are
                // converted with toString.
                aWatchdogStatus.set(SystemStatusOptions.DBMS_SYSTEM_OS, mServer.getAttribute(DBMS_OBJECT_NAME, "SystemInfo").toString());
                aWatchdogStatus.set(SystemStatusOptions.DBMS_VERSION, mServer.getAttribute(DBMS_OBJECT_NAME, "DrasatorInfo").toString());

                // dbms stats
                aWatchdogStatus.set(WatchdogOptions.DBMS_CPU, (Double) mServer.getAttribute(DBMS_OBJECT_NAME, "CpuUsage"));
                // Numeric attributes are cast to the boxed types of their getters: long values to
                // Long, and CPU usage to Double.
                aWatchdogStatus.set(WatchdogOptions.DBMS_UPTIME, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "Uptime"));
                aWatchdogStatus.set(WatchdogOptions.DBMS_HEAP_USED, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "HeapUsed"));
                aWatchdogStatus.set(WatchdogOptions.DBMS_HEAP_ALLOCATED, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "HeapAllocated"));
                aWatchdogStatus.set(WatchdogOptions.DBMS_HEAP_MAX, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "HeapMax"));
                aWatchdogStatus.set(WatchdogOptions.DBMS_NON_HEAP_USED, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "NonHeapUsed"));
                aWatchdogStatus.set(WatchdogOptions.DBMS_NON_HEAP_ALLOCATED, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "NonHeapAllocated"));
                aWatchdogStatus.set(WatchdogOptions.DBMS_NON_HEAP_MAX, (Long) mServer.getAttribute(DBMS_OBJECT_NAME, "NonHeapMax"));

                //dbs stats
                Collection<WatchdogDBOptions> aAllDBOptions = Sets.newHashSet();
                // The list is fetched from the kernel again rather than taken from
                // mDatabaseMXBeanMap; a listed database without a registered bean raises
                // InstanceNotFoundException, which ends the loop and leaves DBMS_DBS unset.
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
                // Each failure is logged rather than thrown, so callers get whatever options were
                // set before the failing read.
                LOGGER.warn("A expected attribute was not found, Watchdog init was not completed successfully", e);
            }
            catch (InstanceNotFoundException e) {
                LOGGER.error("An expected MXBean was not found, Watchdog init was not completed successfully", e);
            }
            catch (Exception e) {
                LOGGER.error("Something went wrong trying to get data from the mbean server", e);
            }

            return aWatchdogStatus;
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Makes kernel calls through the ShiroUtils.SuperUser base, built with the kernel's security
     * manager and the name watchdog.
     */
    private final class KernelAccess extends ShiroUtils.SuperUser {
        public KernelAccess() {
            super(mKernel.get().getSecurityManager(), "watchdog");
        }

        Collection<String> list() throws DrasatorException {
            try {
                // The callable is wrapped by associateWith from the base class, submitted to the
                // shared executor and waited on, so the caller blocks until the list is ready.
                return DrasatorExecutor.get().submit(associateWith(GetList)).get();
            }
            catch (InterruptedException e) {
                throw new DrasatorException(e);
            }
            catch (ExecutionException e) {
                // A DrasatorException thrown by the kernel is rethrown unchanged; any other cause
                // is wrapped together with its ExecutionException.
                Throwables.propagateIfInstanceOf(e.getCause(), DrasatorException.class);

                throw new DrasatorException(e);
            }
        }

        /**
         * Declared after list but initialized at construction, so it is ready before list can run.
         */
        private Callable<Collection<String>> GetList = new Callable<Collection<String>>() {
            @Override
            public Collection<String> call() throws DrasatorException {
                return kernel().list();
            }
        };
    }

    /**
     * Keeps the connector server running until no foreground thread remains apart from the two
     * exempted names, then stops it.
     */
    private final class JVMCanExitMonitorThread extends Thread {

        @Override
        public void run() {
            boolean loop = true;
            try {
                while (loop) {
                    // The 100 extra slots give headroom, because Thread.enumerate silently leaves
                    // out threads that do not fit in the array.
                    Thread[] all = new Thread[Thread.activeCount() + 100];
                    int count = Thread.enumerate(all);

                    // Cleared on each pass and set again when a foreground thread is found, which
                    // starts a fresh scan after that thread ends.
                    loop = false;

                    for (int i = 0; i < count; i++) {
                        Thread t = all[i];
                        if (t.isDaemon()) {
                            continue;
                        }

                        // we are ok with these two conditions
                        if (t.getName().startsWith("RMI Reaper") || t.getName().startsWith("DestroyJavaVM")) {
                            continue;
                        }

                        loop = true;
                        try {
                            // Waits for one foreground thread to end, then breaks to enumerate
                            // again, since the thread set may have changed; an interrupted join
                            // also rescans because loop is still true.
                            t.join();
                            break;
                        } catch (Exception e) {
                            // interrupted
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // the connector server is stopped in the finally block
            } finally {
                try {
                    // Runs after the loop exits or on any exception, so the connector server is
                    // stopped in every outcome.
                    mJmxConnectorServer.stop();
                } catch (Exception ex) {
                    LOGGER.warn("There was an error stopping the JMX server", ex);
                }
            }
        }
    }
}
