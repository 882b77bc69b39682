/*
 * Prints a standby node's status as labelled lines followed by a per-database table. performSecure
 * fetches one StandbyNodeStatus and writes ten label-value lines, each label padded to 25
 * characters. If the status lists any databases, it then adds one row per database to mTable and
 * prints the table.
 */
package com.selrobex.drasator.pack.cli;

import com.brsanthu.dataexporter.model.Column;
import com.selrobex.common.dataexporter.Columns;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.StandbyNodeStatus;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Map;

@Command(name = "standby-status", description = "Get the status of a standby node or read replica. This command can only be run against these node types.")
public class ClusterStandbyStatus extends SecureDrasatorAdminCommand<Void> {

    /**
     * Bound to System.out when the command object is built; its two string columns hold the
     * database name and that database's estimated byte count.
     */
    private TextTabularOutput mTable = new TextTabularOutput(System.out, new Column[]{Columns.string("Database Name"), Columns.string("Estimated Bytes To Sync")});

    @Inject
    public ClusterStandbyStatus(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
        StandbyNodeStatus status = aPackAdminConnection.standbyStatus();

        System.out.printf("%s%n", "Standby Node Status Information:");
        System.out.printf("%-25s: %s%n", "Cluster Sync Address", status.getSyncClusterAddress());
        System.out.printf("%-25s: %s%n", "Drasator Version", status.getDrasatorVersion());
        System.out.printf("%-25s: %s%n", "Geo Replica", status.isGeoReplica());
        System.out.printf("%-25s: %s%n", "Read Replica", status.isReadReplica());
        System.out.printf("%-25s: %s%n", "State", status.getState());
        System.out.printf("%-25s: %s%n", "Sync Count", status.getSyncCount());
        System.out.printf("%-25s: %s%n", "Sync Interval (ms)", status.getSyncIntervalMs());
        System.out.printf("%-25s: %s%n", "Cluster Last Admin TX", status.getLastClusterAdminTx());
        System.out.printf("%-25s: %s%n", "Standby Last Admin TX", status.getLastStandbyNodeAdminTx());
        System.out.printf("%-25s: %s%n", "Total Bytes To Sync", status.getTotalBytesToSync());

        // An empty map skips the table entirely, so no table header is printed for a node with no
        // per-database entries.
        if (!status.getDbSyncBytes().isEmpty()) {
            for (Map.Entry<String, Long> entry : status.getDbSyncBytes().entrySet()) {
                // Each map entry becomes one row of name and Long value, in the map's iteration
                // order; this class does not sort the rows.
                mTable.addRow(entry.getKey(), entry.getValue());
            }
            mTable.output();
        }
    }
}
