/*
 * Reports whether the Proxy was stopped. When a calling script passes --is-successful, only its
 * result is printed; otherwise call() itself calls ZkStop.stop with the home directory and the
 * proxy. prefix, where null means no process started by proxystart is running and true or false
 * mean the stop worked or failed.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;

@Command(name = "proxystop",
         description = "Stops the Proxy process (or processes). Note that this " +
                       " command issues a SIGTERM signal to all Proxy processes " +
                       "running on the local machine.")
public final class ProxyStop extends AbstractDrasatorCommand<Void> {

    /**
     * Set by the calling shell script from the outcome of its kill. 0 means success, following
     * exit-status convention. Without it, the command stops the Proxy of 'proxystart' itself.
     */
    @Option(name = "--is-successful",
            description = "Hidden flag passed by the bash script to " +
                          "determine whether the Proxy was successfully killed.",
            hidden = true)
    public Integer mIsSuccessful = null;

    /**
     * Must match the home given to proxystart, since that is where it wrote proxy.pid.
     */
    @Option(name = "--home",
            description = "Proxy home directory location, as given to proxystart.",
            title = "home")
    public String mHome = Utils.defaultHome();

    @Override
    public Void call() throws Exception {
        if (mIsSuccessful == null) {
            final Boolean aStopped = ZkStop.stop(new File(mHome), "proxy.");
            if (aStopped == null) {
                System.out.println("No Proxy process started by 'cluster proxystart' in " + mHome + " is running.");
                return null;
            }
            // Turns the Boolean into the script's exit-status form so both paths share the
            // messages below.
            mIsSuccessful = aStopped ? 0 : 1;
        }

        // Any nonzero value counts as failure.
        if (mIsSuccessful == 0) {
            System.out.println("Proxy was shut down successfully.");
        }
        else {
            System.out.println("Proxy was not shut down successfully. Please try to shut down using \"kill -9 $PID\".");
        }
        return null;
    }
}
