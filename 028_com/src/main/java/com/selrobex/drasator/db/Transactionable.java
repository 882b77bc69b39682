package com.selrobex.drasator.db;

/**
 * An interface to let connectable implementations manage their own state during a transaction.
 * @deprecated customized behaviors for begin, prepare, commit, etc. are no longer supported.
 *
 */
@Deprecated
public interface Transactionable {
    /**
     *
     * Some formats support update operations, but require them to be systematically from a pre-set state, e.g.
     * binary data from the index block store format.
     *
     * Libraries backed by these formats should override this method and return {@code true}, so that operations that remove the data can be errored, and ambient cleansing operations can be triggered.
     *
     * @deprecated this method is no longer supported
     * @return whether or not the type requires its data to be in a cleared state.
     */
    @Deprecated
    boolean requiresClearedData();
}
