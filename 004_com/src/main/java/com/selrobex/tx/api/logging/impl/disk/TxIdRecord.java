/*
 * Declares the logical-log record: a numeric id, an index and a transaction UUID.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogRecord;

import java.util.UUID;

/**
 * Base transaction record interface
 *
 */
interface TxIdRecord extends LogRecord {

	long getId();
	
	long getIndex();

	UUID getTxId();

}
