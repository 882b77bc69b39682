package com.selrobex.tx.api.logging.recovery;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Why a transaction could not be recovered: a code naming the kind of failure and a message.
 */
public final class RecoveryError {
	/**
	 * The kinds of recovery failure.
	 */
	public enum Code {
		/** an unexpected failure; the resources may need manual recovery */
		Fatal,
		/** the recovery context could not redo, undo or join a resource */
		Context,
		/** the recovery transaction fell into an invalid state */
		IllegalState,
		/** the transaction was not recoverable with the information in the log */
		NoRecovery,
		/** some resources committed and others rolled back */
		Mixed
	}

	private final Code mCode;
	private final String mMessage;

	private RecoveryError(final Code theCode, final String theMessage) {
		mCode = checkNotNull(theCode);
		mMessage = checkNotNull(theMessage);
	}

	public static RecoveryError fatal(final String theMessage) {
		return new RecoveryError(Code.Fatal, theMessage);
	}

	public static RecoveryError context(final String theMessage) {
		return new RecoveryError(Code.Context, theMessage);
	}

	public static RecoveryError illegal(final String theMessage) {
		return new RecoveryError(Code.IllegalState, theMessage);
	}

	public static RecoveryError noRecovery(final String theMessage) {
		return new RecoveryError(Code.NoRecovery, theMessage);
	}

	public static RecoveryError mixed(final String theMessage) {
		return new RecoveryError(Code.Mixed, theMessage);
	}

	public Code getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return mCode + ": " + mMessage;
	}
}
