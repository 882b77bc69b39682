/*
 * Transaction handle for versioning with a commit message and prepare, commit and rollback steps.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.DrasatorException;

public interface VersioningTx extends AutoCloseable {
	public void setCommitMessage(String theMessage) throws DrasatorException;

	void prepare() throws DrasatorException;

	void commit() throws DrasatorException;

	void rollback() throws DrasatorException;

	/**
	 * Declared without a checked exception, so try-with-resources needs no catch for close.
	 */
	@Override
	void close();
}
