package com.selrobex.tx.api.logging;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.annotation.concurrent.Immutable;

/**
 * Interface for various format implementations used by the transaction log.
 * <p>
 * Implementations of the format need to be immutable and serializable so that they can be serialized on disk
 * and read back in.
 *
 */
@Immutable
public interface LogFormat {
	/**
	 * The header pairing this format with a version number.
	 */
	public LogHeader getHeader();
	
	/**
	 * Write the given record to the output
	 */
	public void writeTo(TxLogRecord theRecord, DataOutput theOutput) throws IOException;

	/**
	 * Read a record from the given input
	 */
	public TxLogRecord readFrom(DataInput theInput) throws IOException;
}
