/*
 * Holds one sequential id record: its id, index and transaction UUID, all fixed at construction.
 * SequentialIdFormat builds these when reading, and V1 gives index 0 and a null UUID. toString
 * lists the three values under the name TxIdRecord.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.google.common.base.MoreObjects;

import java.util.UUID;

final class ImmutableTxIdRecord implements TxIdRecord {

    private final long mId;

    private final long mIdx;

    private final UUID mTxId;

    ImmutableTxIdRecord(long theId, long theIdx, UUID theTxId) {
        mId = theId;
        mIdx = theIdx;
        mTxId = theTxId;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public long getIndex() {
        return mIdx;
    }

    @Override
    public UUID getTxId() {
        return mTxId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("TxIdRecord")
                          .add("id", mId)
                          .add("txId", mTxId)
                          .add("index", mIdx)
                          .toString();
    }
}
