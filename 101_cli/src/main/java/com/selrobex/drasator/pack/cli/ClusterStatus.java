package com.selrobex.drasator.pack.cli;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.cli.impl.ServerStatus;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.net.ConnectException;
import java.net.PasswordAuthentication;
import java.util.List;

@Command(name = "status",
		description = "Prints status information for each node in the cluster")
public final class ClusterStatus extends SecureDrasatorAdminCommand<Integer> {

    @Inject
    public ClusterStatus(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        ClusterAdminConnection cluster = theConn.as(ClusterAdminConnection.class);

        List<String> nodes = cluster.getNodes();

        if(nodes.isEmpty()) {
            System.out.println("No nodes in the cluster");
        }
        else {
            // The label is left-justified in 20 characters so that node lines line up.
            System.out.printf("%-20s: %s (Coordinator)%n", "Node", nodes.get(0));

            // One ServerStatus, built with the inherited reader, is reused for every node.
            ServerStatus ss = new ServerStatus(mReader);

            // try-with-resources closes each node's connection even if performSecure throws.
            try(AdminConnection adminConnection = connect("http://" + nodes.get(0))) {
                ss.performSecure(adminConnection);
            }

            // True when the list holds only the coordinator.
            if(nodes.size() - 1 == 0) {
                System.out.println("No other nodes in the cluster");
            }
            else {
                // Skips index 0, so for nodes [a, b, c] this prints b and then c after coordinator
                // a.
                for(String n : nodes.subList(1, nodes.size())) {
                    System.out.printf("%-20s: %s%n", "Node", n);
                    try(AdminConnection adminConnection = connect("http://" + n)) {
                        ss.performSecure(adminConnection);
                    }
                }
            }
        }
    }

    @Override
    protected AdminConnection connect(final String theServer) throws DrasatorException {

        // Credentials are fetched for each server that connect is called with.
        final PasswordAuthentication auth = getCredentials(theServer, "admin");

        try {
            return AdminConnectionConfiguration.toServer(theServer)
                                               .credentials(auth.getUserName(), new String(auth.getPassword()))
                                               .connect();
        }
        catch (DrasatorException e) {
            // The authentication error may arrive directly or wrapped one level deep.
            if (e instanceof DrasatorAuthenticationException || e.getCause() instanceof DrasatorAuthenticationException) {
                throw new CliException(get("auth.failed"));
            }
            else if (e.getCause() instanceof ConnectException ||
                     e.getCause() instanceof ClientException && e.getCause().getCause() instanceof ConnectException) {
                // Matches a refused connection given as the direct cause or wrapped inside a
                // ClientException.
                throw new CliException(get("admin.connect.failed", theServer, e.getCause().getMessage()));
            }
            else if (e.getCause() instanceof ClientException && e.getCause().getCause() != null && e.getCause()
                                                                 .getCause()
                                                                 .getClass()
                                                                 .getSimpleName()
                                                                 .equals("NoHttpResponseException")) {
                // Matching by simple name accepts any class of that name, whatever its package.
                throw new CliException(get("admin.connect.failed", theServer, e.getCause().getMessage()));
            }
            // Any other failure propagates unchanged.
            throw e;
        }
    }
}
