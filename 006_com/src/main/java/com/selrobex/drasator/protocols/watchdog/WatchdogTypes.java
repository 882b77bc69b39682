/*
 * Defines the single watchdog message type, DBMSInfo with code 500, usable as MessageType and
 * Datatype.
 */
package com.selrobex.drasator.protocols.watchdog;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

public enum WatchdogTypes implements MessageType, Datatype {
    DBMSInfo(500);

    private final int mValue;

    WatchdogTypes(final int theValue) {
        mValue = theValue;
    }

    @Override
    public int value() {
        return mValue;
    }

    public interface Consts {
        int BASE = 500;
        int DBMS_INFO = BASE;

        /**
         * A closed range of one value, so only 500 is inside.
         */
        Range<Integer> VALUE_RANGE = Range.closed(BASE, DBMS_INFO);
    }
}
