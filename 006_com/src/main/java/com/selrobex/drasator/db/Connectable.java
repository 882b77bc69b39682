package com.selrobex.drasator.db;

import com.selrobex.common.base.Closeable;
import com.selrobex.drasator.util.backup.Backup;

/**
 * <p>An interface representing a database to which connections can be opened.</p>
 *
 */
public interface Connectable extends Closeable {
    /**
     * Initialize this instance, preparing it for use.  It is expected that the given Connectable
     * is not already initialized when the method is called.
     * @throws Exception on error
     */
    void initialize() throws Exception;

    /**
     * Close this instance.  If it is not already initialized, a call to close should close and release
     * all resources associated with the instance.
     * @throws Exception on error
     */
    @Override
    void close() throws Exception;

    /**
     * Open a new {@link ConnectableConnection} to this Connectable
     *
     * @param theCtx    the context for forming this connection
     * @return          a new Connectable connection
     * @throws Exception    on error
     */
    ConnectableConnection openConnection(ConnectionContext theCtx) throws Exception;

    /**
     * Optimize the current database, defragmenting indexes, resolving any inconsistencies,
     * etc.
     * @throws Exception on error
     */
    void optimize() throws Exception;

	/**
	 * Create a backup of this Connectable by streaming changes to given BackupSink writer.
	 * @throws Exception on error
	 */
	void backup(Backup.BackupSink theBackupSink) throws Exception;
}
