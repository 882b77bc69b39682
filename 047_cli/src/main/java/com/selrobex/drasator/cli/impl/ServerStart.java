/*
 * Starts a Drasator server from command-line options. It first checks the plain and SSL ports,
 * then builds a Drasator instance from the home directory and the upgrade, port, security and
 * passphrase options. It then creates a server from that instance, configures it, binds it and
 * starts it. When the server reports that it is running, a welcome message with its addresses and
 * environment locations is printed and memory settings are logged. Any failure goes through
 * shutdownAndThrow, which stops a running server and rethrows. The finally block calls
 * CliUtil.printServerStarted on success and failure alike.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Options;
import com.selrobex.common.memory.MemoryInfo;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.Environment;
import com.selrobex.drasator.Drasator;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.hash.Hashing;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.InetSocketAddress;
import java.util.Calendar;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Command for starting the Drasator server
 * </p>
 */
@Command(name = "start",
         description = "Starts the Drasator Server.",
         discussion = "By default, the HTTP server listens on 0.0.0.0:5820. A different port for the server can be specified with the --port option and a different bind location using --bind.",
         examples = {"* Start a Drasator server with the default options:",
                     "    $ drasator-admin server start",
                     "",
                     "* Start a Drasator server with security disabled:",
                     "    $ drasator-admin server start --disable-security",
                     "",
                     "* Run a Drasator server on localhost only with a different port",
                     "    $ drasator-admin server start --bind 127.0.0.1 --port 5804",
                     "",
                     "* Start a Drasator server which requires SSL connections from clients",
                     "    $ drasator-admin server start --require-ssl"})
