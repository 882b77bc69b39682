package com.selrobex.tx.api.logging;

/**
 * <p>Encapsulation of all LogRecords that can exist within the tx log</p>
 *
 */
public interface LogRecord {

}
