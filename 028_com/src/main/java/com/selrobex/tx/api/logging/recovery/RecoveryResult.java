package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.logging.Log;
import com.selrobex.tx.api.logging.Log.MasterTx;
import com.selrobex.tx.api.logging.Logs;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * RecoveryResult represents the results from a {@code Recovery.recover()} operation.
 */
public final class RecoveryResult {

    /**
     * The maps are kept as passed, not copied. Keys are matched by MasterTx id in the lookups
     * below.
     */
    private final Map<MasterTx, RecoveryError> mFailures;

    private final Map<MasterTx, RecoverySuccess> mSuccess;

    private final Log mUnrecovered;

    /**
     * Creates a new RecoveryResult
     *
     * @param theSuccess    the successfully recovered transactions
     * @param theErrors         the unrecovered transactions
     * @param theUnrecoveredLog the log that comprises the unrecovered transactions
     * @throws java.lang.NullPointerException if any parameters are {@code null}
     */
    private RecoveryResult(Map<MasterTx, RecoverySuccess> theSuccess, final Map<MasterTx, RecoveryError> theErrors, final Log theUnrecoveredLog) {
        checkNotNull(theSuccess);
        checkNotNull(theErrors);
        checkNotNull(theUnrecoveredLog);

        mSuccess = theSuccess;
        mFailures = theErrors;
        mUnrecovered = theUnrecoveredLog;
    }

    /**
     * Returns the RecoverySuccess for the given transaction id
     * @param theId the unique identifier of the transaction
     * @return an optional containing the result if the transaction was recovered, {@link Optional#absent} otherwise.
     */
    public Optional<RecoverySuccess> getSuccess(UUID theId) {
        // This is a linear scan by id; the first matching entry wins. A transaction that failed or
        // was never visited gives absent.
        for (Map.Entry<MasterTx, RecoverySuccess> aEntry : mSuccess.entrySet()) {
            if (aEntry.getKey().getId().equals(theId)) {
                return of(aEntry.getValue());
            }
        }

        return absent();
    }

    /**
     * Returns true if all transaction log entries were successfully replayed, false otherwise.
     * @return true if all transaction log entries were successfully replayed, false otherwise.
     */
    public boolean isSuccess() {
        // Success means only that nothing failed. Transactions skipped by replay do not count
        // against it.
        return mFailures.isEmpty();
    }

    /**
     * Returns the log of the transactions that were not recovered.
     * @return the unrecovered transaction log.
     */
    public Log getLog(){
        return mUnrecovered;
    }

    /**
     * Returns the error that caused the given transaction to not have been recovered.
     * @param theId the unique identifier of the transaction
     * @return an optional containing the exception that prevented the transaction from being recovered, {@link com.google.common.base.Optional#absent} otherwise.
     */
    public Optional<RecoveryError> getCause(final UUID theId) {

        // Uses the same id scan as getSuccess, over the failures.
        for (Map.Entry<MasterTx, RecoveryError> aEntry : mFailures.entrySet()) {

            if (aEntry.getKey().getId().equals(theId)) {
                return of(aEntry.getValue());
            }
        }

        return absent();
    }

    /**
     * Create a new RecoveryResult representing transaction log replay being successful
     * @param theSuccess the successfully recovered log entries
     * @return a recovery result representing success
     */
    static RecoveryResult recoverySuccessful(final Map<MasterTx, RecoverySuccess> theSuccess) {
        // On success the unrecovered log is empty and the failure map is a new empty map.
        return new RecoveryResult(theSuccess, Maps.<MasterTx, RecoveryError>newHashMap(), Logs.empty());
    }

    /**
     * Create a new RecoveryResult for an unsuccessful transaction log replay
     * @param theSuccess the log entries that were successfully replayed
     * @param theFailures the log entries that could not be replayed (and their failure reasons)
     * @param theLog the log from which the failed entries are taken
     * @return a recovery result representing a failure to successfully recover the entire log.
     */
    static RecoveryResult recoveryFailure(final Map<MasterTx, RecoverySuccess> theSuccess, final Map<MasterTx, RecoveryError> theFailures, final Log theLog) {
        // The returned log keeps only master transactions that are keys in the failure map,
        // matched by MasterTx equality. Transactions that succeeded or were skipped are dropped.
        return new RecoveryResult(theSuccess, theFailures, theLog.filter(new Predicate<MasterTx>() {
            @Override
            public boolean apply(MasterTx theMasterTx) {
                return theFailures.keySet().contains(theMasterTx);
            }
        }));
    }
}
