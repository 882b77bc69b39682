/*
 * Describes one serializable encoding for transaction payloads: a byte id that tags it, and
 * `readFrom`/`writeTo` methods that take a version number for the layout.
 */
package com.selrobex.tx.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Represents a data format that can be written transactionally
 */
public interface TransactionDataFormat<T, E extends TransactionDataFormat> extends Serializable {

    byte getFormatId();

    /**
     * Builds a new `TransactionData` from bytes written by `writeTo` with the same version.
     */
    TransactionData<T, E> readFrom(DataInput theSource, int theVersion) throws IOException;

    void writeTo(TransactionData<T, E> theData, DataOutput theSink, int theVersion) throws IOException;

}
