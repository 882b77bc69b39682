package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.TxIdGenerator;
import com.selrobex.tx.api.TxState;
import com.google.common.util.concurrent.Atomics;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>A default implementation of a transaction status objects.
 * </p>
 *
 * */
public final class DefaultTransactionStatus implements TransactionStatus {

	private final UUID mId;
	private final long mTxId;
	private final AtomicReference<TxState> mState;

	/**
	 * Used by FACTORY.create(). Both the UUID and the long id are generated here, and the state
	 * starts as Inactive.
	 */
	private DefaultTransactionStatus() {
		this(UUID.randomUUID(), TxIdGenerator.nextId());
	}

	private DefaultTransactionStatus(final UUID theUUID, long theId) {
		this(theUUID, theId, TxState.Inactive);
	}

	private DefaultTransactionStatus(final UUID theUUID, final long theId, final TxState theState) {
		mId = theUUID;
		mTxId = theId;
		// The state is held in an AtomicReference so a get on one thread sees a set made on
		// another, such as the managers' timeout thread.
		mState = Atomics.newReference(theState);
	}

	/**
	 * Return the id of the transaction
	 *
	 * @return the id of the transaction
	 */
	@Override
	public UUID getId() {
		return mId;
	}
	
	/**
	 * Get the integer id of the transaction
	 * @return the internal id for the transaction
	 */
	@Override
	public long getTxId() {
		return mTxId;
	}


	/**
	 * Get the state of the transaction
	 *
	 * @return the state of the transaction
	 */
	@Override
	public TxState getState() {
		return mState.get();
	}

	/**
	 * Set the state of the transaction
	 *
	 * @param theState the new state
	 */
	@Override
	public void setState(final TxState theState) {
		mState.set(theState);
	}

	/**
	 * Not implemented.
	 */
	public void close() throws Exception{

	}

	/**
	 * Factory for creating default tx status objects
	 */
	public static TransactionStatusFactory FACTORY = new TransactionStatusFactory() {
		public TransactionStatus create() {
			return new DefaultTransactionStatus();
		}

		public TransactionStatus create(final UUID theId) {
			// The UUID comes from the caller, but the long id is always drawn anew from
			// TxIdGenerator.
			return new DefaultTransactionStatus(theId, TxIdGenerator.nextId());
		}
	};
}
