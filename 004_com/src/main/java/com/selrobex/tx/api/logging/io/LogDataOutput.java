package com.selrobex.tx.api.logging.io;

import java.io.DataOutput;

/**
 * The output a log format writes records to. Besides the {@link DataOutput} writes it remembers the
 * ids of the transaction data whose payload is already in the log, so a format can write a payload
 * once and refer to it afterwards (the counterpart of {@link LogDataInput#getData(long)}).
 */
public interface LogDataOutput extends DataOutput {

	/**
	 * @param theId the id of a transaction data
	 * @return whether the payload of that data has already been written to this output
	 */
	boolean containsData(long theId);

	/**
	 * Record that the payload of the transaction data with the given id is now in this output.
	 */
	void markData(long theId);
}
