/*
 * Serializes the single marker that asks for ICV validation of the current transaction, with a
 * ReasoningType as its payload. writeTo frames the payload as an int length followed by its bytes,
 * and readFrom reverses that framing.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>An enum used to represent, via a transaction data format, that an ICV validation should be performed on the current transaction.</p>
 *
 *
 */
public enum PerformValidation implements TransactionDataFormat<ReasoningType, PerformValidation> {
    Instance;

    @Override
    public TransactionData<ReasoningType, PerformValidation> readFrom(final DataInput theInput) throws IOException {
        // The int is the byte count that writeTo wrote; readFully then reads exactly that many
        // bytes or throws EOFException.
        byte[] aData = new byte[theInput.readInt()];
        theInput.readFully(aData);

        try {
            return TransactionData.create(Instance, ByteStreams2.fromByteArray(aData, ReasoningType.class));
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new IOException("Malformed transaction data", e);
        }
    }

    @Override
    public void writeTo(final TransactionData<ReasoningType, PerformValidation> theData, final DataOutput theOutput) throws IOException {
        byte[] aData = ByteStreams2.toByteArray(theData.getData());

        // The length must come first so readFrom knows how much to read; a 5-byte payload takes 9
        // bytes in total.
        theOutput.writeInt(aData.length);
        theOutput.write(aData);
    }
}
