package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Admin connection which also supports special administrative elements relating to a
 * pack such as getting node lists, syncing nodes, making a node hard offline etc
 *
 */
public interface PackAdminConnection extends AdminConnection {

    List<String> getNodes();

    /**
     * Returns the whole database as a Backup, where sync returns only the difference from a
     * transaction.
     */
    Backup syncFull(String theDatabase);

    /**
     * Returns an InputStream over a Backup between a requested txid and the current version of a database
     * @param theDatabase the name of the database to sync
     * @param theNode the name of the node to sync from
     * @param theTransaction the name of the transaction to sync from
     *
     * @return an InputStream over this diff
     */
    InputStream sync(final String theDatabase,
                     final String theNode,
                     final String theTransaction) throws UnknownTransactionException;

    /**
     * Estimates the size of a possible sync - the difference between theTransaction and
     * the local persisted version of theDatabase
     * @param theDatabase the name of the database to be compared
     * @param theNode the name of the node to compare the database against
     * @param theTransaction the txid to compare against
     * @return the number of bytes of the sync
     */
    long estimateSync(final String theDatabase, final String theNode, final String theTransaction);

    Metadata  syncDbOptions(final String theDatabase);

    /**
     * Forces theNode hard offline, one of the pack operations this interface exists for.
     */
    void hardOffline(final String theNode);

    void updateAdminTx(final UUID theUuid);

    /**
     * The node's last transaction id of each database, and of its admin transactions under "system".
     */
    Map<String, String> lastTransactions();

    void authorizeStandbyMember(final String theMember);

    void removeStandbyMember(final String theMember);

    Set<String> listStandbyMembers();

    /**
     * The report comes back fully buffered in memory as a ByteArrayOutputStream, not streamed.
     */
    ByteArrayOutputStream generateClusterDiagnosticsReport(final DiagnosticsReport reportType);
}
