/*
 * Holds either a standard TxState or one of this package's extra states, and is written to
 * ZooKeeper as the constant's name. valueOf parses the name back, trying the extra states first
 * and then TxState, and maps null data to Unknown. Equality compares both slots, and the overloads
 * let callers compare directly against a constant of either enum.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.pack.replication.data.ZKData;
import com.selrobex.tx.api.TxState;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/**
 * Encapsulates the standard states of a transaction as well as other states introduced in this package
 */
public class EnhancedTxState implements ZKData {

    public enum OtherStates {
        New, ReplicatingData, DataReplicated, CallAwait, CallDone, Complete
    }


    private final Optional<TxState> mState;
    private final Optional<OtherStates> mOtherState;


    /**
     * The factories and valueOf each fill exactly one slot and leave the other empty.
     */
    private EnhancedTxState(TxState theState, OtherStates theOtherState) {
        mState = Optional.ofNullable(theState);
        mOtherState = Optional.ofNullable(theOtherState);
    }



    @Override
    public byte[] toBytes() throws IOException {

        String aName =  mState.isPresent()
                ? mState.get().name()
                : mOtherState.get().name();

        // For example, of(TxState.Prepared) is written as the bytes of "Prepared".
        return aName.getBytes();

    }


    @Override
    public int hashCode() {
        return Objects.hash(mState.orElse(null), mOtherState.orElse(null)
        );
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof EnhancedTxState) {
            final EnhancedTxState other = (EnhancedTxState) obj;
            // Both slots hold enum constants or null, so comparing by identity is enough.
            return mState.orElse(null) == other.mState.orElse(null) && mOtherState.orElse(null) == other.mOtherState.orElse(null);
        }
        else {
            return false;
        }
    }

    /**
     * This overload is chosen at compile time when the argument is a TxState, and it compares
     * against a wrapper with only that state set.
     */
    public boolean equals(TxState o) {
        return equals(new EnhancedTxState(o, null));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + (mState.isPresent() ? mState.get().name() : mOtherState.get().name()) + ")";
    }

    public boolean equals(EnhancedTxState.OtherStates o) {
        return equals(new EnhancedTxState(null, o));
    }

    public static EnhancedTxState valueOf(final byte[] theData) {

        if (theData == null) {
            return new EnhancedTxState(TxState.Unknown, null);
        }

        final String aName = new String(theData);

        try {
            // A name that is not an extra state falls back to TxState.valueOf, which throws
            // IllegalArgumentException if the name matches neither enum.
            OtherStates aOther = OtherStates.valueOf(aName);
            return new EnhancedTxState(null, aOther);
        }
        catch (IllegalArgumentException e) {
            TxState aTxState = TxState.valueOf(aName);
            return new EnhancedTxState(aTxState, null);
        }
    }



    public static EnhancedTxState of(TxState theTxState) {
        return new EnhancedTxState(theTxState, null);
    }

    public static EnhancedTxState of(OtherStates theOtherState) {
        return new EnhancedTxState(null, theOtherState);
    }

}
