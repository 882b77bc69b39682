package com.selrobex.drasator.pack.cli;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ConfiguredCuratorFactory;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for commands that talk to ZooKeeper directly instead of through a server. It takes the
 * connection string and auth from the arguments or from drasator.properties, opens a Curator
 * client, runs execute, and closes the client.
 */
public abstract class ZkClientCommand extends AbstractDrasatorCommand<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZkClientCommand.class);

    @Option(name = "--zkauth",
            title = "auth",
            description = "Zookeeper authentication string. If this value is not provided the value for the configuration option " +
                    "'pack.zookeeper.auth' from drasator.properties is used. If that value is not set either then the default value " +
                    "'admin:admin' will be used.")
    public String mAuth = "";

    @Option(name = "--home",
            title = "home",
            description = "Drasator home directory location. This is where the drasator.properties file is located at.")
    private String mHome = System.getProperty("drasator.home");

    @Arguments(title = "zkAddress",
               description = "Zookeeper connection string. If this value is not provided the value for the configuration option " +
                             "'pack.zookeeper.auth' from drasator.properties is used.")
    public String mZkConnString = "";

    /**
     * The name of the system property which specifies the drasator properties file.  If specified, the properties file should contain the
     * configuration properties.  If not specified, a file with the name drasator.properties will be loaded from the system directory.
     */
    public static final String PROPERTY_DRASATOR_PROPERTIES_FILE = "drasator.properties.file";

    /**
     * The name of the environment variable which points to  the drasator properties file.  If specified, the properties file should contain the
     * configuration properties.  If not specified, a file with the name drasator.properties will be loaded from the system directory.
     */
    public static final String ENV_DRASATOR_PROPERTIES_FILE = "DRASATOR_PROPERTIES";

    @Inject
    public ZkClientCommand() {
    }

    @Override
    public Void call() throws Exception {
        final File aHome = new File(mHome);
        // A missing home directory yields empty configuration, so the connection string must then
        // come from the command line.
        final EnhancedProperties aConfig = aHome.exists() ? propsFromFile(aHome) : new EnhancedProperties();

        // The command-line value wins. The properties file is consulted only when the argument is
        // absent or empty.
        if (Strings.isNullOrEmpty(mZkConnString))  {
            mZkConnString = aConfig.getProperty(ClusterOptions.ZOOKEEPER_CONN_STRING.getName());

            if (Strings.isNullOrEmpty(mZkConnString)) {
                throw new CliException(get("zk.conn.missing"));
            }
        }

        // The auth value may still be null or empty after this. No error is raised, and the
        // curator factory decides how to handle it.
        if (Strings.isNullOrEmpty(mAuth)) {
            mAuth = aConfig.getProperty(ClusterOptions.ZOOKEEPER_AUTH_STRING.getName());
        }

        // Try-with-resources closes the client even when execute throws.
        try (CuratorFramework aClient = new ConfiguredCuratorFactory()
                                              .newCurator(mZkConnString,
                                                          Options.of(ClusterOptions.ZOOKEEPER_AUTH_STRING,
                                                                     mAuth));) {

            execute(aClient);
        }

        return null;
    }

    /**
     * Implementors of this command must implement this method. This is called by {@link #call()} when the underlying infrastructure is
     * setup.
     *
     * @param theClient the underlying curator based infrastructure.
     */
    protected abstract void execute(CuratorFramework theClient) throws Exception;

    /**
     * Returns the properties from the given system directory. If this cannot be retrieved for some reason, then an empty set of properties
     * is returned.
     *
     * @param theSystemDir the system directory
     * @return the properties; may be empty.
     */
    public static EnhancedProperties propsFromFile(final File theSystemDir) {
        // The system property is checked first, then the environment variable. Only when both are
        // unset is drasator.properties inside theSystemDir used. An explicit path ignores
        // theSystemDir entirely.
        final String aPropFilePath = System.getProperty(PROPERTY_DRASATOR_PROPERTIES_FILE,
                                                        System.getenv(ENV_DRASATOR_PROPERTIES_FILE));

        final File aFile;

        if (aPropFilePath != null) {
            aFile = new File(aPropFilePath);
        }
        else {
            aFile = new File(theSystemDir, "drasator.properties");
        }

        final EnhancedProperties aProps = new EnhancedProperties();

        InputStream aStream = null;
        try {
            // A missing file is not an error and leaves the properties empty. Read failures are
            // logged rather than thrown.
            if (aFile.exists()) {
                aStream = new FileInputStream(aFile);
                aProps.load(aStream);
            }
        }
        catch (IOException e) {
            LOGGER.warn("Could not read Drasator configuration", e);
        }
        finally {
            try {
                // aStream stays null when no file was opened, and Guava's close ignores null. A
                // failed close is only logged at debug level.
                Closeables.close(aStream, false);
            }
            catch (IOException e) {
                LOGGER.debug("Failed to close the stream which the DrasatorConfiguration was read from", e);
            }
        }

        return aProps;
    }
}
