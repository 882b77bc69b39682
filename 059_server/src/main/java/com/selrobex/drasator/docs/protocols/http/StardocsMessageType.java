/*
 * Gives the five Stardocs message types consecutive wire values derived from Consts.BASE, from
 * 3000 for GetDocument to 3004 for ClearStore. range() reports those values as one closed
 * interval, and valueOf(int) maps a received value back to its type.
 */
package com.selrobex.drasator.docs.protocols.http;

import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

/**
 * <p>Message types of the Stardocs (document store) protocol.</p>
 */
public enum StardocsMessageType implements MessageType {

    GetDocument(Consts.GET_DOCUMENT),
    GetStoreSize(Consts.GET_STORE_SIZE),
    ModifyDocument(Consts.MODIFY_DOCUMENT),
    RemoveDocument(Consts.REMOVE_DOCUMENT),
    ClearStore(Consts.CLEAR_STORE);

    /**
     * Closed at both ends, so 3000 and 3004 are inside; a type added beyond CLEAR_STORE needs this
     * upper bound moved too.
     */
    private static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE, Consts.CLEAR_STORE);

    private final int mValue;

    private StardocsMessageType(final int theValue) {
        mValue = theValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int value() {
        return mValue;
    }

    /**
     * The wire values of all the Stardocs message types
     */
    public static Range<Integer> range() {
        return VALUE_RANGE;
    }

    /**
     * Overloads the generated valueOf(String) with a linear search: 3002 gives ModifyDocument,
     * while 2999 or 3005 throws IllegalArgumentException.
     */
    public static StardocsMessageType valueOf(final int theValue) {
        for (StardocsMessageType aType : values()) {
            if (aType.mValue == theValue) {
                return aType;
            }
        }
        throw new IllegalArgumentException("Unknown Stardocs message type: " + theValue);
    }

    /**
     * The values are constant expressions, implicitly public static final, so the enum
     * constructors above and switch case labels can use them.
     */
    public static interface Consts {
        int BASE = 3000;

        int GET_DOCUMENT = BASE;

        int GET_STORE_SIZE = BASE + 1;

        int MODIFY_DOCUMENT = BASE + 2;

        int REMOVE_DOCUMENT = BASE + 3;

        int CLEAR_STORE = BASE + 4;
    }
}
