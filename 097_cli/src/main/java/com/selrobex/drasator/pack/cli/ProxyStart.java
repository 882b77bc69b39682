/*
 * Command that checks its options, builds a Proxy and starts it. The Proxy gets the bind address,
 * the port, a ZooKeeper connection string and a user/password pair. Output redirection to the log
 * file under the home directory starts only after a successful proxy start and is stopped on any
 * failure inside the try. printMarker runs after either outcome of that try block.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.impl.AbstractAppStartCommand;
import com.selrobex.drasator.pack.replication.proxy.Proxy;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "proxystart",
         description = "Starts a proxy instance.")
public final class ProxyStart extends AbstractAppStartCommand {

    private static Logger LOGGER = LoggerFactory.getLogger(ProxyStart.class);

    @Option(name = "--port", description = "Specify the port the proxy will bind to", title = "port")
    public int mPort = 5000;

    @Option(name = "--bind", description =  "Specify the address of the network interface the " +
                             "Drasator server should bind to, the default is 0.0.0.0. " +
                             "Port should be specified separately with the --port option.",
                             arity = 1, title = "network interface")
    public String mBind = "0.0.0.0";


    /**
     * Left null unless --zkconnstr is given; call rejects a null or empty value before any proxy
     * is created.
     */
    @Option(name = "--zkconnstr", description = "Specify the connection string used for connecting " +
                                                "with the Zookeeper ensemble. If not specified, the property pack.node.address will be used.")
    public String mZkConnectionString = null;

    @Option(name = "--logfile", description = "Proxy log file.", title = "log file")
    public String mLogFile = "proxy.log";

    @Option(name = "--user", description = "ZK user", title = "user")
    public String mUser = "user";

    @Option(name = "--password", description = "ZK password", title = "pass")
    public String mPass = "pass";

    /**
     * Home directory for the log file. The drasator.home system property wins, then the
     * DRASATOR_HOME environment variable, then the working directory.
     */
    private String mHome = System.getProperty("drasator.home") != null ? System.getProperty("drasator.home")
                                                                      : System.getenv("DRASATOR_HOME") != null ? System.getenv("DRASATOR_HOME")    //environment variable
                                                                                                              : System.getProperty("user.dir");

    @Inject
    public ProxyStart() {}

    @Override
    public Void call() throws Exception {

        OutputRedirection aOutputRedirection = new OutputRedirection(mHome, mLogFile);

        // This check sits outside the try, so its CliException bypasses both the catch and the
        // finally block.
        if(Strings.isNullOrEmpty(mZkConnectionString)){
            throw new CliException("Invalid connection string");
        }

        try {
            // The user and password reach the Proxy as one pair.
            Pair<String, String> aCredentials = Pair.create(mUser, mPass);

            Proxy aProxy = new Proxy(mBind, mPort,aCredentials, mZkConnectionString);
            // Prints the raw environment variable, not mHome, so it shows null when the home came
            // from drasator.home or the working directory.
            System.out.println("DRASATOR_HOME: " + System.getenv("DRASATOR_HOME"));

            aProxy.start();

            LOGGER.info("Proxy started on {}:{}", mBind, mPort);

		    aOutputRedirection.start();
        } catch (Exception e) {
            aOutputRedirection.stop();
            // A CliException is rethrown unchanged; any other exception is wrapped once below.
            Throwables.propagateIfInstanceOf(e, CliException.class);

            throw new CliException(e);
        }
        finally {
            printMarker();
        }
        return null;
    }
}
