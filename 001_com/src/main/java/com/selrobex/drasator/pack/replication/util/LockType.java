/*
 * Names lock kinds; AdminWriteLock reads its timeout for WRITE.
 */
package com.selrobex.drasator.pack.replication.util;

public enum LockType {

    JOIN,
    WRITE,
    ADMIN
}
