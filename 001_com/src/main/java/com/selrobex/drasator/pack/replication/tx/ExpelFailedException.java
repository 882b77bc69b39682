/*
 * Carries the names of the nodes that could not be removed from the cluster, both in its message
 * and through getFailedToExpelNodes.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.DrasatorException;

import java.util.Collection;

/**
 * Exception thrown from Transactions that fail to expel already-failed databases.
 *
 */
public class ExpelFailedException extends DrasatorException {

    private final Collection<String> mFailedToExpelNodes;

    public ExpelFailedException(final Collection<String> theFailedToExpelNodes) {
        super("Failed to expel node(s) from the cluster: " + theFailedToExpelNodes);
        // The given collection is stored as is and returned by the getter.
        mFailedToExpelNodes = theFailedToExpelNodes;
    }

    public Collection<String> getFailedToExpelNodes() {
        return mFailedToExpelNodes;
    }
}
