package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;

import io.airlift.command.Command;
import io.airlift.command.Option;

@Command (name = "zkstop", description = "Stops the ZooKeeper process (or processes). Note that this " +
                                         " command issues a SIGTERM signal to all ZooKeeper processes running on the " +
                                         "local machine.")
public final class ZkStop extends AbstractDrasatorCommand<Void> {

    // Carries the kill command's exit status from the script. 0 means success, and the default 1
    // reports failure.
    @Option(name = "--is-successful", description = "Hidden flag passed by the bash script to determine whether ZK " +
                                                    "was successfully killed.",
            hidden = true)
    public int mIsSuccessful = 1;

    @Override
    public Void call() throws Exception {
        // Only an exact 0 counts as success. Any other value prints the kill -9 advice.
        if (mIsSuccessful == 0) {
            System.out.println("ZooKeeper was shut down successfully.");
        }
        else {
            System.out.println("ZooKeeper was not shut down successfully. Please try to shut down using \"kill -9 " +
                               "$PID\".");
        }
        return null;
    }
}