public final class ServerStart extends AbstractDrasatorCommand<Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerStart.class);

	// A bind address equal to this string makes the welcome message say all interfaces are used
	// and print "localhost" in the URLs.
	public static final String DEFAULT_BIND_ADDRESS = "0.0.0.0";
	public static final String WEB_ROOT = "webconsole/stardogweb";

    @Option(name = { "--foreground" },
            description = "Flag to start this application in the foreground.",
            title = "foreground",
            arity = 0)
    public boolean mIsForeground = false;

    @Option(name = { "--daemon" },
            description = "Flag to start this application in the background "
                          + "without waiting for the server to start listening.",
            title = "daemon",
            arity = 0)
    public boolean mIsDaemon = false;

    // The constructor fills this with Environment.getHome(). Whatever value it holds when call()
    // runs becomes the home directory of the Drasator instance and the printed home location.
    @Option(name = { "--home" },
            description = "Drasator home directory location.",
            title = "home")
    public String mHome;

    @Option(name = { "--disable-security" },
            description = "Disable security flag. " + "If this flag is set, security for the server is completely disabled.",
            arity = 0)
    public boolean mDisableSecurity = false;

	// Kept as a String and parsed in call(). It must fall in 1 to 65535, and it is both the plain
	// bind port and the basis of the default SSL port.
	@Option(name = { "--port" },
			description = "Specify the port the server will bind to",
			title = "port")
	public String mPort = String.valueOf(5820);
    
	@Option(name = { "--no-cors" },
            description = "No CORS support flag. If this flag is set, CORS support in the HTTP server will be disabled.",
            arity = 0)
    public boolean mNoCors = false;
	
	@Option(name = {"--bind"},
			description = "Specify the address of the network interface the Drasator server should bind to, " +
					"the default is " + DEFAULT_BIND_ADDRESS + " Port should be specified separately with the --port option.",
			arity = 1,
			title = "network interface")
	public String mBind = DEFAULT_BIND_ADDRESS;

    @Option(name = "--enable-ssl",
    		description = "Enable SSL for the server; server will automatically enable SSL on a per-connection basis to support secure & unsecured clients.",
    		arity = 0)
    public boolean mEnableSSL = false;

    @Option(name = "--require-ssl",
    		description = "Require SSL for the server; client connections which do not use SSL will be immediately closed.",
    		arity = 0)
    public boolean mRequireSSL = false;

    @Option(name = "--ssl-cert-required",
    		description = "Server requires clients to use a valid certificate when connecting via SSL; " +
    					  "automatically enables SSL and requires its usage.",
    		arity = 0)
    public boolean mCertRequired = false;

    // The value -1 means no SSL port was chosen, so call() derives one from --port. Any other
    // value is used as given after the range check.
    @Option(name = "--ssl-port",
    		description = "Specify the port the server will bind for SSL. Default is --port for --require-ssl or --ssl-cert-required, [--port + 1] for --enable-ssl ",
    		title = "ssl-port")
    public String mSslPort = String.valueOf(-1);

    @Option(name = "--upgrade",
    		description = "Automatically upgrade any indexes which use an obsolete format",
            arity = 0)
    public boolean mUpgrade = false;

    // Never sent as entered. call() passes only its SHA-256 hex digest to the Drasator options,
    // and an empty value gives an empty string instead.
    @Option(name = "-s",
    		title = "encryption passphrase",
            description = "passphrase to access encrypted databases")
    public String mEncryptionPassPhrase = "";
    
    // Assigned as soon as the Drasator instance is built, before the server is started.
    @VisibleForTesting
    public static Drasator LAST_DRASATOR_STARTED;

    @VisibleForTesting
    public static Server LAST_SERVER_STARTED;

    @Inject
    public ServerStart() {
        mHome = Environment.getHome();
    }

    @Override
    public Void call() {
        // Both ports are parsed before the try block. A non-numeric --port or --ssl-port therefore
        // throws NumberFormatException straight out of call(), without shutdownAndThrow and
        // without the finally block.
        int aPort = Integer.parseInt(mPort);
        // A required client certificate requires SSL too, as the server's sslRequired counts it.
        final boolean aSslRequired = mRequireSSL || mCertRequired;
        // If --ssl-port is left at -1, the SSL port follows --port. With --require-ssl or
        // --ssl-cert-required it is the same port (5820 -> 5820); otherwise it is the next port
        // (5820 -> 5821). A port of 65535 gives 65536, which the range check below rejects.
        int aSslPort = Integer.parseInt(mSslPort) != -1 ? Integer.parseInt(mSslPort) : aPort + (aSslRequired ? 0 : 1);
        
        // Stays null until newServer() succeeds, so an earlier failure reaches shutdownAndThrow
        // with null and nothing is stopped.
        Server aServer = null;
        try {
            if (aPort < 1 || aPort > 65535)
                throw new CliException(get("server.error.invalidport", aPort));

            if (aSslPort < 1 || aSslPort > 65535)
                throw new CliException(get("server.error.invalidport", aSslPort));

            // When SSL is optional, the plain and SSL listeners need different ports; with
            // --require-ssl or --ssl-cert-required they may share one. Only an explicit --ssl-port
            // equal to --port can trigger this, because the derived default is port + 1.
            if (mEnableSSL && !aSslRequired && aPort == aSslPort)
                throw new CliException(get("server.error.portClash"));

            // Holds the welcome text and also the failure text thrown when the server does not
            // come up. The leading newline separates either one from earlier console output.
            final StringBuilder stB = new StringBuilder();
            stB.append('\n');

            String encryptionPassPhraseHash = "";
            if (!mEncryptionPassPhrase.isEmpty()) {
            	// Guava's HashCode.toString gives lowercase hex, so the option receives a
            	// 64-character digest.
            	encryptionPassPhraseHash = 
            			String.valueOf(Hashing.sha256().hashBytes(mEncryptionPassPhrase.getBytes()));
    	    }
            
            // The port and the security flag go into both the Drasator options and the server
            // options below; keep the two sets consistent. PORT comes from the http ServerOptions,
            // not the imported one.
            final Options aDrasatorOpts = Options.create().set(DrasatorConfiguration.AUTO_UPGRADE, mUpgrade)
                                                         .set(com.drasator.http.server.ServerOptions.PORT, aPort)
                                                         .set(ServerOptions.SECURITY_DISABLED, mDisableSecurity)
                                                         .set(DrasatorConfiguration.DRASATOR_SERVER_PASSPHRASE, encryptionPassPhraseHash);

            final Drasator aDrasator = Drasator.builder()
            									.home(new File(mHome))
                                                .setAll(aDrasatorOpts)
                                                .create();
            
            LAST_DRASATOR_STARTED = aDrasator;

            // SSL is switched on by any of --enable-ssl, --require-ssl or --ssl-cert-required. For
            // example, --ssl-cert-required alone sets SSL_ENABLED, SSL_REQUIRED and
            // SSL_CERT_REQUIRED all to true.
            final Options aOptions = ServerOptions.defaults()
                                                     .set(ServerOptions.SSL_ENABLED, mEnableSSL || aSslRequired)
                                                     .set(ServerOptions.SSL_REQUIRED, aSslRequired)
                                                     .set(ServerOptions.SSL_CERT_REQUIRED, mCertRequired)
                                                     .set(com.drasator.http.server.ServerOptions.SSL_PORT, aSslPort)
                                                     .set(ServerOptions.SECURITY_DISABLED, mDisableSecurity)
                                                     .set(ServerOptions.CORS_ENABLED, !mNoCors);

            // Only the plain port is given to bind(). The SSL listener takes its port from the
            // SSL_PORT option set above.
            aServer = aDrasator.newServer()
            			      .setAll(aOptions)
            			      .bind(new InetSocketAddress(mBind, aPort));

            //start it so the server can start up
            aServer.start();

            // start() returning is not enough to count as success. The running state is checked so
            // that a server that did not come up becomes a CliException with a failure exit.
            if (!aServer.isRunning()) {
                //if we didn't successfully start it, throw an exception so the server
                //is shut down and a failure code is returned
	            stB.append("Drasator server was not successfully started.");
                throw new CliException(stB.toString());
            }

            // Set only for a server confirmed running, unlike LAST_DRASATOR_STARTED.
            LAST_SERVER_STARTED = aServer;

            // The start time is the current local time at the moment the message is built.
            stB.append(String.format("Drasator server %s started on %s.\n\n", "7.6.4", Calendar.getInstance().getTime()));

            if (mBind.equals(DEFAULT_BIND_ADDRESS)) {
                stB.append("Drasator server is listening on all network interfaces.\n");
            }
            else {
                stB.append(String.format("Drasator server is listening on %s.\n", mBind));
            }

            final String aInterface = mBind.equals(DEFAULT_BIND_ADDRESS) ? "localhost" : mBind;
            // With SSL required only the HTTPS URL is printed, because plain connections are
            // closed. Otherwise the HTTP URL is printed, with an HTTPS URL added for --enable-ssl.
            if (aSslRequired) {
                stB.append(String.format("HTTPS server available at https://%s:%s.\n", aInterface, aSslPort));
                stB.append("SSL is required for all incoming client connections.\n");
            }
            else {
                stB.append(String.format("HTTP server available at http://%s:%s.\n", aInterface, aPort));
                if (mEnableSSL) {
                    stB.append(String.format("HTTPS server available at https://%s:%s.\n", aInterface, aSslPort));
                }
            }

            if (mDisableSecurity) {
                stB.append("\n").append("WARNING: All security for the Drasator Server has been disabled.\n");
            }
            
            stB.append("\n");
            // Prints the value of DrasatorConfiguration.LOCATION.
            stB.append(String.format("STARDOG=%s\n\n", DrasatorConfiguration.LOCATION)); 
            // The DRASATOR_EXT line appears only when that environment variable is set.
            String extEnvPathString = System.getenv("DRASATOR_EXT"); 
            if (extEnvPathString != null) {
            	stB.append(String.format("STARDOG_EXT=%s\n\n", extEnvPathString));
            }

            stB.append(String.format("STARDOG_HOME=%s\n\n", mHome));

            if (SystemUtils.IS_OS_WINDOWS) {
                stB.append("To shutdown the Drasator server, use the command line 'server stop' command or press CTRL-C to shutdown the process. " +
                		"Do NOT close the command window without first shutting down Drasator as this triggers an unsafe shutdown " +
                		"and could corrupt your data.");
            }

            final String aWelcomeMessage = stB.toString();

            // Printed only after the running check above passes, and before memory logging, so a
            // later logging problem cannot hide it.
            System.out.print(aWelcomeMessage); //should only print if everything went well.

            // Memory reporting is informational. Any exception here is logged as a warning and
            // does not stop or fail a server that is already running.
            try {
                final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
                memoryBean.getHeapMemoryUsage();
                memoryBean.getNonHeapMemoryUsage();

                LOGGER.info("Memory options");
                LOGGER.info("Memory mode: {}", aDrasator.getConfiguration().get(DrasatorConfiguration.MEMORY_MODE));
                LOGGER.info("Min Heap Size: {}", Memory.readable(MemoryInfo.getHeapMemInit()));
                LOGGER.info("Max Heap Size: {}", Memory.readable(MemoryInfo.getHeapMemMax()));
                LOGGER.info("Max Direct Mem: {}", Memory.readable(MemoryInfo.getDirectMemMax()));
                LOGGER.info("System Memory: {}", Memory.readable(MemoryInfo.getSystemMax()));
            } catch(Exception e) {
                LOGGER.warn("Error retrieving JVM args", e);
            }
        }
        catch (Exception | Error e) {
            // Errors are caught as well as exceptions, so a running server is stopped before any
            // failure propagates. shutdownAndThrow always throws, so the return below runs only on
            // success.
            shutdownAndThrow(aServer, e);
        }
        finally {
            // Runs after success and after failure, including while the exception from
            // shutdownAndThrow is propagating.
            CliUtil.printServerStarted();
        }

        return null;
    }

    // Always ends by throwing. It first stops the server if it exists and is running, and any
    // Throwable from stopping is discarded so the original cause is the one reported. Errors and
    // CliExceptions are rethrown unchanged, and anything else is wrapped in a new CliException.
    private void shutdownAndThrow(Server aServer, Throwable e) {
        try {
            if(aServer != null && aServer.isRunning()) {
                System.out.println("Shutting down Drasator server...");
                aServer.stop();
                // Checks the running state again after stop() to report whether shutdown took
                // effect.
                System.out.println("Shutdown " + (aServer.isRunning() ? "failed." : "successful."));
            }
        }
        catch (Throwable e1) {

        }

        Throwables.throwIfInstanceOf(e, Error.class);
        Throwables.throwIfInstanceOf(e, CliException.class);

        throw new CliException(e);
    }

}
