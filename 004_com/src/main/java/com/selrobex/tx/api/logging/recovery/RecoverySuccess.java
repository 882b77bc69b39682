package com.selrobex.tx.api.logging.recovery;

/**
 * The outcome of a transaction that recovery brought to an end.
 */
public enum RecoverySuccess {
	/** the transaction's changes were (re)committed */
	Committed,
	/** the transaction's changes were rolled back */
	Rolledback
}
