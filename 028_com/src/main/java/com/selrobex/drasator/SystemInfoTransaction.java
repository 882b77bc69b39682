package com.selrobex.drasator;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * Used to define {@link SystemInfo} transactional units.
 *
 */
public interface SystemInfoTransaction {
	
	/**
	 * Return a description for the specified index
	 * 
	 * @param theName the name of the database
	 */

	IndexInfo getInfo(String theName) throws DrasatorException;

	/**
	 * Add the index to the system database
	 *
	 * @param theInfo the index to add
	 */
	void add(IndexInfo theInfo) throws DrasatorException;

	/**
	 * Add the index to the system database, optionally overwriting the metadata
	 *
	 * @param theInfo the index to add
	 * @param theOverwrite {@code true} if existing metadata should be overwritten
	 */
	void add(IndexInfo theInfo, boolean theOverwrite) throws DrasatorException;

	/**
	 * Delete the specified index from the system database.
	 * 
	 * @param theName the name of the database
	 * @return {@code true} if the database was deleted, {@code false} otherwise
	 */
	boolean delete(String theName) throws DrasatorException;

	/**
	 * Update the value of the provided meta-property for the index into memory.
	 *
	 * @param theIndex    the index name
	 * @param theProperty the meta-property to update
	 * @param theValue the new value
	 */

	<V> void set(String theIndex, MetaProperty<V> theProperty, V theValue) throws DrasatorException;

	/**
	 * Flush the changes in the transaction to disk.
	 */
	void flush() throws DrasatorException;

	/**
	 * Commit the transaction
	 */
	void commit() throws DrasatorException;

	/**
	 * Abort the transaction
	 */
	void abort() throws DrasatorException;

	/**
	 * The MVCC transaction that backs this unit.
	 */
	Txn getTransaction();

	/**
	 * Whether this transaction is still open.
	 */
	boolean isOpen();
}
