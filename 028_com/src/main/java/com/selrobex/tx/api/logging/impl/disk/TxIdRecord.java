/*
 * Log record whose only content is a transaction id, a long.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogRecord;

interface TxIdRecord extends LogRecord {
    public long getId();
}
