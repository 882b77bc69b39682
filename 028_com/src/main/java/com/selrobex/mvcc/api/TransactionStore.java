package com.selrobex.mvcc.api;

import java.io.IOException;
import java.util.Optional;

/**
 * Interface to the store of details about current and past transactions.
 *
 */
public interface TransactionStore {

    /**
     * Retrieves information about the specified transaction.
     *
     * @param theTxnId The ID of the transaction to get
     * @return the {@link com.selrobex.mvcc.api.Txn} object containing the summary information for the relevant transaction.
     */
    Txn getTransaction(long theTxnId) throws IOException;

    /**
     * Retrieves information about the transaction if it exists in the store
     *
     * @param theTxnId the id to retrieve
     * @return the {@link com.selrobex.mvcc.api.Txn} object containing the summary information for the relevant transaction.
     */
    Optional<Txn> getIfPresent(long theTxnId) throws IOException;
}
