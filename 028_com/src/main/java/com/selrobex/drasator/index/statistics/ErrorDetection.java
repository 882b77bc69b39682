/*
 * Computes a 32-bit check code as the low 32 bits of an xxHash over the given longs and reports
 * whether a stored code differs from it.
 */
package com.selrobex.drasator.index.statistics;

import net.openhft.hashing.LongHashFunction;

final class ErrorDetection {
    static int code(long ... theValues) {
        return (int) LongHashFunction.xx().hashLongs(theValues);
    }

    static boolean error(int theCRC32, long ... theValues) {
        return code(theValues) != theCRC32;
    }
}
