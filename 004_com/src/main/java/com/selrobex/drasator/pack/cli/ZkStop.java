/*
 * Only reports on a ZooKeeper shutdown performed elsewhere; it reads a hidden integer flag and
 * prints a success or failure message.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;

import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * The ZkStop command; reports whether the ZooKeeper shutdown done by the launcher script succeeded.
 */
@Command(name = "stop",
         description = "Stops the ZooKeeper process (or processes). Note that this " +
                       " command issues a SIGTERM signal to all ZooKeeper processes " +
                       "running on the local machine.")
public class ZkStop extends AbstractDrasatorCommand<Void> {

    /**
     * Follows the exit-status convention: 0 means success and any other value means failure, so
     * running without the flag (default 1) reports failure.
     */
    @Option(name="--is-successful", description = "Hidden flag passed by the bash script to determine whether ZK was successfully killed.", hidden = true)
    public int mIsSuccessful = 1;

    @Override
    public Void call() throws Exception {
        if (mIsSuccessful == 0) {
            System.out.println("ZooKeeper was shut down successfully.");
        } else {
            System.out.println("ZooKeeper was not shut down successfully. Please try to shut down using \"kill -9 $PID\".");
        }

        return null;
    }
}
