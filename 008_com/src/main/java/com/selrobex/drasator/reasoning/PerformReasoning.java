/*
 * Serializes a Boolean transaction payload as length-prefixed bytes. writeTo writes the byte count
 * and then the ByteStreams2 encoding, and readFrom reads the count, fills a buffer of that size
 * and decodes a Boolean.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public enum PerformReasoning implements TransactionDataFormat<Boolean, PerformReasoning> {
    /**
     * The single constant serves as the format tag in the TransactionData that readFrom creates.
     */
    Instance;

    @Override
    public TransactionData<Boolean, PerformReasoning> readFrom(final DataInput theInput) throws IOException {

        // The prefix must match the length writeTo wrote; readFully throws if the input ends
        // early.
        final byte[] aData = new byte[theInput.readInt()];

        theInput.readFully(aData);

        return TransactionData.create(Instance, ByteStreams2.fromByteArray(aData, Boolean.class));
    }

    @Override
    public void writeTo(final TransactionData<Boolean, PerformReasoning> theData, final DataOutput theOutput) throws IOException {
        final byte[] aData = ByteStreams2.toByteArray(theData.getData());

        theOutput.writeInt(aData.length);

        theOutput.write(aData);
    }
}
