package com.selrobex.tx.api.logging.recovery;

/**
 * What recovery does with a transaction whose commit failed part way.
 */
public enum CommitFailurePolicy {
	/** commit again the resources that did not commit */
	RetryCommit,
	/** roll back the whole transaction */
	RollbackCommit
}
