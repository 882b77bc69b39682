/*
 * Remote view of one replicated database, exposed by name and node, with begin, prepare, commit
 * and rollback steps keyed by a transaction UUID, transfer of transaction data, and a sync that
 * returns a Backup.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Closeable;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionData;

import java.util.UUID;

public interface RemoteDatabase extends Closeable {

	public String getName();

	public String getNode();

	public void begin(UUID theTxId) throws DrasatorException;

	public void prepare(UUID theTxId) throws DrasatorException;

	public void commit(UUID theTxId) throws DrasatorException;

	public void rollback(UUID theTxId) throws DrasatorException;

	public void replicate(UUID theTxId, TransactionData theTxData) throws DrasatorException;

	public Backup sync() throws DrasatorException;
}
