/*
 * Recovery step used during transaction replay. The resource must be a
 * ConnectableReasonerConnection; otherwise checkArgument throws IllegalArgumentException.
 * Reasoning is then run again on that connection, and any failure is wrapped in a
 * ResourceTransactionException.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

public class ReasonerRecoveryAction implements DefaultRecoveryContext.RecoveryAction {
    @Override
    public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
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
