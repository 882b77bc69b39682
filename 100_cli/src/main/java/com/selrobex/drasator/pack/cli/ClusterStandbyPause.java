/*
 * Asks a standby or read replica node to pause. With --wait, it then polls the node's state once a
 * second until the state is PAUSED or a deadline passes, and throws DrasatorException on timeout
 * or interruption.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.common.base.Durations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.StandbyNodeState;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

@Command(name = "standby-pause", description = "Pause a standby node or read replica. This command can only be run against these node types.")
public class ClusterStandbyPause extends SecureDrasatorAdminCommand<Void> {

    @Option(name = { "-w", "--wait" }, description = "Block until the standby node is paused.")
    public boolean mWaitForPaused = false;

    @Option(name = { "-t", "--wait-time" }, description = "The maximum amount of time to wait", title = "wait time")
    public String mTimeout = "0";

    @Inject
    public ClusterStandbyPause(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
        aPackAdminConnection.setPause(true);

        // The deadline is computed even without --wait; in that case the loop body never runs and
        // the method returns right after setPause.
        long aStopTime = Durations.parse(mTimeout) + System.currentTimeMillis();
        while (mWaitForPaused) {
            StandbyNodeState aStatus = aPackAdminConnection.standbyState();

            if (aStatus == StandbyNodeState.PAUSED) {
                // any other state is an intermediate state when we're waiting for this to pause.
                return;
            }

            // With the default wait time, the deadline is already at or before now, so a node that
            // is not yet PAUSED fails on the first or second check instead of being waited for.
            if (aStopTime < System.currentTimeMillis()) {
                throw new DrasatorException("The standby server did not pause in the allotted amount of time.");
            }

            try {
                // wait a little bit
                Thread.sleep(1000);
            } catch (InterruptedException aInEx) {
                throw new DrasatorException("The wait was interrupted");
            }
        }
    }
}
