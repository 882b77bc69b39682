package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;

import io.airlift.command.Command;
import io.airlift.command.Option;

@Command(name = "proxystop",
         description = "Stops the Proxy process (or processes). Note that this " +
                       " command issues a SIGTERM signal to all Proxy processes " +
                       "running on the local machine.")
public final class ProxyStop extends AbstractDrasatorCommand<Void> {

    /**
     * Set by the calling shell script from the outcome of its kill. 0 means success, following
     * exit-status convention.
     */
    @Option(name = "--is-successful",
            description = "Hidden flag passed by the bash script to " +
                          "determine whether the Proxy was successfully killed.",
            hidden = true)
    public int mIsSuccessful = 1;

    /**
     * Stops nothing itself; it only reports the result passed in. Without the flag the default of
     * 1 reports failure.
     */
    @Override
    public Void call() throws Exception {
        if (mIsSuccessful == 0) {
            System.out.println("Proxy was shut down successfully.");
        }
        else {
            System.out.println("Proxy was not shut down successfully. Please try to shut down using \"kill -9 $PID\".");
        }
        return null;
    }
}
