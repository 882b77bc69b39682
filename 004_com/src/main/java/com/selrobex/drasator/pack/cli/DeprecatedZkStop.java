/*
 * Keeps the older "zkstop" name: prints a deprecation notice to standard error, then runs ZkStop's
 * call, which reports the result from the hidden flag.
 */
package com.selrobex.drasator.pack.cli;

import io.airlift.command.Command;

/**
 * The deprecated version of ZkStop
 */
@Command(name = "zkstop",
         description = "Stops the ZooKeeper process (or processes). Note that this " +
                       " command issues a SIGTERM signal to all ZooKeeper processes " +
                       "running on the local machine. (Deprecated: Use 'zk stop' instead).")
public final class DeprecatedZkStop extends ZkStop {

    @Override
    public Void call() throws Exception {
        System.err.println("This command has been deprecated and will be removed in Drasator 6. Use 'drasator-admin zk stop' instead.");
        return super.call();
    }
}
