/*
 * Routes the metadata reads and writes for one named index through the attached
 * SystemInfoTransaction when one is set. With none attached, it uses the delegate, which talks to
 * SystemInfo directly. Each method reads the volatile transaction field once into a local, so one
 * call keeps a single route even if setSystemTransaction swaps it meanwhile.
 */
package com.selrobex.drasator;

import com.selrobex.mvcc.api.HasTransaction;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

public class TxnManagedSystemInfoConnectableMetadata implements ConnectableMetadata, HasTransaction {
	/**
	 * Null means no transaction is attached, and every call then falls through to the delegate.
	 */
	private volatile SystemInfoTransaction sysTxn;
	private final SystemInfoConnectableMetadata delegate;
	private final String mName;

	public TxnManagedSystemInfoConnectableMetadata(SystemInfoConnectableMetadata theDelegate, String theName) {
		delegate = theDelegate;
		mName = theName;
	}

	@Override
	public Metadata get() {
		SystemInfoTransaction txn = sysTxn;
		if (txn != null) {
			// This path has no catch, so a DrasatorException here propagates instead of falling
			// back to empty metadata.
			return txn.getInfo(mName).getOptions().copy().immutable();
		}
		else {
			return delegate.get();
		}
	}

	@Override
	public  <V> V get(MetaProperty<V> theProperty) {
		SystemInfoTransaction txn = sysTxn;
		if (txn != null) {
			return txn.getInfo(mName).getOptions().get(theProperty);
		}
		else {
			return delegate.get(theProperty);
		}
	}

	@Override
	public  <V> void set(MetaProperty<V> theProperty, V theValue) throws DrasatorException {
		SystemInfoTransaction txn = sysTxn;
		if (txn != null) {
			// Per the interface, txn.set only updates memory; the change reaches disk through the
			// transaction's flush or commit.
			txn.set(mName, theProperty, theValue);
		}
		else {
			delegate.set(theProperty, theValue);
		}
	}

	@Override
	public void setAll(Metadata theMetadata) throws DrasatorException {
		for (MetaProperty<Object> prop : theMetadata) {
			// Because this goes through set, the transaction field is read anew for each property.
			this.set(prop, theMetadata.get(prop));
		}
	}

	public void setSystemTransaction(SystemInfoTransaction theNewTxn) {
		sysTxn = theNewTxn;
	}

	@Override
	public Txn getTransaction() {
		SystemInfoTransaction tx = sysTxn;
		// Null when no transaction is attached.
		return tx != null ? tx.getTransaction() : null;
	}
}
