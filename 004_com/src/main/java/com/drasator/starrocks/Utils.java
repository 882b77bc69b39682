package com.drasator.starrocks;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;

public final class Utils {

    private Utils() {
    }

    /**
     * Converts a big-endian long to native order. On big-endian hosts the value comes back
     * unchanged.
     */
    public static long fromBigEndian(long theFetchedKey) {
        return ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN
                ? theFetchedKey
                : Long.reverseBytes(theFetchedKey);
    }

    /**
     * Converts a native-order long to the big-endian order keys are stored in, the inverse of
     * {@link #fromBigEndian(long)}.
     */
    public static long toBigEndian(long theKey) {
        return ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN
                ? theKey
                : Long.reverseBytes(theKey);
    }

}
