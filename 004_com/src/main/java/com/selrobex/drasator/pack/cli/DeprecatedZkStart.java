/*
 * Keeps the older "zkstart" command name working: it behaves exactly like ZkStart, with the same
 * injected PasswordReader and options, and only adds a deprecation notice printed before the
 * normal start runs.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Command;

/**
 * The deprecated version of ZkStart
 */
@Command(name = "zkstart",
         description = "Starts a ZooKeeper server instance (Deprecated: Use 'zk start' instead).",
         discussion = "In order to configure your zookeeper instance you will " +
                      "create a config file with the settings described in http://zookeeper.apache.org/doc/r3.4.6/zookeeperAdmin.html." +
                      " By default the zookeeper config file is located in $DRASATOR_HOME/zookeeper.properties." +
                      " A different config file can be specified with the option --config.\n" +
                      "In order to stop the ZooKeeper process you can use 'zk stop'.")
public final class DeprecatedZkStart extends ZkStart {

    /**
     * Creates a new DeprecatedZkStart command
     *
     * @param theReader     the PasswordReader instance to use
     */
    @Inject
    public DeprecatedZkStart(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public Void call() throws Exception {
        // Written to standard error so standard output matches 'zk start'; printed before
        // super.call(), so it shows even when the start fails.
        System.err.println("This command has been deprecated and will be removed in Drasator 6. Use 'drasator-admin zk start' instead.");
        return super.call();
    }
}
