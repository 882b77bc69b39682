package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;

/**
 * An indication that an attempt to replace a term in a query pattern is invalid.
 *
 */
public class InvalidTermReplacement extends DrasatorException {

    private final PlanNode mNode;

    public InvalidTermReplacement(String theMessage) {
        super(theMessage);
        // getNode returns null for exceptions built without a node.
        mNode = null;
    }

    public InvalidTermReplacement(PlanNode theNode, String theMessage) {
        super(theMessage);
        mNode = theNode;
    }

    public PlanNode getNode() {
        // the node with the term on which the replacement was invoked
        return mNode;
    }
}
