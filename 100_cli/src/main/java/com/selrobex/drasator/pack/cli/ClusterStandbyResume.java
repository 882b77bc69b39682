/*
 * Asks a standby or read replica node to resume by clearing its pause flag through the
 * ClusterAdminConnection.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "standby-resume", description = "Resume a standby node or read replica. This command can only be run against these node types.")
public class ClusterStandbyResume extends SecureDrasatorAdminCommand<Void> {

    @Inject
    public ClusterStandbyResume(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
        // Unlike ClusterStandbyPause, there is no wait option and nothing is printed, so the
        // command ends as soon as setPause(false) returns, without confirming the state change.
        aPackAdminConnection.setPause(false);
    }
}
