/*
 * Recovery action that replays reasoning on a ConnectableReasonerConnection during transaction
 * recovery.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

public class ReasonerRecoveryAction implements DefaultRecoveryContext.RecoveryAction {

	public void execute(Transactional theResource, TransactionData theData) throws ResourceTransactionException {
		// A resource of the wrong type fails here with IllegalArgumentException, before the cast.
		Preconditions.checkArgument(theResource instanceof ConnectableReasonerConnection);

		ConnectableReasonerConnection aConn = (ConnectableReasonerConnection) theResource;

		try {
			aConn.performReasoning();
		}
		catch (Exception e) {
			throw new ResourceTransactionException("Could not replay reasoning", e);
		}
	}
}
