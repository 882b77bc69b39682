/*
 * A serializable codec that writes a TransactionData to a DataOutput and reads one back from a
 * DataInput; it must be serializable because lazy transaction data stores the format object ahead
 * of the payload.
 */
package com.selrobex.tx.api;

import com.selrobex.tx.api.io.DataFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Format in which the data is encoded
 */
public interface TransactionDataFormat<T, E extends TransactionDataFormat> extends DataFormat<TransactionData<T, E>, DataInput, DataOutput>, Serializable {

    @Override
    public TransactionData<T, E> readFrom(final DataInput theInput) throws IOException;

    @Override
    public void writeTo(TransactionData<T, E> theData, DataOutput theSink) throws IOException;
}
