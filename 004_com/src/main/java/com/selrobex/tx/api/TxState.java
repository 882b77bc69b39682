package com.selrobex.tx.api;

/**
 * The states of a transaction. A transaction starts {@code Inactive}, becomes {@code Active} on
 * begin, passes {@code Preparing}/{@code Prepared} and {@code Committing} on its way to
 * {@code Committed}, or {@code RollingBack} on its way to {@code Rolledback}, and ends {@code Closed}.
 * {@code Unknown} is the state of a transaction whose outcome is not known (e.g. on another node).
 */
public enum TxState {
	Inactive,
	Active,
	Preparing,
	Prepared,
	Committing,
	Committed,
	RollingBack,
	Rolledback,
	Closed,
	Unknown;

	/**
	 * @return whether the transaction has reached an outcome: committed, rolled back or closed
	 */
	public boolean isComplete() {
		return this == Committed || this == Rolledback || this == Closed;
	}
}
