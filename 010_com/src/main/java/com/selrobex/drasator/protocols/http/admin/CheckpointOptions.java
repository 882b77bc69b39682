package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.common.base.Option;

/**
 * A collection options for key-value pairs that can be used to pass key-value pairs to control checkpoint
 * operations.
 */
public class CheckpointOptions {

    /**
     * These keys are the property names the Options below are created under. Renaming one changes
     * the key used for that option.
     */
    private static final String PROPERTY_CHECKPOINT_OPERATION = "checkpoint.operation";
    private static final String PROPERTY_CHECKPOINT_CREATE_MESSAGE = "checkpoint.create.message";
    private static final String PROPERTY_CHECKPOINT_RESTORE_CHECKPOINT = "checkpoint.restore.checkpoint";
    private static final String PROPERTY_CHECKPOINT_RESTORE_TRANSACTIONS = "checkpoint.restore.transactions";
    private static final String PROPERTY_CHECKPOINT_RESTORE_NAMING = "checkpoint.restore.naming";
    /**
     * The transaction id is carried as a String option and is not parsed as a number here.
     */
    private static final String PROPERTY_CHECKPOINT_TXID = "checkpoint.txid";

    /**
     * Specify a checkpoint operation
     */
    public static final Option<String> CHECKPOINT_OPERATION = Option.create(PROPERTY_CHECKPOINT_OPERATION, "");

    /**
     * Specify a checkpoint message when creating a new checkpoint
     */
    public static final Option<String> CHECKPOINT_CREATE_MESSAGE = Option.create(PROPERTY_CHECKPOINT_CREATE_MESSAGE, "");

    /**
     * Specify the checkpoint name to restore
     */
    public static final Option<String> CHECKPOINT_RESTORE_CHECKPOINT = Option.create(PROPERTY_CHECKPOINT_RESTORE_CHECKPOINT, "");

    /**
     * Specify if active transaction logs should be restored (default: <code>false</code>)
     */
    public static final Option<Boolean> CHECKPOINT_RESTORE_TRANSACTIONS = Option.create(PROPERTY_CHECKPOINT_RESTORE_TRANSACTIONS, false);

    /**
     * Specify if naming metadata should be restored
     */
    public static final Option<Boolean> CHECKPOINT_RESTORE_NAMING = Option.create(PROPERTY_CHECKPOINT_RESTORE_NAMING, false);

    /**
     * Specify the transaction id to checkpoint at
     */
    public static final Option<String> CHECKPOINT_TXID = Option.create(PROPERTY_CHECKPOINT_TXID, "");
}
