package com.selrobex.tx.api;

import com.selrobex.tx.api.logging.TxLog;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>The base interface for a transaction on a particular resource.  Implementations are expected to handle
 * the following states:</p>
 *
 * <ol>
 * <li><b>Active</b>, the transaction has been successfully started<br/>
 * <li><b>Prepared</b>, the transaction is able to be committed and no new changes will be accepted
 * <li><b>Committed or Rolledback</b>, complete it's work in 'committed' or 'rolledback' state.  After this point, the
 * transaction is considered in a "completed" state and should not accept any other requests
 * </ol>
 *
 */
public interface ResourceTransaction extends Closeable {

	/**
	 * The resource identifier for transactions involving two phase commit
	 */
    byte[] META_TRANSACTION = new byte[] { 5 };

	/**
	 * Return the resource identifier of this transaction, the identifier should uniquely identify the resource, and
	 * may be used in recovery
	 * @return
	 */
	byte[] getResourceId();

	/**
	 * Return the unique id associated with the transaction, used for sorting and identifying the data to be flushed and committed to disk
	 * @return
	 */
	long getId();

	/**
	 * <p>Prepare phase of commit, no more changes should be applied here. The transaction should prepare for a commit or a rollback.
	 * Resource transactions may be prepared multiple times, but only the first should have any additional effects.<p>
	 *
	 * <p>After calling this method, any transaction data appended will not be recorded</p>
	 * @return
	 * @throws ResourceTransactionException
	 * @throws IOException
	 */
	PrepareResult prepare(final TxLog theLog) throws ResourceTransactionException,
		IOException;

	/**
	 * Make the changes in this transaction permanent. After this point, no additional changes should be appended
	 * to this transaction instance or else there is no guarantee they will be recorded or persisted with future
	 * transactions.
	 * @throws ResourceTransactionException
	 * @throws IOException
	 */
	void commit(final TxLog theLog)  throws ResourceTransactionException, IOException;

	/**
	 * Rollback the changes made in this transaction, this is in case there is an error in logging, or some other exception
	 * @throws ResourceTransactionException if the rollback failed
	 * @throws IOException if there was an error writing to the log
	 */
	void rollback(final TxLog theLog)  throws ResourceTransactionException, IOException;
	
	/**
	 * Register the object with the event bus so that its methods may be invoked to receive event notifications
	 * @param theObj
	 * @see EventBus#register(Object)
	 */
	public void register(final Object theObj);
	
	/**
	 * Closing a transaction means that it will not be used again and underlying resources should be cleaned up explicitly
	 */
	public void close();
}
