/*
 * Prints the status of every node the admin connection reports, treating the first entry of the
 * status list as the coordinator. The coordinator block has one extra line, the system transaction
 * ID held in ZooKeeper, and each remaining node is printed after it with a blank line in between.
 * For each node, printDbTransactionIds prints every database's local and ZooKeeper last
 * transaction IDs and returns the databases whose IDs differ. printDbTransactionMismatches then
 * lists those again under a warning heading. All output goes to System.out.
 */
package com.selrobex.drasator.pack.cli;

import com.brsanthu.dataexporter.model.Column;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.cli.impl.ServerStatus;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.selrobex.common.dataexporter.Columns.string;

@Command(name = "status",
         description = "Prints status information for each node in the cluster")
public final class ClusterStatus extends SecureDrasatorAdminCommand<Integer> {

    @Inject
    public ClusterStatus(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        final ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
        final List<ClusterNodeStatus> aNodeList = aPackAdminConnection.currentPackStatus();

        // An empty list returns here, before get(0) would throw IndexOutOfBoundsException.
        if (aNodeList.isEmpty()) {
            System.out.println("No nodes in the cluster");
            return;
        }

        // Only this first entry gets the "(Coordinator)" label and the ZooKeeper system
        // transaction line.
        final ClusterNodeStatus aCoordNode = aNodeList.get(0);

        System.out.printf("%-25s: %s (Coordinator)%n", "Node", aCoordNode.getNodeAddress());
        System.out.printf("%-25s: %s%n", "Type", aCoordNode.getNodeType());
        System.out.printf("%-25s: %s%n", "Read Only Cluster", aCoordNode.getReadOnly());
        System.out.printf("%-25s: %s%n", "Last Admin TX ID", aCoordNode.getLastAdminTx());
        System.out.printf("%-25s: %s%n", "Last System TX ID in ZK", aCoordNode.getLastZKSystemDbTx());
        ServerStatus.printStatus(aCoordNode.getMetadata());
        // The returned map is keyed by database name and holds only the mismatched databases, so
        // it is empty when all IDs agree.
        Map<String, Map<UUID, UUID>> aDbMismatches = printDbTransactionIds(aCoordNode.getDatabaseTxns(), aCoordNode.getZKDatabaseTxns());
        printDbTransactionMismatches(aDbMismatches);

        // This count excludes the coordinator, so a list of three statuses gives 2 and a list of
        // one gives 0.
        int aNodeCount = aNodeList.size() - 1;
        if (aNodeCount == 0) {
            System.out.println("No other nodes in the cluster");
            return;
        }

        // subList(1, size) skips the coordinator already printed above; each other node gets the
        // same fields except the system transaction line.
        for (ClusterNodeStatus aNode : aNodeList.subList(1, aNodeList.size())) {
            System.out.println();

            System.out.printf("%-25s: %s%n", "Node", aNode.getNodeAddress());
            System.out.printf("%-25s: %s%n", "Type", aNode.getNodeType());
            System.out.printf("%-25s: %s%n", "Read Only Cluster", aNode.getReadOnly());
            System.out.printf("%-25s: %s%n", "Last Admin TX ID", aNode.getLastAdminTx());
            ServerStatus.printStatus(aNode.getMetadata());
            aDbMismatches = printDbTransactionIds(aNode.getDatabaseTxns(), aNode.getZKDatabaseTxns());
            printDbTransactionMismatches(aDbMismatches);
        }
    }

    /**
     * Only databases in the local map are visited, so a database known only to ZooKeeper never
     * appears. A database missing from the ZooKeeper map gets a null ZooKeeper ID, which shows as
     * null in the row and counts as a mismatch.
     */
    private Map<String, Map<UUID, UUID>> printDbTransactionIds(Map<String, UUID> theDatabaseTxns, Map<String, UUID> theZKDatabaseTxns) {
        Map<String, Map<UUID, UUID>> aMismatches = new HashMap<>();
        System.out.printf("%-25s:%n", "Last Transaction IDs");
        List<Column> aColumns = Arrays.asList(string("Database"),
                                              string("Local Last Txn ID"),
                                              string("ZooKeeper Last Txn ID"));
        TextTabularOutput aTable = new TextTabularOutput(System.out, aColumns);
        for (String aDb : theDatabaseTxns.keySet()) {
            UUID aDbTxId = theDatabaseTxns.get(aDb);
            UUID aZKTxId = theZKDatabaseTxns.get(aDb);
            aTable.addRow(aDb, aDbTxId, aZKTxId);
            // For example, local A and ZooKeeper A record nothing, while local A and ZooKeeper B
            // record {db: {A: B}}. A single-entry map keeps the local and ZooKeeper pair together.
            if (!aDbTxId.equals(aZKTxId)) {
                aMismatches.put(aDb, Collections.singletonMap(aDbTxId, aZKTxId));
            }
        }
        aTable.output();
        return aMismatches;
    }

    /**
     * With no mismatches nothing is printed, not even the heading. Each inner map holds one
     * local-to-ZooKeeper pair from printDbTransactionIds, so each database yields one row.
     */
    private void printDbTransactionMismatches(Map<String, Map<UUID, UUID>> theDbMismatches) {
        if (!theDbMismatches.isEmpty()) {
            System.out.printf("%-25s:%n", "WARNING IDs DO NOT MATCH");
            List<Column> aColumns = Arrays.asList(string("Database"),
                                                  string("Local Last Txn ID"),
                                                  string("ZooKeeper Last Txn ID"));
            TextTabularOutput aTable = new TextTabularOutput(System.out, aColumns);
            for (String aDb : theDbMismatches.keySet()) {
                final Map<UUID, UUID> aMismatchEntries = theDbMismatches.get(aDb);

                for (UUID aDbTxId : aMismatchEntries.keySet()) {
                    aTable.addRow(aDb, aDbTxId, aMismatchEntries.get(aDbTxId));
                }
            }
            aTable.output();
        }
    }
}
