package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Cache holding a value per transaction, such as the single context of NativeContextIndex.
 */
public interface MvccValueCache<T> {

    /**
     * get a value of this cache for the given Txn
     *
     * @return null if no value for the given Txn
     */
    T get(@Nonnull final Txn theTxn) throws IOException;

    /**
     * Same lookup as get, but an absent value is an empty Optional instead of null.
     */
    @Nonnull Optional<T> getOption(@Nonnull final Txn theTxn) throws IOException;

    /**
     * set a value of this cache for the given Txn
     */
    void set(@Nonnull final Txn theTxn, @Nonnull final T theValue) throws IOException;

    /**
     * mark the cache as invalid from the given Txn going forward.
     */
    void markDirtyPoint(@Nonnull final Txn theTxn) throws IOException;

    void vacuum(final Txn theTxn) throws IOException;
}
