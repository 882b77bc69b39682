package com.selrobex.tx.api.logging.recovery;

/**
 * What recovery does with a resource whose rollback failed.
 */
public enum RollbackFailurePolicy {
	/** the resource's changes must be undone; recovery fails if they can't be */
	MustRollback,
	/** the failed rollback is left as it is */
	Ignore
}
