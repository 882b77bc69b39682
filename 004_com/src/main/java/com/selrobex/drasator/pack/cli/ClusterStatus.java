/*
 * Prints the status of each node returned by the cluster admin connection, first entry labelled as
 * coordinator and the rest after it, each followed by its server metadata. connect builds the
 * admin connection from credentials for the given server and turns known failures into
 * CliException messages, while performSecure does the printing on a connection it is handed.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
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

/**
 * Command to get information about the current status of the Drasator Cluster
 */
@Command(name = "status", description = "Prints status information for each node in the cluster")
public final class ClusterStatus extends SecureDrasatorAdminCommand<Integer> {

    @Inject
    public ClusterStatus(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        // The cluster status call is only reachable through the cluster-specific view that as()
        // returns for the same connection.
        final ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);

        final List<ClusterNodeStatus> aNodeList = aPackAdminConnection.currentPackStatus();

        if(aNodeList.isEmpty()) {
            System.out.println("No nodes in the cluster");
        }
        else {
            // The coordinator is taken to be the first list entry, so the order the server returns
            // decides which node gets the label.
            final ClusterNodeStatus aCoordNode = aNodeList.get(0);

            System.out.printf("%-25s: %s (Coordinator)%n","Node", aCoordNode.getNodeAddress());
            ServerStatus.printStatus(aCoordNode.getMetadata());

            // Nodes besides the coordinator; a list of 3 gives 2, so two further node blocks are
            // printed.
            final int aNodeCount = aNodeList.size() - 1;

            if(aNodeCount == 0) {
                System.out.println("No other nodes in the cluster");
            }
            else {
                // subList(1, size) skips the coordinator printed above; each node block is
                // preceded by a blank line.
                for (final ClusterNodeStatus aNode : aNodeList.subList(1, aNodeList.size())) {
                    System.out.println();
                    System.out.printf("%-25s: %s%n","Node", aNode.getNodeAddress());
                    ServerStatus.printStatus(aNode.getMetadata());
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AdminConnection connect(String theServer) throws DrasatorException {
        // The password comes back as a char array and is turned into a String because the
        // connection builder takes one.
        PasswordAuthentication aUserPW = getCredentials(theServer, "admin");

        try {
            return AdminConnectionConfiguration.toServer(theServer)
                    .credentials(aUserPW.getUserName(), new String(aUserPW.getPassword()))
                    .connect();
        }
        catch (DrasatorException e) {
            // An authentication failure may be the thrown exception itself or wrapped one level as
            // its cause; both yield the same message.
            if (e instanceof DrasatorAuthenticationException
                    || e.getCause() instanceof DrasatorAuthenticationException) {
                throw new CliException(get("auth.failed"));
            }
            else if (e.getCause() instanceof ConnectException
                    || (e.getCause() instanceof DrasatorException && e.getCause().getCause() instanceof ConnectException)) {
                // A ConnectException directly under the exception, or under a nested
                // DrasatorException one level further down, means the server could not be reached.
                throw new CliException(get("admin.connect.failed", theServer, e.getCause().getMessage()));
            }
            else if (e.getCause() != null && (e.getCause().getClass().getSimpleName()).equals("NoHttpResponseException")) {
                // The cause is matched by simple class name, so any class named
                // NoHttpResponseException qualifies without referencing an HTTP library type.
                throw new CliException(get("admin.connect.failed", theServer, e.getCause().getMessage()));
            }
            // Failures matching none of the cases above propagate unchanged.
            throw e;
        }
    }
}
