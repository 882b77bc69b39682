/*
 * Starts a replication proxy from the command line. call() takes the ZooKeeper connection string
 * and credentials from the options, then from a --config file, then from drasator.properties under
 * the home directory, checks them and the port, starts a Proxy, and writes proxy.pid for
 * proxystop. loadProps keeps only pack-prefixed keys with that prefix removed, which is why
 * lookups use names like zookeeper.address. The static PROXY field is set only when every step
 * succeeds, and failures reach the caller as CliException.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.common.base.Functions2;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Predicates2;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.impl.AbstractAppStartCommand;
import com.selrobex.drasator.pack.replication.proxy.Proxy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.io.Closeables;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "proxystart",
         description = "Starts a Proxy instance.",
         discussion = "You can specify the cluster connection using the multiple parameter options, or " +
                      "via a configuration file -- which defaults to 'drasator.properties' in your $DRASATOR_HOME.")
public final class ProxyStart extends AbstractAppStartCommand {

    /**
     * Holds the Proxy from the most recent call that got through every step; it stays null if
     * starting fails, and a later successful call replaces it.
     */
    @VisibleForTesting
    static Proxy PROXY = null;
    private static Logger LOGGER = LoggerFactory.getLogger(ProxyStart.class);

    /**
     * Always resolved under mHome, even when --config names a different file.
     */
    private static final String CONFIG_FILE = "drasator.properties";

    /**
     * Checked against 0 to 65535 only after the configuration is resolved, so 0 passes and a value
     * such as 70000 fails with Invalid port.
     */
    @Option(name = "--port",
            description = "Specify the port the proxy will bind to",
            title = "port")
    public int mPort = 5000;

    @Option(name = "--bind",
            description = "Specify the address of the network interface the Drasator server should bind to, the default " +
                          "is 0.0.0.0. Port should be specified separately with the --port option.",
            arity = 1,
            title = "network interface")
    public String mBind = "0.0.0.0";

    @Option(name = "--zkconnstr",
            description = "Specify the connection string used for connecting with the Zookeeper ensemble. " +
                          "If not specified, the property pack.zookeeper.address will be used.")
    public String mZkConnectionString = null;

    @Option(name = "--logfile",
            description = "Proxy log file. Path must be absolute otherwise it will be created in $DRASATOR_HOME",
            title = "log file")
    public String mLogFile = "proxy.log";

    /**
     * Null means not given; call() then fills it from pack.cluster.username in the loaded
     * configuration.
     */
    @Option(name = "--user",
            description = "ZK user",
            title = "user")
    public String mUser = null;

    /**
     * Same rule as mUser, filled from pack.cluster.password.
     */
    @Option(name = "--password",
            description = "ZK password",
            title = "password")
    public String mPass = null;

    @Option(name = "--config",
            description = "Configuration file. Path must be absolute otherwise it will be searched for in $DRASATOR_HOME",
            title = "config")
    public String mConfig = null;

    /**
     * Defaults to the drasator.home system property, else DRASATOR_HOME, else the working
     * directory; it anchors the log, the configuration files and proxy.pid.
     */
    @Option(name = "--home",
            description = "Proxy home directory location. This is where the log and other config resides.",
            title = "home")
    public String mHome = Utils.defaultHome();

    @Inject
    public ProxyStart() {
    }

    @Override
    public Void call() throws Exception {
        // Created before the try so the catch block can stop it; it is started only once the proxy
        // is up.
        OutputRedirection aOutputRedirection = new OutputRedirection(mHome, mLogFile);

        try {

            // Runs once per JVM and reads logging.properties from mHome unless
            // java.util.logging.config.file is set.
            Utils.initLogging(mHome);

            EnhancedProperties aConfig = null;

            // A relative --config path is resolved against mHome. If that file is missing or is
            // not a regular file, it is silently skipped and drasator.properties may be used
            // instead.
            if (mConfig != null) {
                File aConfigFile = new File(mConfig);
                if (!aConfigFile.isAbsolute()) {
                    // For example, --config conf/a.properties with home /opt/d reads
                    // /opt/d/conf/a.properties.
                    aConfigFile = new File(mHome, mConfig);
                }
                if (aConfigFile.exists() && aConfigFile.isFile()) {
                    aConfig = loadProps(aConfigFile);
                }
            }

            // The default drasator.properties is consulted only when an option is still unset, and
            // read only when --config produced nothing.
            if (mZkConnectionString == null ||
                mUser == null ||
                mPass == null) {
                File aConfigFile = new File(mHome, CONFIG_FILE);
                if (aConfig == null && aConfigFile.exists() && aConfigFile.isFile()) {
                    aConfig = loadProps(aConfigFile);
                }
                // Options given on the command line win; the configuration only fills values that
                // are still null.
                if (mZkConnectionString == null && aConfig != null) {
                    mZkConnectionString = aConfig.getProperty("zookeeper.address");
                    // Fall back to the deprecated 'pack.cluster.address' property
                    if (mZkConnectionString == null && (mZkConnectionString = aConfig.getProperty("cluster.address")) != null) {
                        System.out.println("Property 'pack.cluster.address' will be deprecated soon. Please use 'pack.zookeeper.address' instead.");
                    }
                }
                if (mUser == null && aConfig != null) {
                    mUser = aConfig.getProperty("cluster.username");
                }
                if (mPass == null && aConfig != null) {
                    mPass = aConfig.getProperty("cluster.password");
                }
            }

            // isNullOrEmpty also rejects an empty value, such as pack.cluster.username= in the
            // file.
            if (Strings.isNullOrEmpty(mZkConnectionString)) {
                throw new CliException("Invalid connection string");
            }
            if (Strings.isNullOrEmpty(mUser)) {
                throw new CliException("Invalid username. Please specify one in drasator.properties or via the --user option.");
            }
            if (Strings.isNullOrEmpty(mPass)) {
                throw new CliException("Invalid password. Please specify one in drasator.properties or via the --password option.");
            }
            if (mPort < 0 || mPort > 65535) {
                throw new CliException("Invalid port: " + mPort);
            }

            Pair<String, String> aCredentials = Pair.create(mUser, mPass);
            Proxy aProxy = new Proxy(mBind, mPort, aCredentials, mZkConnectionString);

            System.out.println("DRASATOR_HOME: " + mHome);
            aProxy.start();
            // the process id and start time, for 'cluster proxystop'; removed when the process ends
            final File aPidFile = new File(mHome, "proxy.pid");
            // Written only after start() returns, so a failed start leaves no pid file behind.
            Files.write(aPidFile.toPath(), ZkStop.describe(ProcessHandle.current()).getBytes(StandardCharsets.US_ASCII));
            Runtime.getRuntime().addShutdownHook(new Thread(aPidFile::delete));
            LOGGER.info("Proxy started at {}:{}", mBind, mPort);
            System.out.printf("Proxy started at %s:%d%n", mBind, mPort);
            aOutputRedirection.start();
            // Set last, so PROXY is never set for a start that threw.
            PROXY = aProxy;
        }
        catch (Exception e) {
            aOutputRedirection.stop();
            System.out.println("Proxy Start failed.");
            LOGGER.info("Error while starting proxy", e);
            // Validation errors pass through unchanged so their messages reach the user; any other
            // exception is wrapped.
            Throwables.propagateIfInstanceOf(e, CliException.class);
            throw new CliException(e);
        }
        finally {
            printMarker();
        }
        return null;
    }

    /**
     * A missing file or a read error is logged, not thrown, and whatever was loaded is still
     * filtered and returned.
     */
    private EnhancedProperties loadProps(File theFile) {
        EnhancedProperties aProps = new EnhancedProperties();
        InputStream aStream = null;
        try {
            if (theFile.exists()) {
                aStream = new FileInputStream(theFile);
                aProps.load(aStream);
            }
        }
        catch (IOException e) {
            LOGGER.warn("Could not read Proxy configuration", e);
        }
        finally {
            try {
                Closeables.close(aStream, false);
            }
            catch (IOException e) {
                LOGGER.debug("Failed to close the stream from which the Proxy was read", e);
            }
        }
        // Keeps keys starting with pack and drops the first five characters, so
        // pack.zookeeper.address becomes zookeeper.address.
        return aProps.select(Predicates2.Strings.startsWith("pack"))
                .transformKeys(Functions2.Strings.substring("pack.".length()));
    }
}
