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

}
