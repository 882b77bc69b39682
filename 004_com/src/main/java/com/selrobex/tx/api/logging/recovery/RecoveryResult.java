/*
 * Holds the outcome of a recovery or replay pass: a success and an error per master transaction, a
 * log of the failed transactions, and the last transaction visited. Instances come only from the
 * two static factories; recoverySuccessful supplies an empty error map and an empty log, so
 * isSuccess is then true.
 */
package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.logging.Log;
import com.selrobex.tx.api.logging.Logs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class RecoveryResult {

	private final Map<Log.MasterTx, RecoveryError> mFailures;

	private final Map<Log.MasterTx, RecoverySuccess> mSuccess;

	private final Log mUnrecovered;

	/**
	 * May be null: recoveryFailure always passes null, and recoverySuccessful passes null when the
	 * log had no transactions.
	 */
	private final Log.MasterTx mLastSeenTxn;

	private RecoveryResult(final Map<Log.MasterTx, RecoverySuccess> theSuccess,
	                       final Map<Log.MasterTx, RecoveryError> theErrors,
	                       final Log theUnrecoveredLog,
	                       final Log.MasterTx lastSeenTxn) {
		mLastSeenTxn = lastSeenTxn;

		Preconditions.checkNotNull(theSuccess);
		Preconditions.checkNotNull(theErrors);
		Preconditions.checkNotNull(theUnrecoveredLog);

		mSuccess = theSuccess;
		mFailures = theErrors;
		mUnrecovered = theUnrecoveredLog;
	}

	public Optional<Log.MasterTx> getLastSeenTx() {
		return Optional.ofNullable(mLastSeenTxn);
	}

	/**
	 * Linear scan over the entries, returning the first whose master transaction id equals theId,
	 * or empty if none match.
	 */
	public Optional<RecoverySuccess> getSuccess(UUID theId) {
		for (Map.Entry<Log.MasterTx, RecoverySuccess> aEntry : mSuccess.entrySet()) {
			if (aEntry.getKey().getId().equals(theId)) {
				return Optional.of(aEntry.getValue());
			}
		}
		return Optional.empty();
	}

	public boolean isSuccess() {
		return mFailures.isEmpty();
	}

	public Log getLog() {
		return mUnrecovered;
	}

	public Optional<RecoveryError> getCause(final UUID theId) {
		for (Map.Entry<Log.MasterTx, RecoveryError> aEntry: mFailures.entrySet()) {
			if (aEntry.getKey().getId().equals(theId)) {
				return Optional.of(aEntry.getValue());
			}
		}

		return Optional.empty();
	}

	static RecoveryResult recoverySuccessful(Map<Log.MasterTx, RecoverySuccess> theSuccess, Log.MasterTx lastObservedTxn) {
		return new RecoveryResult(theSuccess, Maps.newHashMap(), Logs.empty(), lastObservedTxn);
	}

	static RecoveryResult recoveryFailure(Map<Log.MasterTx, RecoverySuccess> theSuccess,
	                                      Map<Log.MasterTx, RecoveryError> theFailures,
	                                      Log theLog) {
		// The filter keeps only master transactions that are keys of theFailures, so getLog holds
		// only the unrecovered ones.
		return new RecoveryResult(theSuccess, theFailures, theLog.filter(theMasterTx -> theFailures.keySet().contains(theMasterTx)), null);
	}
}
