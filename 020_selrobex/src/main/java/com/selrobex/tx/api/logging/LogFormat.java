/*
 * Contract for encoding transaction log records to binary data and decoding them back, tagged by a
 * versioned header.
 */
package com.selrobex.tx.api.logging;

import com.google.errorprone.annotations.Immutable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@Immutable
public interface LogFormat {

	public LogHeader<? extends LogFormat> getHeader();

	public int version();

	public void writeTo(TxLogRecord theRecord, DataOutput theOutput) throws IOException;

	public TxLogRecord readFrom(DataInput theInput) throws IOException;
}
