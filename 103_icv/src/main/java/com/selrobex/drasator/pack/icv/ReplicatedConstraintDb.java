/*
 * Wraps one constraint database so that reads, the limit, open state and close go straight to the
 * wrapped instance. Clearing, adding and removing constraints are instead built as replicated
 * admin transactions. Each transaction pairs a local action on the wrapped database with a remote
 * call on an ICVConnection for the same database name. On completion, the kernel's last admin
 * transaction is updated.
 */
package com.selrobex.drasator.pack.icv;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.AbstractConstraintDb;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintDb;
import com.selrobex.drasator.icv.ICVLimit;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.pack.replication.tx.Replicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

final class ReplicatedConstraintDb extends AbstractConstraintDb {

	private final String mDbName;

	private final ConstraintDb mDb;

	private final ReplicatedKernel mKernel;

	ReplicatedConstraintDb(final String theDbName, final ConstraintDb theDb, final ReplicatedKernel theKernel) {
		mDbName = theDbName;
		mDb = theDb;
		mKernel = theKernel;
	}

	@Override
	public void close() throws DrasatorException {
		mDb.close();
	}

	@Override
	public boolean isOpen() {
		return mDb.isOpen();
	}

	@Override
	public ICVLimit getLimit() {
		return mDb.getLimit();
	}

	@Override
	protected Iterable<Constraint> _getConstraints() throws DrasatorException {
		return mDb.getConstraints();
	}

	@Override
	protected void _clearConstraints(final boolean isDrop) throws DrasatorException {
		// A drop clears only the wrapped database and skips the replicated transaction entirely.
		if (isDrop) {
			mDb.clearConstraints();
			return;
		}

		try {
			// Named with the long cluster timeout. The cast requires the injected ReplicatedKernel
			// to also be a Kernel, or a ClassCastException is caught and wrapped below.
			Replicate.admin(mKernel.getMyMembership(), m -> m.getConnection(mDbName).as(ICVConnection.class))
			         .name("clearConstraints")
			         .timeout(ClusterOptions.TX_LONG_TIMEOUT)
			         .local(mDb::clearConstraints)
			         .remoteCall(ICVConnection::clearConstraints)
			         .onComplete(((Kernel) mKernel)::updateLastAdminTx)
			         .build()
			         .executeAndClose();
		}
		catch (Exception e) {
			// DrasatorException passes through unchanged; any other failure is wrapped in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	@Override
	protected void changeConstraints(final ChangeType theType, final Iterable<Constraint> theChange) throws DrasatorException {
		try {
			// Computed once so the local and remote actions agree; any change type other than Add
			// is treated as a removal.
			final boolean aAdd = theType == ChangeType.Add;
			// Unlike the clear path, no name or timeout is set, so the builder's defaults apply.
			Replicate.admin(mKernel.getMyMembership(), m -> m.getConnection(mDbName).as(ICVConnection.class))
			         .local(() -> {
				         if (aAdd) {
					         mDb.addConstraints(theChange);
				         }
				         else {
					         mDb.removeConstraints(theChange);
				         }
			         })
			         .remoteCall(r -> {
				         // The remote API takes an array. Because the local action may also
				         // iterate theChange, the iterable should support being read more than
				         // once.
				         final Constraint[] aConstraints = Iterables.toArray(theChange, Constraint.class);
				         if (aAdd) {
					         r.addConstraint(aConstraints);
				         }
				         else {
					         r.removeConstraint(aConstraints);
				         }
			         })
			         .onComplete(((Kernel) mKernel)::updateLastAdminTx)
			         .build()
			         .executeAndClose();
		}
		catch (Exception e) {
			// Same rule as the clear path: DrasatorException is rethrown as is, and anything else
			// is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}
}
