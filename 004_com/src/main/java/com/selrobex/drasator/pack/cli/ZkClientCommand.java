/*
 * Base for commands that need a connected ZooKeeper client. call loads the configuration from the
 * home directory, fills in the connection string and auth string from that configuration when they
 * are empty, opens a Curator client and passes it to the subclass's execute. The client is closed
 * by try-with-resources once execute returns or throws.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ZKUtils;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Option;

import java.io.File;

import org.apache.curator.framework.CuratorFramework;

/**
 * Base command that connects to ZooKeeper and runs an operation with the connected client.
 */
public abstract class ZkClientCommand extends AbstractDrasatorCommand<Void> {

    /**
     * Empty means not given; call then replaces it with the configured auth option, which may be
     * null if that option is unset.
     */
    @Option(name = "--zkauth", title="auth",
            description = "Zookeeper authentication string. If this value is not provided " +
                          "the value for the configuration option 'pack.zookeeper.auth' " +
                          "from drasator.properties is used. If that value is not set either then " +
                          "the default value 'admin:admin' will be used.")
    public String mAuth = "";

    /**
     * Defaults to the drasator.home system property when --home is not passed.
     */
    @Option(name = {"--home"}, title = "home",
            description = "Drasator home directory location. This is where the drasator.properties " +
                          "file is located at.")
    private String mHome = System.getProperty("drasator.home");

    /**
     * Positional argument; when empty, call looks it up from configuration and aborts with
     * zk.conn.missing if that is empty too.
     */
    @Arguments(title = "zkAddress",
               description = "Zookeeper connection string. If this value is not provided the value " +
                             "for the configuration option 'pack.zookeeper.auth' from " +
                             "drasator.properties is used.")
    public String mZkConnString = "";

    @Inject
    public ZkClientCommand() {
    }

    @Override
    public Void call() throws Exception {

        // The home comes from --home and defaults to the drasator.home system property. If that
        // directory does not exist, an empty configuration is used instead of drasator.properties.
        final File aHome = new File(mHome);
        final DrasatorConfiguration aConfig = aHome.exists() ?  new DrasatorConfiguration(aHome) : new DrasatorConfiguration(Options.empty());

        // The resolved value is written back into the field, so a later call on the same instance
        // skips the lookup.
        if (Strings.isNullOrEmpty(mZkConnString)) {
            mZkConnString = ZKUtils.getZkConnString(aConfig);
            if (Strings.isNullOrEmpty(mZkConnString)) {
                throw new CliException(get("zk.conn.missing"));
            }
        }

        if (Strings.isNullOrEmpty(mAuth)) {
            mAuth = (String) aConfig.get(ClusterOptions.ZOOKEEPER_AUTH_STRING);
        }

        // The auth string is handed over as a one-entry Options under the same
        // ZOOKEEPER_AUTH_STRING key it is read from.
        try (CuratorFramework framework = ZKUtils.initZookeeper(mZkConnString, Options.of(ClusterOptions.ZOOKEEPER_AUTH_STRING, mAuth))) {
            execute(framework);
        }

        return null;
    }

    /**
     * Gets a client that call closes right after this returns; exceptions thrown here propagate
     * out of call.
     */
    protected abstract void execute(CuratorFramework theFramework) throws Exception;
}
