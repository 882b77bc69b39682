package com.selrobex.tx.api;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

/**
 * <p>Represents result of a prepare statement.</p>
 *
 */
public final class PrepareResult {
	/**
	 * The message if the prepare completely failed.
	 */
	public static final String DEFAULT_MSG = "Prepare phase failed for unspecified reasons, all transactions were rolled back.";

	/**
	 * Global Success
	 */
	private static final PrepareResult SUCCESS = new PrepareResult(true, null);

	/**
	 * Global Failure
	 */
	private static final PrepareResult DEFAULT_FAILURE = new PrepareResult(false, DEFAULT_MSG);

	private final boolean mResult;
	private final String mMsg;

	/**
	 * Construct a new response.
	 *
	 * @param theResult the result of the prepare
	 * @param theReason the reason the prepare failed, if applicable
	 */
	private PrepareResult(final boolean theResult, final String theReason) {
		mResult = theResult;
		mMsg = theReason;
	}

	/**
	 * @return A success response
	 */
	public static PrepareResult success() {
		return SUCCESS;
	}

	/**
	 * @return A failure response
	 */
	public static PrepareResult failure() {
		return DEFAULT_FAILURE;
	}

	/**
	 * <p>Construct a new failure response with the reason.</p>
	 *
	 * @param theMsg the reason
	 *
	 * @return the prepare failure
	 */
	public static PrepareResult failure(final String theMsg) {
		// Each call creates a new instance; equals compares the flag and message, so compare
		// results with equals rather than ==.
		return new PrepareResult(false, theMsg);
	}

	/**
	 * <p>Returns the logical AND join of these results.  In the case where one of the results is a failure
	 * then the returned result will also be a failure, where the reason message is the concatentation of
	 * the failure reasons.</p>
	 *
	 * @param theResult the other result
	 *
	 * @return the resulting join.
	 */
	public PrepareResult and(final PrepareResult theResult) {
		// Two successes return this instance. Otherwise the reasons are joined with a newline and
		// trimmed: reasons "a" and null give "a", because null becomes empty and the trailing
		// newline is trimmed.
		return isSuccess() && theResult.isSuccess()
		       ? this
		       : failure((Strings.nullToEmpty(mMsg) + "\n" + Strings.nullToEmpty(theResult.reason())).trim());
	}

	/**
	 * @return whether the prepare was successful or not
	 */
	public boolean isSuccess() {
		return mResult;
	}

	/**
	 * @return the reason the prepare failed.
	 */
	public String reason() {
		return mMsg;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mResult, mMsg);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof PrepareResult) {
			PrepareResult aResult = (PrepareResult) theObj;
			return mResult == aResult.mResult && Objects.equal(mMsg, aResult.mMsg);
		}

		return false;
	}

	@Override
	public String toString() {
		return "Prepare " + (mResult ? "Successfull" : " Failed: " + mMsg);
	}
}
