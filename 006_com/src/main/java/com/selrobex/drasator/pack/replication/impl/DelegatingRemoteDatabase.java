/*
 * Forwards every RemoteDatabase call, including sync and close, unchanged to the wrapped database,
 * so a subclass can override only the calls it needs to alter. Because the constructor is
 * protected, instances come from subclasses or from code in this package.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionData;
import com.google.common.collect.ForwardingObject;

import java.util.UUID;

public class DelegatingRemoteDatabase extends ForwardingObject implements RemoteDatabase {

	private final RemoteDatabase mDelegate;

	protected DelegatingRemoteDatabase(RemoteDatabase theDelegate) {
		mDelegate = theDelegate;
	}

	/**
	 * Also backs ForwardingObject's toString, which prints the wrapped database.
	 */
	@Override
	protected RemoteDatabase delegate() {
		return mDelegate;
	}

	@Override
	public String getName() {
		return delegate().getName();
	}

	@Override
	public String getNode() {
		return delegate().getNode();
	}

	@Override
	public void begin(UUID theId) throws DrasatorException {
		delegate().begin(theId);
	}

	@Override
	public void prepare(UUID theId) throws DrasatorException {
		delegate().prepare(theId);
	}

	@Override
	public void commit(UUID theId) throws DrasatorException {
		delegate().commit(theId);
	}

	@Override
	public void rollback(UUID theId) throws DrasatorException {
		delegate().rollback(theId);
	}

	@Override
	public void replicate(UUID theId, TransactionData theData) throws DrasatorException {
		delegate().replicate(theId, theData);
	}

	@Override
	public Backup sync() throws DrasatorException {
		return delegate().sync();
	}

	@Override
	public void close() throws Throwable {
		delegate().close();
	}
}
