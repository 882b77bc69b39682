/*
 * Exception for a server that is outside the cluster, built through two factories that place the
 * node id into one shared message.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

public class NotInCluster extends DrasatorException {

    NotInCluster(String theMessage) {
        super(theMessage);
    }

    public static NotInCluster create(String theNodeId) {
        return new NotInCluster(notInClusterMessage(theNodeId));
    }

    public static NotInCluster create(String theNodeId, String theMessage) {
        // Node "n1" with detail "x" gives "This server (n1) is not part of the cluster; x".
        return new NotInCluster(String.format("%s; %s", notInClusterMessage(theNodeId), theMessage));
    }

    private static String notInClusterMessage(String theNodeId) {
        return String.format("This server (%s) is not part of the cluster", theNodeId);
    }
}
