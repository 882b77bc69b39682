package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.mvcc.TernaryIndexListener;

import java.io.IOException;

/**
 * <p>Merge operator for ternary index entries. The value of an entry is a concatenation of 8-byte
 * transaction ids kept sorted by timestamp; the most significant bit of an id marks a delete.
 * </p>
 */
public class TernaryConflictResolver<T> implements ManualMergeOperator<T> {

    /**
     * Each id takes 8 bytes. With a begin timestamp of 5, a delete is stored as
     * 0x8000000000000005.
     */
    private static final int TXN_ID_BYTES = 8;

    private final TernaryIndexListener<T> mIndexListener;

    private final Txn writingTxn;

    private final TransactionStore txnStore;

    static final byte DELETE_BYTE = (byte) 0x01;

    public TernaryConflictResolver(final TernaryIndexListener<T> theIndexListener, final Txn theWritingTxn, TransactionStore theTxnStore) {
       this.mIndexListener = theIndexListener;
       this.writingTxn = theWritingTxn;
       this.txnStore = theTxnStore;
    }


    @Override
    public byte[] merge(byte[] oldValue, T newEntity, boolean isDelete, int duplicateCount) throws IOException {

        // When there is no earlier value, the result is a single entry. A delete of an absent
        // entity is reported as an ignored remove with duplicateCount + 1.
        if (oldValue == null || oldValue.length == 0) { //this is the first entry so create a new value
            byte[] newVal = new byte[TXN_ID_BYTES];
            long txnId = writingTxn.beginTimestamp();
            if (isDelete) {
                mIndexListener.ignoredRemove(newEntity, duplicateCount + 1, false);
                txnId = txnId | Long.MIN_VALUE; //the msb marks the delete
            }
            else {
                mIndexListener.added(newEntity, false);
            }

            Serializers.LONG.serialize(txnId, newVal, 0);
            return newVal;
        }

        // Trailing bytes beyond a multiple of 8 are not read.
        int numTxns = oldValue.length / TXN_ID_BYTES;
        long[] txnIds = new long[numTxns];
        boolean[] deleteFlags = new boolean[numTxns];

        long myTxnId = writingTxn.beginTimestamp();

        boolean needsRewrite = true;
        boolean txnContained = false;
        boolean isInConflict = false;
        boolean isNoop = false;

        int position = -1;

        for (int i = 0; i < numTxns; i++) {
            int bytePos = (i * TXN_ID_BYTES);

            long txnId = Serializers.LONG.deserialize(oldValue, bytePos);
            // A negative id has the delete bit set; the XOR clears that bit and leaves the
            // timestamp.
            boolean deleteFlag = (txnId < 0) ? true : false;
            if (txnId < 0) {
                txnId = txnId ^ Long.MIN_VALUE;
            }

            txnIds[i] = txnId;
            deleteFlags[i] = deleteFlag;

            // The position is the first stored id at or after this txn's timestamp, which keeps
            // the list sorted. For example, with ids [3, 7, 9] and this txn at 7, position is 1
            // and txnContained is true.
            if (position < 0 && txnId >= myTxnId) {
                //found where we want to insert to maintain sorted order.
                position = i;

                if (txnId == myTxnId) {
                    txnContained = true;
                    // A rewrite is needed only when this txn's entry has the opposite delete flag.
                    needsRewrite = isDelete != deleteFlag; //the current delete status is not the same as this txn's delete status
                }
            }
        }

        if (position < 0) {
            position = numTxns;
        }

        // Position 0 means no stored txn began before this one.
        if (position == 0) {
            if (isDelete) {
                isNoop = !needsRewrite;
            } else {
                isNoop = txnContained && !needsRewrite;
            }

            //skip this txn's own entry if it is already present
            int start = txnContained ? 1 : 0;

            for (int i = start; i < txnIds.length; i++) {
                final Txn otherTxn = txnStore.getTransaction(txnIds[i]);
                //the remaining transactions began after the current one, so any that was not rolled back is a conflict
                if (!otherTxn.isRolledback()) {
                    isInConflict = true;
                    break;
                }
            }

        } else {
            boolean determinedNoopStatus = false;

            // Earlier txns are walked from newest to oldest. The first one not rolled back decides
            // whether this operation is a no-op.
            for (int i = position - 1; i >= 0; i--) { //we want to find any overlapping transactions
                final Txn otherTxn = txnStore.getTransaction(txnIds[i]);

                if (!otherTxn.isRolledback()) {

                    if (!determinedNoopStatus) {
                        //we only want to determine this once, based on the most recent transaction
                        if (txnContained) {
                            isNoop = !needsRewrite;
                        } else {
                            isNoop = deleteFlags[i] == isDelete;
                        }
                        determinedNoopStatus = true;
                    }

                    //an earlier txn that is still active, or that committed after the current one began, is a conflict
                    if (otherTxn.isActive() || (otherTxn.isCommitted() && otherTxn.commitTimestamp() > myTxnId)) {
                        isInConflict = true;
                        break;
                    }
                }
            }

            if (!isInConflict) {
                //any later txn that was not rolled back is a conflict
                for (int i = txnContained ? position + 1 : position; i < txnIds.length; i++) {
                    final Txn otherTxn = txnStore.getTransaction(txnIds[i]);

                    if (!otherTxn.isRolledback()) {
                        isInConflict = true;
                        break;
                    }
                }
            }
        }


        // The listener is called exactly once per merge with the conflict result.
        if (isNoop) {
            if (isDelete) {
                mIndexListener.ignoredRemove(newEntity, isInConflict);
            }
            else {
                mIndexListener.ignoredAdd(newEntity, isInConflict);
            }
        }
        else if (isDelete) {
            mIndexListener.removed(newEntity, isInConflict);
        }
        else {
            mIndexListener.added(newEntity, isInConflict);
        }


        if (txnContained) {
            if (needsRewrite) {
                // The delete bit is in the first serialized byte of the id, so toggling 0x80 flips
                // the flag in place. The input array is modified and returned.
                oldValue[position * TXN_ID_BYTES] = (byte)(oldValue[position * TXN_ID_BYTES] ^ 0x80);
            }
            return oldValue;
        }

        return insertTxn(myTxnId, oldValue, (position * TXN_ID_BYTES), isDelete);
    }

    @Override
    public TernaryIndexListener<T> listener() {
        return mIndexListener;
    }

    /**
     * The result is one slot longer than the original. For example, a 16-byte original with offset
     * 8 gives 24 bytes: the new id fills 8..15 and the old second id moves to 16..23.
     */
    private byte[] insertTxn(long txnIdToInsert, byte[] original, int offset, boolean isDelete) {
        byte[] newVal = new byte[original.length + TXN_ID_BYTES];
        System.arraycopy(original, 0, newVal, 0, offset);

        if (isDelete) {
            txnIdToInsert = txnIdToInsert | Long.MIN_VALUE;
        }

        Serializers.LONG.serialize(txnIdToInsert, newVal, offset);

        System.arraycopy(original, offset, newVal, offset + TXN_ID_BYTES, original.length - offset );
        return newVal;
    }
}
