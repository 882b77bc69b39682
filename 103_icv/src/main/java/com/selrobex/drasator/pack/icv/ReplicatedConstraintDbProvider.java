/*
 * Opens a constraint database through the decorated inner provider and returns it wrapped for
 * replication. The database name and the replicated kernel are passed on, so later changes can
 * reach the same-named database elsewhere.
 */
package com.selrobex.drasator.pack.icv;

import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.ConstraintDb;
import com.selrobex.drasator.icv.ConstraintDbProvider;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.google.inject.Inject;

final class ReplicatedConstraintDbProvider implements ConstraintDbProvider {

	private final ConstraintDbProvider mProvider;

	private final ReplicatedKernel mKernel;

	@Inject
	ReplicatedConstraintDbProvider(@Decorate final ConstraintDbProvider theProvider, final ReplicatedKernel theKernel) {
		mProvider = theProvider;
		mKernel = theKernel;
	}

	@Override
	public ConstraintDb openConstraintDb(final String theDb) throws DrasatorException {
		// If the inner provider throws, its DrasatorException propagates and no wrapper is
		// created.
		final ConstraintDb aConstraintDb = mProvider.openConstraintDb(theDb);

		return new ReplicatedConstraintDb(theDb, aConstraintDb, mKernel);
	}
}
