package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

/**
 * An exception which indicates that a Drasator instance is neither a standby node nor a read replica.
 */
public class NotReplica extends DrasatorException {
    /**
     * Package-private, so only this package throws it. The message is fixed.
     */
    NotReplica() {
        super("The node is not a standby or read replica");
    }
}
