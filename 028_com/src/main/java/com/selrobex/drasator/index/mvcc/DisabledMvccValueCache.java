/*
 * Provides one shared, stateless cache that stores nothing: each read yields null or an empty
 * Optional, and each write, dirty mark or vacuum does nothing.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * An {@link MvccValueCache} that caches nothing: reads always return no value and writes are ignored.
 */
@ThreadSafe
public class DisabledMvccValueCache<T> implements MvccValueCache<T> {
    private static final DisabledMvccValueCache INSTANCE = new DisabledMvccValueCache<>();

    private DisabledMvccValueCache() {
    }

    /**
     * One instance serves every element type through an unchecked cast, which holds because no
     * value of T is ever stored or returned.
     */
    public static <T> DisabledMvccValueCache<T> get() {
        return INSTANCE;
    }

    @Override
    public T get(@Nonnull Txn readTxn) throws IOException {
        return null;
    }

    @Nonnull
    @Override
    public Optional<T> getOption(@Nonnull Txn readTxn) throws IOException {
        return Optional.empty();
    }

    @Override
    public void set(@Nonnull Txn writeTxn, @Nonnull T item) throws IOException {

    }

    @Override
    public void markDirtyPoint(@Nonnull Txn writeTxn) throws IOException {

    }

    @Override
    public void vacuum(Txn minimumTxn) throws IOException {

    }
}
