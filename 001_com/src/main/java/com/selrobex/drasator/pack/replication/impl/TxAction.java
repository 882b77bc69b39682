package com.selrobex.drasator.pack.replication.impl;

/**
 * High level operations on tx manager
 */
public enum TxAction {
    /**
     * Constant order fixes ordinal() and compareTo, so reordering changes both.
     */
    BEGIN, REPLICATE, PREPARE, COMMIT, ROLLBACK
}
