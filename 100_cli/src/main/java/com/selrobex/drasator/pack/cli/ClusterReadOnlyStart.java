/*
 * Asks the cluster to start read-only mode and prints the text the ClusterAdminConnection returns.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "readonly-start", description = "Start read only mode")
public class ClusterReadOnlyStart extends SecureDrasatorAdminCommand<Void> {

    @Inject
    public ClusterReadOnlyStart(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
        // The outcome reaches the user only through this returned message, which is printed as
        // given without being interpreted or checked.
        String message = aPackAdminConnection.readOnlyStart();
        System.out.println(message);
    }
}
