/*
 * Ascending or descending order, each stored with a one-byte code: ASC is 1 and DESC is 0.
 */
package com.selrobex.memory.structure.sort;

public enum SortOrder {
    ASC(1),
    DESC(0);

    private final byte code;

    SortOrder(final int code) {
        this.code = (byte) code;
    }

    public byte code() {
        return code;
    }
}
